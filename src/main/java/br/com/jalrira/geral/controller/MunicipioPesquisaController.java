/*
 * Municipality search window: the search text is sent to MunicipioService and the matches fill the
 * table, and confirming a row stores it and closes the window so the caller can read it through
 * getMunicipioSelecionado. initialize wires columns, runs a first load and registers the handlers,
 * and a caller can prefill the search through setValorPesquisa. A row is chosen by the select
 * button, by a double click, or by Enter on the table; Enter in the field searches, and Down moves
 * focus to the table.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.MunicipioService;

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
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class MunicipioPesquisaController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @FXML
    private Button btnPesquisa, btnSelecionar;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private TableView<Municipio> tabela;
    @FXML
    private TableColumn<Municipio, String> colNome, colEstado;
    @FXML
    private TableColumn<Municipio, String> colId;

    @Autowired
    private MunicipioService municipioService;

    /**
     * One list instance, cleared and refilled on every load, so the table stays bound to the same
     * object.
     */
    private ObservableList<Municipio> municipioList;
    /**
     * Set only by seleciona, so it reads null until a row has been confirmed.
     */
    private Municipio municipioSelecionado;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();

        // Must exist before loadTabela, which clears and fills it.
        municipioList = FXCollections.observableArrayList();

        setColumnProperties();
        loadTabela();
        registraAcoes();

        //CAMPO DE PESQUISA POSICIONADO NO INICIO
        tfPesquisa.selectAll();
        tfPesquisa.requestFocus();
    }

    public Municipio getMunicipioSelecionado() {
        return municipioSelecionado;
    }

    /**
     * Prefills and focuses the search; a null or empty value changes the field but leaves the
     * current rows untouched.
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
     * With no row selected it alerts and keeps the window open; otherwise the item is stored
     * before closing, so the getter returns it afterwards.
     */
    private void seleciona() {
        municipioSelecionado = tabela.getSelectionModel().getSelectedItem();
        if (municipioSelecionado == null) {
            MaximaAlert.alerta("Selecione um município para continuar.");
            return;
        }
        fechaForm();
    }

    private void loadTabela() {
        // Trimming makes blank input count as empty, and "Recife " is searched as "Recife".
        String valorPesquisa = tfPesquisa.getText().trim();
        municipioList.clear();
        // Sem texto de pesquisa a tabela fica vazia
        List<Municipio> list = new ArrayList<>();
        // The service is only queried with non-empty text; otherwise the empty list leaves the
        // table blank.
        if (!valorPesquisa.isEmpty()) {
            list = municipioService.lista(valorPesquisa);
        }
        municipioList.addAll(list);
        tabela.setItems(municipioList);
    }

    private void carregaIcones() {
        btnSelecionar.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void setColumnProperties() {
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colEstado.setCellValueFactory(new PropertyValueFactory<>("estado"));
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
    }

    private void registraAcoes() {
        btnPesquisa.setOnAction(event -> {
            loadTabela();
        });
        tfPesquisa.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
            if (event.getCode() == KeyCode.DOWN) {
                tabela.requestFocus();
            }
        });

        btnSelecionar.setOnAction((event) -> {
            seleciona();
        });

        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                seleciona();
            }
        });

        tabela.setOnKeyPressed((KeyEvent event) -> {
            // Checking the selection here avoids the alert seleciona would raise when Enter is
            // pressed on an empty table.
            if (event.getCode() == KeyCode.ENTER && tabela.getSelectionModel().getSelectedItem() != null) {
                seleciona();
            }
        });
    }

    private void fechaForm() {
        // The window is found through btnPesquisa's scene, so the form must be shown in a Stage.
        Stage stage = (Stage) btnPesquisa.getScene().getWindow();
        stage.close();
    }
}
