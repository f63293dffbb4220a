/*
 * Drives a modal JavaFX search window that lists Vendedor records matching a typed text and
 * returns the one the user picks. The caller may prefill the query with setValorPesquisa, waits
 * for the window to close and then reads getVendedorSelecionado. That value is null when the user
 * closed the window without choosing. Searches go through VendedorService.pesquisa, and every
 * reload refills the same observable list.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.VendedorService;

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
public class VendedorPesquisaController extends MaximaController implements Initializable {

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
    private TableView<Vendedor> tabela;
    @FXML
    private TableColumn<Vendedor, String> colNome;
    @FXML
    private TableColumn<Vendedor, String> colCodigo;
    @FXML
    private TableColumn<Vendedor, String> colLogin;
    @Autowired
    private VendedorService vendedorService;
    /**
     * Backing list of the table, cleared and refilled on each search rather than replaced.
     */
    private ObservableList<Vendedor> vendedorList;
    /**
     * Set only by seleciona, so null means the window closed without a choice.
     */
    private Vendedor vendedorSelecionado;

    /**
     * The first load runs with the empty query and leaves the table empty until the caller
     * prefills the text or the user searches.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        vendedorList = FXCollections.observableArrayList();
        setColumnProperties();
        loadTabela();
        registraAcoes();
        tfPesquisa.selectAll();
        tfPesquisa.requestFocus();
    }

    public Vendedor getVendedorSelecionado() {
        return vendedorSelecionado;
    }

    /**
     * Reloads only for a non-empty value; a null or empty value leaves the table as it is.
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
     * The window closes only when a row is selected, so getVendedorSelecionado is non-null
     * whenever this path closes it.
     */
    private void seleciona() {
        vendedorSelecionado = tabela.getSelectionModel().getSelectedItem();
        if (vendedorSelecionado == null) {
            MaximaAlert.alerta("Selecione um vendedor para continuar.");
            return;
        }
        this.fechaForm();
    }

    /**
     * A blank query skips the service call and shows an empty table rather than every record. The
     * text is trimmed first, so a query of only spaces counts as blank.
     */
    private void loadTabela() {
        String valorPesquisa = tfPesquisa.getText().trim();
        vendedorList.clear();
        List<Vendedor> list = new ArrayList<>();
        if (!valorPesquisa.isEmpty()) {
            list = vendedorService.pesquisa(valorPesquisa);
        }
        vendedorList.addAll(list);
        tabela.setItems(vendedorList);
    }

    private void carregaIcones() {
        btnSelecionar.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * PropertyValueFactory reads the nome, id and login properties through their getters by
     * reflection, so Vendedor must keep getters with those names.
     */
    private void setColumnProperties() {
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
        colCodigo.setCellValueFactory(new PropertyValueFactory("id"));
        colLogin.setCellValueFactory(new PropertyValueFactory("login"));
    }

    private void registraAcoes() {
        btnPesquisa.setOnAction(event -> {
            this.loadTabela();
        });

        // The down arrow moves focus into the table, so the results can be browsed from the
        // keyboard after typing.
        tfPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.loadTabela();
            }
            if (event.getCode() == KeyCode.DOWN) {
                tabela.requestFocus();
            }
        });

        btnSelecionar.setOnAction(event -> {
            this.seleciona();
        });

        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                this.seleciona();
            }
        });

        // Enter in the table selects only when a row is highlighted, so an empty table never
        // triggers the selection alert.
        tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (tabela.getSelectionModel().getSelectedItem() != null) {
                    this.seleciona();
                }
            }
        });
    }

    /**
     * Closes the search window, found through the search button's scene, which returns control to
     * the caller waiting on showAndWait.
     */
    private void fechaForm() {
        Stage stage = (Stage) btnPesquisa.getScene().getWindow();
        stage.close();
    }

}
