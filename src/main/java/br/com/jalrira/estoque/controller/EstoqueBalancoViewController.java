/*
 * JavaFX controller for a stock balance screen that shows the balance's date and history and lists
 * its products with previous and current stock. On load, initialize publishes the controller on
 * the stage, sets the confirm icon, wires the finish button and binds the table columns. A caller
 * must then pass a balance to inicializaBalanco, which fills the fields and asks the service for
 * the product rows. The finish button only closes the window.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.EstoqueBalanco;
import br.com.jalrira.estoque.modelo.EstoqueBalancoProduto;
import br.com.jalrira.estoque.service.EstoqueBalancoService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 *
 */
@Controller
public class EstoqueBalancoViewController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private EstoqueBalancoService estoqueBalancoService;
    /**
     * Observable wrapper around itens that backs the table; rebuilt on each load.
     */
    private ObservableList<EstoqueBalancoProduto> produtoList;
    private List<EstoqueBalancoProduto> itens;
    private EstoqueBalanco estoqueBalanco;

    @FXML
    private VBox vBox;

    @FXML
    private DatePicker tfDataEmissao;
    @FXML
    private TextField tfHistorico;

    @FXML
    private TableView<EstoqueBalancoProduto> tabela;
    @FXML
    private TableColumn<EstoqueBalancoProduto, String> colProduto;
    @FXML
    private TableColumn<EstoqueBalancoProduto, String> colCodigo;
    @FXML
    private TableColumn<EstoqueBalancoProduto, String> colReferencia;
    @FXML
    private TableColumn<EstoqueBalancoProduto, String> colItem;
    @FXML
    private TableColumn<EstoqueBalancoProduto, BigDecimal> colEstoqueAnterior;
    @FXML
    private TableColumn<EstoqueBalancoProduto, BigDecimal> colEstoqueAtual;

    @FXML
    private Button btnFinaliza;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Stores this controller as the stage's user data, so code that holds the stage can fetch
        // it and call inicializaBalanco.
        stageManager.getStage().setUserData(this);
        carregaIcones();
        registraAcoes();
        setColumnProperties();
    }

    /**
     * Expects a non-null balance, since its getters are called at once; run it after initialize so
     * the columns are already bound.
     */
    public void inicializaBalanco(EstoqueBalanco estoqueBalanco) {
        tfDataEmissao.setValue(estoqueBalanco.getDataOperacao());
        tfHistorico.setText(estoqueBalanco.getHistorico());
        this.estoqueBalanco = estoqueBalanco;
        // Rows come from the service for this balance rather than from the balance object itself.
        this.itens = estoqueBalancoService.produtos(this.estoqueBalanco);
        loadItens();
    }

    private void loadItens() {
        // A fresh observable list is built from itens on each call, so reloading replaces rows
        // instead of appending.
        produtoList = FXCollections.observableArrayList(itens);
        tabela.getItems().clear();
        tabela.setItems(produtoList);
    }

    /**
     * Nothing is saved here; finishing only closes the form.
     */
    private void finalizaBalanco() {
        fechaForm();
    }

    private void setColumnProperties() {
        // Each PropertyValueFactory name must match a property or getter on EstoqueBalancoProduto,
        // or that column shows empty cells.
        colItem.setCellValueFactory(new PropertyValueFactory<>("numItem"));
        colReferencia.setCellValueFactory(new PropertyValueFactory<>("referencia"));
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        colEstoqueAnterior.setCellValueFactory(new PropertyValueFactory<>("estoqueAnterior"));
        colEstoqueAtual.setCellValueFactory(new PropertyValueFactory<>("estoqueAtual"));
        // Both stock columns use ColumnNumberFormatter to render their BigDecimal values.
        colEstoqueAtual.setCellFactory(new ColumnNumberFormatter<>());
        colEstoqueAnterior.setCellFactory(new ColumnNumberFormatter<>());
    }

    private void registraAcoes() {
        btnFinaliza.setOnAction(event -> {
            finalizaBalanco();
        });
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnFinaliza.setGraphic(maximaIcone.getIconeConfirma());
    }

    private void fechaForm() {
        // Finds the window through vBox's scene, so this only works while the view is shown.
        Stage form = (Stage) vBox.getScene().getWindow();
        form.close();
    }

}
