/*
 * Runs a supplier search dialog: initialize sets the icons, the table columns and the event
 * handlers, then loads the table from the search field. Rows come from FornecedorService.list,
 * called only when the trimmed search text is not empty. Confirming a row with the button, a
 * double-click or Enter stores it in fornecedorSelecionado and closes the window, and the caller
 * reads it through getFornecedorSelecionado. The new-supplier button opens the supplier form
 * modally. When that form ends holding a supplier with an id, its name becomes the search text and
 * the table reloads.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;

import java.io.IOException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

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
public class FornecedorPesquisaController extends MaximaController implements Initializable {

    @Autowired
    @Lazy
    private StageManager stageManager;

    @FXML
    private Button btnPesquisa;
    @FXML
    private Button btnSelecionar;
    @FXML
    private Button btnNovo;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private TableView<Fornecedor> tabela;
    @FXML
    private TableColumn<Fornecedor, String> colNome;
    @FXML
    private TableColumn<Fornecedor, String> colEndereco;
    @FXML
    private TableColumn<Fornecedor, String> colCidade;
    @FXML
    private TableColumn<Fornecedor, String> colTelefone;

    @Autowired
    private FornecedorService fornecedorService;
    /**
     * The one observable list the table shows. loadTabela clears and refills it in place.
     */
    private ObservableList<Fornecedor> fornecedorList;
    /**
     * Written only by seleciona. The window closes only when the value is non-null.
     */
    private Fornecedor fornecedorSelecionado;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        // Must exist before loadTabela runs, because loadTabela clears this list first.
        fornecedorList = FXCollections.observableArrayList();
        setColumnProperties();
        loadTabela();
        registraAcoes();
        // Selecting the text before focusing lets the first keystroke replace any previous search.
        tfPesquisa.selectAll();
        tfPesquisa.requestFocus();
    }

    private void novo() {
        Stage form;
        try {
            form = new MaximaDialogFX().createWindowForm(
                    stageManager,
                    "/fxml/geral/fornecedor/FornecedorForm.fxml",
                    "Cadastro de Fornecedor");
            FornecedorFormController controller = (FornecedorFormController) form.getUserData();
            controller.inicializa(null);
            // showAndWait blocks until the form closes, so the check below sees the form's final
            // state.
            form.showAndWait();

            // A supplier without an id, or no supplier at all, leaves the search and the table
            // untouched.
            if ((controller.getFornecedor() != null) && (controller.getFornecedor().getId() != null)) {
                tfPesquisa.setText(controller.getFornecedor().getNome());
                loadTabela();
            }
        } catch (IOException ex) {
            // A failure to load the form is only logged, and the user sees nothing happen.
            Logger.getLogger(FornecedorPesquisaController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    public Fornecedor getFornecedorSelecionado() {
        return fornecedorSelecionado;
    }

    /**
     * Lets a caller preset the search. A null or empty value sets the field without querying, so
     * the rows already in the table stay.
     */
    public void setValorPesquisa(String valor) {
        tfPesquisa.setText(valor);
        tfPesquisa.selectAll();
        tfPesquisa.requestFocus();
        if ((valor != null) && (!valor.isEmpty())) {
            loadTabela();
        }
    }

    private void seleciona() {
        // Stored even when nothing is selected, so a failed attempt resets the field to null
        // before the warning.
        fornecedorSelecionado = tabela.getSelectionModel().getSelectedItem();
        if (fornecedorSelecionado == null) {
            MaximaAlert.aviso(stageManager, "Selecione um fornecedor para continuar.");
            return;
        }
        fechaForm();
    }

    private void loadTabela() {
        // Trimmed, so for example "  abc " is searched as "abc", and a blank field counts as
        // empty.
        String valorPesquisa = tfPesquisa.getText().trim();

        fornecedorList.clear();
        List<Fornecedor> list = new ArrayList<>();

        // An empty search skips the service and shows an empty table instead of listing every
        // supplier.
        if (!valorPesquisa.isEmpty()) {
            list = fornecedorService.list(valorPesquisa);
        }

        fornecedorList.addAll(list);
        tabela.setItems(fornecedorList);
    }

    private void carregaIcones() {
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
        btnSelecionar.setGraphic(new MaximaIcone().getIconeConfirma());
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
    }

    private void setColumnProperties() {
        // PropertyValueFactory finds the getter by reflection, for example getEnderecoCompleto. A
        // renamed getter leaves that column's cells empty instead of failing to compile.
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colEndereco.setCellValueFactory(new PropertyValueFactory<>("enderecoCompleto"));
        colCidade.setCellValueFactory(new PropertyValueFactory<>("municipio"));
        colTelefone.setCellValueFactory(new PropertyValueFactory<>("telefone"));
    }

    private void registraAcoes() {
        btnPesquisa.setOnAction((ActionEvent event)
                -> loadTabela()
        );

        btnNovo.setOnAction((ActionEvent event)
                -> novo()
        );

        tfPesquisa.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
            // The Down arrow hands focus to the table, so the user can go from typing to picking a
            // row and pressing Enter without the mouse.
            if (event.getCode() == KeyCode.DOWN) {
                tabela.requestFocus();
            }
        });

        btnSelecionar.setOnAction((ActionEvent event)
                -> seleciona()
        );

        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                seleciona();
            }
        });

        tabela.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                // Enter with no row selected is ignored silently, unlike the confirm button, which
                // shows a warning.
                if (tabela.getSelectionModel().getSelectedItem() != null) {
                    seleciona();
                }
            }
        });
    }

    private void fechaForm() {
        // The window is found through btnPesquisa's scene. Any node in this scene would give the
        // same stage.
        Stage stage = (Stage) btnPesquisa.getScene().getWindow();
        stage.close();
    }

}
