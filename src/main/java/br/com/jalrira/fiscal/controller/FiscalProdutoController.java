/*
 * Drives a JavaFX screen that lists fiscal product records in a table and lets the user create,
 * edit, delete and search them. On initialize it sets the button icons, binds the columns, loads
 * the rows and wires the actions. New and edit open a modal form and reload the table after it
 * closes. Delete asks for confirmation and calls the service. Every refresh goes through
 * loadTabela, which refills the one observable list the table shows.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.modelo.FiscalProduto;
import br.com.jalrira.fiscal.service.FiscalProdutoService;

import java.io.IOException;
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
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class FiscalProdutoController extends MaximaController implements Initializable {

    /**
     * Lazily injected and passed to most alerts and to the dialog factory that builds the form
     * window.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @FXML
    private Button btnNovo;
    @FXML
    private Button btnEdita;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnPesquisa;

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
     * Created once in initialize and then cleared and refilled on each load, never replaced, so
     * the table always holds the same list instance.
     */
    private ObservableList<FiscalProduto> fiscalProdutoList;

    public FiscalProdutoController() {

    }

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        fiscalProdutoList = FXCollections.observableArrayList();
        // Only a double click opens the editor; single clicks just change the selection. A double
        // click with nothing selected produces the same warning as the edit button.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                editaFiscalProduto();
            }
        });
        // Columns are bound before the first load, and loadTabela depends on the list created
        // above; calling it earlier would throw a NullPointerException.
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    private void novoFiscalProduto() {
        // Passing null gives the form no existing record to start from. The reload runs only after
        // the modal window closes.
        showForm(null);
        loadTabela();
    }

    private void editaFiscalProduto() {
        FiscalProduto fiscalProduto = tabela.getSelectionModel().getSelectedItem();
        if (fiscalProduto == null) {
            MaximaAlert.aviso(stageManager, "Selecione um fiscal produto para editar.");
            return;
        }
        showForm(fiscalProduto);
        loadTabela();
    }

    /**
     * The dialog factory must store the form's controller as the stage's user data, or the cast
     * fails. inicializa is called before showAndWait, so the form is filled before it appears.
     * showAndWait blocks until the window closes, so the caller's reload sees any saved change.
     * When loading fails, the error is logged and shown, and the caller still reloads.
     */
    private void showForm(FiscalProduto fiscalProduto) {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(
                    stageManager,
                    "/fxml/fiscal/produtoFiscal/ProdutoFiscalForm.fxml",
                    "Cadastro de Padrão Fiscal");
            FiscalProdutoFormController controller = (FiscalProdutoFormController) stage.getUserData();
            controller.inicializa(fiscalProduto);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(FiscalProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir form fiscal produto.\n" + ex.getMessage());
        }
    }

    private void deleteFiscalProduto() {
        FiscalProduto fiscalProduto = tabela.getSelectionModel().getSelectedItem();
        if (fiscalProduto == null) {
            MaximaAlert.aviso(stageManager, "Selecione um fiscal produto para remover.");
            return;
        }
        // Nothing is removed unless the user confirms. If the service throws MaximaException, its
        // message is shown as a warning and the table is not reloaded.
        if (MaximaAlert.SIM_NAO(stageManager, "Deseja remover o fiscal produto: '" + fiscalProduto.getNome() + "'?")) {
            try {
                fiscalProdutoService.delete(fiscalProduto);
                MaximaAlert.informe(stageManager, "Fiscal Produto deletado com sucesso.");
                loadTabela();
            } catch (MaximaException ex) {
                Logger.getLogger(FiscalProdutoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        }
    }

    private void loadTabela() {
        fiscalProdutoList.clear();
        // The filter text is trimmed first, so "  cfop " is sent as "cfop".
        fiscalProdutoList.addAll(fiscalProdutoService.list(tfPesquisa.getText().trim()));
        tabela.setItems(fiscalProdutoList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void setColumnProperties() {
        // Each name must match a property or getter on FiscalProduto, for example "nome" resolves
        // to getNome. A mismatch leaves that column blank instead of failing.
        colId.setCellValueFactory(new PropertyValueFactory<>("id"));
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colCfop.setCellValueFactory(new PropertyValueFactory<>("cfop"));
        colNcm.setCellValueFactory(new PropertyValueFactory<>("ncm"));
        colCst.setCellValueFactory(new PropertyValueFactory<>("cst"));
    }

    private void registraAcoes() {
        btnNovo.setOnAction(event -> novoFiscalProduto());
        btnEdita.setOnAction(event -> editaFiscalProduto());
        btnDelete.setOnAction(event -> deleteFiscalProduto());
        btnPesquisa.setOnAction(value -> loadTabela());
        // Pressing Enter in the search field runs the same reload as the search button.
        tfPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }
}
