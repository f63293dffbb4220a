/*
 * A read-only window that lists the stock entries (EntradaProduto) recorded for one Produto.
 * initialize only sets the icon, binds the columns and wires the close button. The rows load when
 * the caller calls inicializa with the product, which sets the header label and queries
 * EntradaProdutoService. Until then the table stays empty. The date and total columns get
 * formatter cell factories, while the other columns show their raw values.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.EntradaProdutoService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;

import java.math.BigDecimal;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ProdutoComprasController extends MaximaController implements Initializable {

    @FXML
    private TableView<EntradaProduto> tabela;
    @FXML
    private TableColumn<EntradaProduto, String> colFornecedor;
    @FXML
    private TableColumn<EntradaProduto, String> colCodigo;
    @FXML
    private TableColumn<EntradaProduto, String> colData;
    @FXML
    private TableColumn<EntradaProduto, String> colNota;
    @FXML
    private TableColumn<EntradaProduto, BigDecimal> colTotal;
    @FXML
    private Button btnFechar;
    @FXML
    private Label produtoLabel;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private EntradaProdutoService entradaProdutoService;

    /**
     * This is set only by inicializa and is read by loadTabela.
     */
    private Produto produto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        setColumnProperties();
        registraAcoes();
    }

    /**
     * This must be called after the FXML is loaded, with a product that has a name, because the
     * name is upper-cased for the label.
     */
    public void inicializa(Produto produto) {
        this.produto = produto;
        produtoLabel.setText(produto.getNome().toUpperCase());
        loadTabela();
    }

    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory("id"));
        colData.setCellValueFactory(new PropertyValueFactory("dataEmissao"));
        colNota.setCellValueFactory(new PropertyValueFactory("numeroNota"));
        colFornecedor.setCellValueFactory(new PropertyValueFactory("fornecedor"));
        colTotal.setCellValueFactory(new PropertyValueFactory("total"));
        // The value factory supplies each cell's value, and these cell factories control how it is
        // displayed. The raw Callback casts let the formatters be assigned to these columns'
        // generic types.
        colData.setCellFactory((Callback) new ColumnDateFormatter());
        colTotal.setCellFactory((Callback) new ColumnNumberFormatter());
    }

    private void loadTabela() {
        // Each call queries the service again, and a new observable list replaces the table's
        // items.
        List<EntradaProduto> list = entradaProdutoService.listaPorProduto(produto);
        tabela.setItems(FXCollections.observableArrayList(list));
    }

    private void carregaIcones() {
        // The close button uses the delete icon.
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    private void selecionaVenda() {

    }

    private void close() {
        // The window is found through the table's scene, so closing works however the caller
        // opened it.
        Stage stage = (Stage) tabela.getScene().getWindow();
        stage.close();
    }

    private void registraAcoes() {
        btnFechar.setOnAction((ActionEvent evt) -> {
            close();
        });
    }

}
