/*
 * A read-only window showing the stock movement history (extrato) of one Produto. Each row is a
 * ProdutoExtratoDto with a date, an operation, the stock before and after, and the quantity moved.
 * initialize binds the columns and the close button. The rows load only when the caller passes the
 * product to inicializa, which queries ProdutoService by the product's id. No cell factories are
 * set, so each cell shows its value's default text.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.bean.ProdutoExtratoDto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.ProdutoService;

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

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ProdutoExtratoController extends MaximaController implements Initializable {

    @FXML
    private TableView<ProdutoExtratoDto> tabela;
    @FXML
    private TableColumn<ProdutoExtratoDto, String> colData;
    @FXML
    private TableColumn<ProdutoExtratoDto, String> colOperacao;
    @FXML
    private TableColumn<ProdutoExtratoDto, BigDecimal> colEstoqueAtual;
    @FXML
    private TableColumn<ProdutoExtratoDto, BigDecimal> colEstoqueAnterior;
    @FXML
    private TableColumn<ProdutoExtratoDto, BigDecimal> colQuantidade;
    @FXML
    private Button btnFechar;
    @FXML
    private Label produtoLabel;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ProdutoService produtoService;

    /**
     * This is set only by inicializa. loadTabela reads its id.
     */
    private Produto produto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        setColumnProperties();
        registraAcoes();
    }

    /**
     * Call this after the FXML is loaded, with a product that has a name and an id, because both
     * are read here and in loadTabela.
     */
    public void inicializa(Produto produto) {
        this.produto = produto;
        produtoLabel.setText(produto.getNome().toUpperCase());
        loadTabela();
    }

    private void setColumnProperties() {
        // Each name must match a property of ProdutoExtratoDto, for example "estoqueAnterior"
        // reads getEstoqueAnterior(). An unmatched name leaves that column empty.
        colData.setCellValueFactory(new PropertyValueFactory("dataEmissao"));
        colOperacao.setCellValueFactory(new PropertyValueFactory("operacao"));
        colEstoqueAtual.setCellValueFactory(new PropertyValueFactory("estoqueAtual"));
        colEstoqueAnterior.setCellValueFactory(new PropertyValueFactory("estoqueAnterior"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory("quantidade"));
    }

    private void loadTabela() {
        // The statement is requested by id alone, and the returned list replaces the table's
        // items.
        List<ProdutoExtratoDto> list = produtoService.extratoProduto(produto.getId());
        tabela.setItems(FXCollections.observableArrayList(list));
    }

    private void carregaIcones() {
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    private void close() {
        // Closing the window found through the table's scene ends the caller's wait, if it opened
        // the window with showAndWait.
        Stage stage = (Stage) tabela.getScene().getWindow();
        stage.close();
    }

    private void registraAcoes() {
        btnFechar.setOnAction((ActionEvent evt) -> {
            close();
        });
    }

}
