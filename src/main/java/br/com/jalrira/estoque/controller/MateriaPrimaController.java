/*
 * Lists MateriaPrima records in a table filtered by search text and opens a form window to create
 * or edit one. initialize sets up icons, the columns, the first load and the event handlers, in
 * that order. Opening the form passes null for a new record or the selected row for an edit. The
 * table is reloaded after the form closes. loadTabela always queries MateriaPrimaService again
 * with the trimmed search text rather than patching rows in place.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.MateriaPrimaService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class MateriaPrimaController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @FXML
    private Button btnNovo, btnEdita, btnPesquisa;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private TableView<MateriaPrima> tabela;
    @FXML
    private TableColumn<MateriaPrima, Long> colId;
    @FXML
    private TableColumn<MateriaPrima, String> colCodigo, colNome;
    @FXML
    private TableColumn<MateriaPrima, Unidade> colUnidade;
    @FXML
    private TableColumn<MateriaPrima, BigDecimal> colEstoqueAtual, colEstoqueMinimo, colUltimoCusto;

    @Autowired
    private MateriaPrimaService materiaPrimaService;

    /**
     * The single list bound to the table. loadTabela refills this same instance on every reload.
     */
    private ObservableList<MateriaPrima> materiaPrimaList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // The list must exist before loadTabela, which clears it first.
        materiaPrimaList = FXCollections.observableArrayList();
        // A double click edits the selected row. A double click with nothing selected shows the
        // selection warning instead.
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                editaMateriaPrima();
            }
        });
        // Cell factories are set before the first load so the rows render with formatted columns.
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    private void novoMateriaPrima() {
        formMateriaPrima(null, "Cadastro de Matéria Prima");
    }

    private void editaMateriaPrima() {
        MateriaPrima materiaPrima = tabela.getSelectionModel().getSelectedItem();
        // With no selected row, a warning is shown and no window opens.
        if (materiaPrima == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma matéria prima para editar.");
            return;
        }
        formMateriaPrima(materiaPrima, "Edição de Matéria Prima");
    }

    private void formMateriaPrima(MateriaPrima materiaPrima, String titulo) {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/materiaPrima/MateriaPrimaForm.fxml", titulo);
            // The dialog helper returns a stage whose userData is the form controller. The cast
            // assumes this FXML declares MateriaPrimaFormController.
            MateriaPrimaFormController controller = (MateriaPrimaFormController) stage.getUserData();
            // The form is filled before it is shown. showAndWait then blocks until the user closes
            // the window.
            controller.inicializa(materiaPrima);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(MateriaPrimaController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form matéria prima.\n" + ex.getMessage());
        }
        // Runs after the form closes and also after a load failure, so the table is always
        // refreshed from the service.
        loadTabela();
    }

    private void loadTabela() {
        // Clearing and refilling the same list keeps the table bound to one instance. Spaces
        // around the search term are trimmed before the query.
        materiaPrimaList.clear();
        materiaPrimaList.addAll(materiaPrimaService.pesquisa(tfPesquisa.getText().trim()));
        tabela.setItems(materiaPrimaList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void setColumnProperties() {
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colUnidade.setCellValueFactory(new PropertyValueFactory<>("unidade"));
        colEstoqueAtual.setCellValueFactory(new PropertyValueFactory<>("estoqueAtual"));
        colEstoqueMinimo.setCellValueFactory(new PropertyValueFactory<>("estoqueMinimo"));
        colUltimoCusto.setCellValueFactory(new PropertyValueFactory<>("ultimoCusto"));
        // Only the three numeric columns use ColumnNumberFormatter; id, text and unit columns show
        // their raw values.
        colEstoqueAtual.setCellFactory(new ColumnNumberFormatter());
        colEstoqueMinimo.setCellFactory(new ColumnNumberFormatter());
        colUltimoCusto.setCellFactory(new ColumnNumberFormatter());
    }

    private void registraAcoes() {
        btnNovo.setOnAction((event) -> {
            novoMateriaPrima();
        });
        btnEdita.setOnAction((event) -> {
            editaMateriaPrima();
        });
        btnPesquisa.setOnAction((event) -> {
            loadTabela();
        });
        // Enter runs the search, and the Down arrow moves focus into the table so a row can be
        // picked with the keyboard.
        tfPesquisa.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
            if (event.getCode() == KeyCode.DOWN) {
                tabela.requestFocus();
            }
        });
    }
}
