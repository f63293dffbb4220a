/*
 * Search dialog that lists FiscalProduto records matching typed text and lets the user pick one.
 * initialize creates a single observable list, binds the columns and loads the table, and
 * registraAcoes wires the mouse and keyboard shortcuts. A caller may prefill the search with
 * setValorPesquisa. After the window closes, the caller reads getItemSelecionado: the confirmed
 * product, or null if the dialog was closed with Fechar.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.modelo.FiscalProduto;
import br.com.jalrira.fiscal.service.FiscalProdutoService;

import java.net.URL;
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
public class FiscalProdutoPesquisaController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @FXML
    private Button btnPesquisa;
    @FXML
    private Button btnSelecionar;
    @FXML
    private Button btnFechar;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private TableView<FiscalProduto> tabela;
    @FXML
    private TableColumn<FiscalProduto, String> colNome;
    @FXML
    private TableColumn<FiscalProduto, String> colNcm;
    @FXML
    private TableColumn<FiscalProduto, String> colCfop;
    @FXML
    private TableColumn<FiscalProduto, String> colCst;
    @FXML
    private TableColumn<FiscalProduto, Long> colId;
    @Autowired
    private FiscalProdutoService fiscalProdutoService;
    /**
     * One list reused for the whole dialog; loadTabela clears and refills it instead of replacing
     * it.
     */
    private ObservableList<FiscalProduto> fiscalProdutoList;
    /**
     * Null until a row is confirmed; the Fechar button resets it to null.
     */
    private FiscalProduto itemSelecionado;

    /**
     * The list must exist before loadTabela runs, which is why it is created before the table
     * loads.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.itemSelecionado = null;
        this.carregaIcones();
        this.fiscalProdutoList = FXCollections.observableArrayList();
        this.setColumnProperties();
        this.loadTabela();
        this.registraAcoes();

        this.tfPesquisa.selectAll();
        this.tfPesquisa.requestFocus();
    }

    public FiscalProduto getItemSelecionado() {
        return itemSelecionado;
    }

    /**
     * Only non-empty text triggers a reload; null or "" keeps the rows from the last load.
     */
    public void setValorPesquisa(String valor) {
        this.tfPesquisa.setText(valor);

        this.tfPesquisa.selectAll();
        this.tfPesquisa.requestFocus();

        if (valor != null && !valor.isEmpty()) {
            this.loadTabela();
        }
    }

    /**
     * With no row selected, an alert is shown and the dialog stays open.
     */
    private void seleciona() {
        this.itemSelecionado = this.tabela.getSelectionModel().getSelectedItem();
        if (this.itemSelecionado == null) {
            MaximaAlert.alerta("Selecione um produto para continuar.");
            return;
        }

        this.fechaForm();
    }

    /**
     * The text is trimmed before the search, e.g. "  arroz " is sent as "arroz". Clearing first
     * makes each search replace the rows rather than add to them.
     */
    private void loadTabela() {
        String valorPesquisa = this.tfPesquisa.getText().trim();
        this.fiscalProdutoList.clear();
        List<FiscalProduto> list = this.fiscalProdutoService.list(valorPesquisa);
        fiscalProdutoList.addAll(list);
        this.tabela.setItems(this.fiscalProdutoList);
    }

    private void carregaIcones() {
        this.btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
        this.btnSelecionar.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * Each column reads the named FiscalProduto property by reflection, e.g. "cfop" through
     * getCfop(); a missing property leaves the cell empty.
     */
    private void setColumnProperties() {
        this.colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        this.colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        this.colCfop.setCellValueFactory(new PropertyValueFactory<>("cfop"));
        this.colNcm.setCellValueFactory(new PropertyValueFactory<>("ncm"));
        this.colCst.setCellValueFactory(new PropertyValueFactory<>("cst"));
    }

    private void registraAcoes() {
        this.btnFechar.setOnAction(e -> {
            this.itemSelecionado = null;
            this.fechaForm();
        });
        this.btnPesquisa.setOnAction(e -> loadTabela());
        // Enter reruns the search, and the Down arrow moves focus into the table so a row can be
        // chosen by keyboard.
        this.tfPesquisa.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER) {
                this.loadTabela();
            }
            if (e.getCode() == KeyCode.DOWN) {
                this.tabela.requestFocus();
            }
        });
        this.btnSelecionar.setOnAction(e -> seleciona());
        // A double-click confirms the clicked row, just like the Selecionar button.
        this.tabela.setOnMouseClicked(e -> {
            if (e.getClickCount() == 2) {
                seleciona();
            }
        });
        // Enter confirms only when a row is selected, so the keyboard never triggers the "select a
        // product" alert.
        this.tabela.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.ENTER && this.tabela.getSelectionModel().getSelectedItem() != null) {
                this.seleciona();
            }
        });
    }

    /**
     * The search button's scene leads to this dialog's window.
     */
    private void fechaForm() {
        Stage stage = (Stage) this.btnPesquisa.getScene().getWindow();
        stage.close();
    }

}
