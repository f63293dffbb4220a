/*
 * Runs the list screen for stock write-off reasons: a one-column table filled from
 * BaixaProdutoMotivoService, with buttons to add, edit, delete and refresh. JavaFX calls
 * initialize to set icons, columns and handlers and to do the first load. inicializa fills the
 * inherited acoes field for the logged-in user, and the add, edit and delete actions check that
 * field through PermissaoControleValida before doing anything. Add and edit open
 * BaixaProdutoMotivoFormController in a modal window and reload the table once it closes. Delete
 * asks for confirmation, calls the service and then reloads.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.BaixaProdutoMotivo;
import br.com.jalrira.estoque.service.BaixaProdutoMotivoService;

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
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class BaixaProdutoMotivoController extends MaximaController implements Initializable {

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
    private Button btnAtualiza;
    @FXML
    private TableView<BaixaProdutoMotivo> tabela;
    @FXML
    private TableColumn<BaixaProdutoMotivo, String> colNome;

    @Autowired
    private BaixaProdutoMotivoService baixaProdutoMotivoService;
    @Autowired
    private UsuarioService usuarioService;

    /**
     * One list instance is kept for the screen's lifetime; loadTabela empties and refills it
     * instead of building a new one.
     */
    private ObservableList<BaixaProdutoMotivo> baixaProdutoMotivoList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();

        baixaProdutoMotivoList = FXCollections.observableArrayList();

        // A double click follows the same path as the edit button, so it still needs EDIT
        // permission and a selected row, and with no row selected it shows the warning.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                editaBaixaProdutoMotivo();
            }
        });

        // The list is created above because loadTabela writes into it; after the first load,
        // registraAcoes wires the buttons.
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // The add, edit and delete methods read the acoes set here, so this has to run before
        // those actions if they are to reflect the current user's permissions.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.BaixaProdutoMotivo);
    }

    private void novoBaixaProdutoMotivo() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        // A null argument tells the form to build a new record; the reload happens only after the
        // modal form has closed, so a save made there shows up at once.
        formBaixaProdutoMotivo(null);
        loadTabela();
    }

    private void editaBaixaProdutoMotivo() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        BaixaProdutoMotivo baixaProdutoMotivo = tabela.getSelectionModel().getSelectedItem();
        if (baixaProdutoMotivo == null) {
            MaximaAlert.aviso(stageManager, "Selecione um motivo para editar.");
            return;
        }
        // The selected row object itself is handed to the form, which edits and saves that same
        // instance; the reload afterwards reads fresh data from the service.
        formBaixaProdutoMotivo(baixaProdutoMotivo);
        loadTabela();
    }

    private void formBaixaProdutoMotivo(BaixaProdutoMotivo baixaProdutoMotivo) {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/baixaProdutoMotivo/BaixaProdutoMotivoForm.fxml", "Novo Motivo");
            // The cast expects the stage's user data to be the form controller; any other object
            // makes it throw ClassCastException.
            BaixaProdutoMotivoFormController controller = (BaixaProdutoMotivoFormController) stage.getUserData();
            controller.inicializa(baixaProdutoMotivo);
            // showAndWait blocks until the form window closes, which is why the callers can reload
            // the table right after this method returns.
            stage.showAndWait();
        } catch (IOException ex) {
            // Only a failure to load the form window lands here; it is logged and shown, and the
            // caller still runs its reload.
            Logger.getLogger(BaixaProdutoMotivoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form motivo para baixa de estoque.\n" + ex.getMessage());
        }
    }

    private void deleteBaixaProdutoMotivo() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        BaixaProdutoMotivo baixaProdutoMotivo = tabela.getSelectionModel().getSelectedItem();
        if (baixaProdutoMotivo == null) {
            MaximaAlert.aviso(stageManager, "Selecione um motivo para remover.");
            return;
        }
        if (MaximaAlert.confirmacao("Deseja remover o motivo: '" + baixaProdutoMotivo.getNome() + "'?")) {
            // Deletion is by id, so only the selected row's id matters here; the success message
            // appears only after deleteById returns without throwing.
            baixaProdutoMotivoService.deleteById(baixaProdutoMotivo.getId());
            MaximaAlert.informe(stageManager, "Motivo deletado com sucesso.");
        }
        // The reload runs whether or not the user confirmed, so a cancelled delete still refreshes
        // the rows.
        loadTabela();
    }

    private void loadTabela() {
        baixaProdutoMotivoList.clear();
        // Clearing first keeps rows from doubling; without it every refresh would append the whole
        // service list again.
        baixaProdutoMotivoList.addAll(baixaProdutoMotivoService.list());
        // Passing the same list again on later calls changes nothing; the first call, from
        // initialize, is the one that binds it to the table.
        tabela.setItems(baixaProdutoMotivoList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    private void setColumnProperties() {
        // PropertyValueFactory finds the nome value by reflection on each row, through
        // nomeProperty or getNome, so renaming that accessor would leave the column blank with no
        // compile error.
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
    }

    private void registraAcoes() {
        btnNovo.setOnAction(event -> {
            novoBaixaProdutoMotivo();
        });

        btnEdita.setOnAction(event -> {
            editaBaixaProdutoMotivo();
        });

        btnDelete.setOnAction(event -> {
            deleteBaixaProdutoMotivo();
        });

        btnAtualiza.setOnAction(event -> {
            loadTabela();
        });
    }

}
