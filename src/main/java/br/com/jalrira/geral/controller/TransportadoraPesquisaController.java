/*
 * Runs a search dialog for Transportadora records. Pressing Enter in the search field or clicking
 * the search button calls TransportadoraService.pesquisa and fills the table. Choosing a row by
 * button, double-click or Enter stores it and closes the window. The opener reads the choice
 * through getTransportadoraSelecionado after the window closes. The list created in initialize is
 * reused, so each search clears and refills it.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Transportadora;
import br.com.jalrira.geral.service.TransportadoraService;

import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class TransportadoraPesquisaController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Button btnSelecionar;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private TableView<Transportadora> tabela;
    @FXML
    private TableColumn<Transportadora, String> colCnpj;
    @FXML
    private TableColumn<Transportadora, String> colNome;
    @FXML
    private TableColumn<Transportadora, String> colEndereco;
    @FXML
    private TableColumn<Transportadora, String> colCidade;
    @FXML
    private TableColumn<Transportadora, String> colTelefone;
    @Autowired
    private TransportadoraService transportadoraService;

    private ObservableList<Transportadora> transportadoraList;
    /**
     * Stays null if the window is closed without choosing, which callers read as no selection.
     */
    private Transportadora transportadoraSelecionado;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // Must exist before loadTabela, which clears and fills it.
        transportadoraList = FXCollections.observableArrayList();
        setColumnProperties();
        loadTabela();
        registraAcoes();
        tfPesquisa.selectAll();
        tfPesquisa.requestFocus();
    }

    public Transportadora getTransportadoraSelecionado() {
        return transportadoraSelecionado;
    }

    /**
     * Called by the opener before showing the window. A non-empty value runs the search at once;
     * an empty one leaves the table as initialize left it.
     */
    public void setValorPesquisa(String valor) {
        tfPesquisa.setText(valor);
        tfPesquisa.selectAll();
        tfPesquisa.requestFocus();
        if (valor != null && !valor.isEmpty()) {
            loadTabela();
        }
    }

    /**
     * With no row selected, an alert is shown and the window stays open.
     */
    private void seleciona() {
        transportadoraSelecionado = tabela.getSelectionModel().getSelectedItem();
        if (transportadoraSelecionado == null) {
            MaximaAlert.alerta("Selecione um transportadora para continuar.");
            return;
        }
        fechaForm();
    }

    /**
     * The term is trimmed first, so "  abc " searches "abc". An empty term skips the service call
     * and leaves the table empty.
     */
    private void loadTabela() {
        String valorPesquisa = tfPesquisa.getText().trim();
        transportadoraList.clear();
        List<Transportadora> list = new ArrayList<>();
        if (!valorPesquisa.isEmpty()) {
            list = transportadoraService.pesquisa(valorPesquisa);
        }
        transportadoraList.addAll(list);
        tabela.setItems(transportadoraList);
    }

    private void carregaIcones() {
        btnSelecionar.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void setColumnProperties() {
        // Each column reads the named entity property. The CNPJ column reads cpf, where the form
        // stores the CNPJ. The city column gets the Municipio object, which the default cell
        // displays through its toString.
        colCnpj.setCellValueFactory(new PropertyValueFactory("cpf"));
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
        colEndereco.setCellValueFactory(new PropertyValueFactory("endereco"));
        colCidade.setCellValueFactory(new PropertyValueFactory("municipio"));
        colTelefone.setCellValueFactory(new PropertyValueFactory("telefone"));
    }

    private void registraAcoes() {
        btnPesquisa.setOnAction(event -> {
            loadTabela();
        });
        tfPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
            // The Down arrow moves focus into the table so a row can be chosen by keyboard.
            if (event.getCode() == KeyCode.DOWN) {
                tabela.requestFocus();
            }
        });
        btnSelecionar.setOnAction(event -> {
            seleciona();
        });
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                seleciona();
            }
        });
        tabela.setOnKeyPressed(event -> {
            // Enter selects only when a row is highlighted, so it never raises the no-selection
            // alert.
            if (event.getCode() == KeyCode.ENTER && tabela.getSelectionModel().getSelectedItem() != null) {
                seleciona();
            }
        });
    }

    private void fechaForm() {
        Stage stage = (Stage) btnPesquisa.getScene().getWindow();
        stage.close();
    }

}
