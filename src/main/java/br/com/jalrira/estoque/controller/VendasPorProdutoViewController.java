/*
 * Shows, for one product, a read-only table of the sale items that contain it, with a button that
 * closes the window. When the FXML loads, initialize sets up the column bindings, the close icon
 * and the close action, but no data yet. The caller must then call inicializa with a product,
 * which stores it, shows its name and fills the table. The rows come from
 * produtoService.listarVendaItens, and each sale item is copied into a flat VendaProdutoItemView
 * row for the table.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class VendasPorProdutoViewController extends MaximaController implements Initializable {

    @FXML
    private TableView<VendaProdutoItemView> tabela;
    @FXML
    private TableColumn<VendaProdutoItemView, String> colCliente;
    @FXML
    private TableColumn<VendaProdutoItemView, String> colCodigo;
    @FXML
    private TableColumn<VendaProdutoItemView, String> colData;
    @FXML
    private TableColumn<VendaProdutoItemView, BigDecimal> colTotal;
    @FXML
    private TableColumn<VendaProdutoItemView, BigDecimal> colUnitario;
    @FXML
    private TableColumn<VendaProdutoItemView, BigDecimal> colQuantidade;
    @FXML
    private Button btnFechar;
    @FXML
    private Label produtoLabel;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ProdutoService produtoService;

    private ObservableList<VendaProdutoItemView> vendaProdutoList;
    private Produto produto;

    /**
     * Runs once at FXML load, before any product is known, so it only prepares columns and
     * actions.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        setColumnProperties();
        registraAcoes();
    }

    /**
     * Must run after initialize, because it uses the injected label and table. The product and its
     * name must be non-null. A fresh list is created on each call, so a reused controller starts
     * clean for the new product.
     */
    public void inicializa(Produto produto) {
        this.produto = produto;
        vendaProdutoList = FXCollections.observableArrayList();
        produtoLabel.setText(produto.getNome().toUpperCase());
        loadTabela();
    }

    /**
     * Each string must match a getter on VendaProdutoItemView, for example "dataEmissao" reads
     * getDataEmissao. A mismatch leaves that column blank instead of failing.
     */
    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colData.setCellValueFactory(new PropertyValueFactory<>("dataEmissao"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colTotal.setCellValueFactory(new PropertyValueFactory<>("total"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colUnitario.setCellValueFactory(new PropertyValueFactory<>("unitario"));
        // Value factories supply the raw value and these cell factories only format how it is
        // shown.
        colData.setCellFactory(new ColumnDateFormatter<>());
        colTotal.setCellFactory(new ColumnNumberFormatter<>());
        colQuantidade.setCellFactory(new ColumnNumberFormatter<>());
        colUnitario.setCellFactory(new ColumnNumberFormatter<>());
    }

    /**
     * Flattens each sale item into a view row. The chain through
     * getVendaProduto().getCliente().getNome() requires every sale to have a client with a name.
     * Rows are built in a separate list and added in one addAll, so the table sees a single
     * change.
     */
    private void loadTabela() {
        vendaProdutoList.clear();
        List<VendaProdutoItem> list  = produtoService.listarVendaItens(produto);
        List<VendaProdutoItemView> lista = new ArrayList<>();
        list.forEach(item -> {
            VendaProdutoItemView view = new VendaProdutoItemView();
            view.setCodigo(item.getProduto().getCodigo());
            view.setDataEmissao(item.getVendaProduto().getDataEmissao());
            view.setCliente(item.getVendaProduto().getCliente().getNome().toUpperCase());
            view.setQuantidade(item.getQuantidade());
            view.setUnitario(item.getPrecoUnitario());
            view.setTotal(item.getPrecoTotal());
            lista.add(view);
        });
        vendaProdutoList.addAll(lista);
        // Rebinding the same list is harmless and makes sure the table shows it.
        tabela.setItems(vendaProdutoList);
    }

    private void carregaIcones() {
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    private void selecionaVenda() {

    }

    private void close() {
        // The window is found through the table's scene, so this only works while the table is
        // displayed.
        Stage stage = (Stage) tabela.getScene().getWindow();
        stage.close();
    }

    private void registraAcoes() {
        btnFechar.setOnAction(evt -> close());
    }
}
