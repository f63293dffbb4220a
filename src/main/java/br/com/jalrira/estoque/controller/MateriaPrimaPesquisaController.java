/*
 * Drives a search dialog for raw materials. Typing text and pressing Enter or the search button
 * runs loadTabela, which asks MateriaPrimaService for matches and shows them in the table. A row
 * can be chosen by the select button, a double click or Enter. The chosen row is stored and the
 * window closed, so a caller reads getMateriaPrimaSelecionado after the dialog returns; it is null
 * if the user closed it without choosing.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.estoque.service.MateriaPrimaService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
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
public class MateriaPrimaPesquisaController extends MaximaController implements Initializable {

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
    private TableView<MateriaPrima> tabela;

    @FXML
    private TableColumn<MateriaPrima, String> colCodigo;

    @FXML
    private TableColumn<MateriaPrima, String> colDescricao;

    @FXML
    private TableColumn<MateriaPrima, String> colUnidade;

    @FXML
    private TableColumn<MateriaPrima, BigDecimal> colEstoque;

    @FXML
    private TableColumn<MateriaPrima, BigDecimal> colPrecoUnitario;

    @Autowired
    private MateriaPrimaService materiaPrimaService;

    /**
     * One backing list is created in initialize and reused. It is cleared and refilled on each
     * search, and set again as the table's items.
     */
    private ObservableList<MateriaPrima> materiaPrimaList;

    /**
     * Set only by seleciona; stays null until a row is chosen.
     */
    private MateriaPrima materiaPrimaSelecionado;

    /**
     * If the search field starts empty, this first load calls no service and leaves the table
     * empty.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        materiaPrimaList = FXCollections.observableArrayList();
        setColumnProperties();
        loadTabela();
        registraAcoes();
        tfPesquisa.selectAll();
        tfPesquisa.requestFocus();
    }

    public MateriaPrima getMateriaPrimaSelecionado() {
        return materiaPrimaSelecionado;
    }

    /**
     * Lets a caller open the dialog with text already typed. A null or empty value skips the
     * search, so the table keeps whatever it showed.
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
     * With no row selected it warns and keeps the dialog open, so a non-null result always comes
     * from a real choice.
     */
    private void seleciona() {
        materiaPrimaSelecionado = tabela.getSelectionModel().getSelectedItem();
        if (materiaPrimaSelecionado == null) {
            MaximaAlert.alerta("Selecione uma matéria prima para continuar.");
            return;
        }
        fechaForm();
    }

    /**
     * Text is trimmed, so "  ab " searches "ab", and blank or whitespace-only text clears the
     * table without querying the service.
     */
    private void loadTabela() {
        String valorPesquisa = tfPesquisa.getText().trim();
        materiaPrimaList.clear();
        List<MateriaPrima> list = new ArrayList<>();
        if (!valorPesquisa.isEmpty()) {
            list = materiaPrimaService.pesquisa(valorPesquisa);
        }
        materiaPrimaList.addAll(list);
        tabela.setItems(materiaPrimaList);
    }

    private void carregaIcones() {
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
        btnSelecionar.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * PropertyValueFactory finds these getters by reflection from the property names, so renaming
     * getCodigo, getNome, getUnidade, getEstoqueAtual or getUltimoCusto leaves cells empty without
     * a compile error.
     */
    private void setColumnProperties() {
        //Configura colunas
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colUnidade.setCellValueFactory(new PropertyValueFactory<>("unidade"));
        colEstoque.setCellValueFactory(new PropertyValueFactory<>("estoqueAtual"));
        colPrecoUnitario.setCellValueFactory(new PropertyValueFactory<>("ultimoCusto"));
        colEstoque.setCellFactory(new ColumnNumberFormatter());
        colPrecoUnitario.setCellFactory(new ColumnNumberFormatter());
    }

    private void registraAcoes() {
        btnPesquisa.setOnAction((ActionEvent event) -> {
            loadTabela();
        });
        // Down moves focus into the table, so the user can search and pick a row without the
        // mouse.
        tfPesquisa.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
            if (event.getCode() == KeyCode.DOWN) {
                tabela.requestFocus();
            }
        });

        btnSelecionar.setOnAction((ActionEvent event) -> {
            seleciona();
        });
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                seleciona();
            }
        });
        // Enter on the table selects only when a row is highlighted, so here it never raises the
        // "select one" warning that the button path can show.
        tabela.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (tabela.getSelectionModel().getSelectedItem() != null) {
                    seleciona();
                }
            }
        });
    }

    private void fechaForm() {
        Stage stage = (Stage) btnPesquisa.getScene().getWindow();
        stage.close();
    }
}
