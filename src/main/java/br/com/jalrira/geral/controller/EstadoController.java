/*
 * Lists states (Estado) in a table filtered by the text in tfPesquisa and offers create, edit and
 * delete for them. inicializa loads the actions the logged-in user from stageManager may take on
 * the Estado control into the inherited acoes field. Each of new, edit and delete first checks its
 * action against acoes through PermissaoControleValida and stops if the action is refused. Create
 * and edit open EstadoForm modally and reload the table after it closes; delete asks for
 * confirmation, removes the state by id through EstadoService and reloads.
 */
package br.com.jalrira.geral.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.geral.modelo.Estado;
import br.com.jalrira.geral.service.EstadoService;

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
public class EstadoController extends MaximaController implements Initializable {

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
    private TableView<Estado> tabela;
    @FXML
    private TableColumn<Estado, String> colNome;
    @FXML
    private TableColumn<Estado, String> colSigla;
    @Autowired
    private EstadoService estadoService;
    @Autowired
    private UsuarioService usuarioService;

    /**
     * The one list bound to the table, cleared and refilled by each loadTabela.
     */
    private ObservableList<Estado> estadoList;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.carregaIcones();
        this.estadoList = FXCollections.observableArrayList();
        // Double-clicking a row goes through editaEstado, so it passes the same EDIT permission
        // check and selection check as the Edita button.
        tabela.setOnMouseClicked(event -> {
            if (event.getClickCount() == 2) {
                editaEstado();
            }
        });
        this.setColumnProperties();
        this.loadTabela();
        this.registraAcoes();
    }

    @Override
    public void inicializa() {
        // Permissions are loaded here rather than in initialize; the checks below use whatever
        // acoes holds at the time they run.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Estado);
    }

    private void novoEstado() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        // Null opens the form for a new state; the reload runs once the modal form is closed,
        // whether or not anything was saved.
        formEstado(null);
        this.loadTabela();
    }

    private void editaEstado() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        // Editing works on the highlighted row; with none the user is warned and no form opens.
        Estado estado = tabela.getSelectionModel().getSelectedItem();
        if (estado == null) {
            MaximaAlert.aviso(stageManager, "Selecione um estado para editar.");
            return;
        }
        formEstado(estado);
        this.loadTabela();

    }

    /**
     * Shared by create and edit: estado is null for a new record, or the selected row to edit.
     */
    private void formEstado(Estado estado) {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/geral/estado/EstadoForm.fxml", "Novo Estado");
            // The form's controller is read from the stage's user data and must be an
            // EstadoFormController for this cast.
            EstadoFormController controller = (EstadoFormController) stage.getUserData();
            controller.inicializa(estado);
            // Blocks until the form window closes, which lets callers reload right after this
            // method returns.
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(EstadoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir form estado.\n" + ex.getMessage());
        }
    }

    private void deleteEstado() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        Estado estado = tabela.getSelectionModel().getSelectedItem();
        if (estado == null) {
            MaximaAlert.aviso(stageManager, "Selecione um estado para remover.");
            return;
        }
        // Deletion proceeds only when the user answers yes; answering no leaves everything
        // unchanged.
        if (MaximaAlert.SIM_NAO(stageManager, "Deseja remover o estado: '" + estado.getNome() + "'?")) {
            try {
                estadoService.deleteById(estado.getId());
                MaximaAlert.informe(stageManager, "Estado deletado com sucesso.");
                loadTabela();
            } catch (MaximaException ex) {
                Logger.getLogger(EstadoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        }
    }

    private void loadTabela() {
        estadoList.clear();
        // The trimmed filter is always passed to the service, including an empty one, so what a
        // blank search shows depends on EstadoService.
        estadoList.addAll(estadoService.lista(tfPesquisa.getText().trim()));
        tabela.setItems(estadoList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    private void setColumnProperties() {
        colNome.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colSigla.setCellValueFactory(new PropertyValueFactory<>("sigla"));
    }

    private void registraAcoes() {
        btnNovo.setOnAction(event -> {
            novoEstado();
        });
        btnEdita.setOnAction(event -> {
            editaEstado();
        });
        btnDelete.setOnAction(event -> {
            deleteEstado();
        });
        btnPesquisa.setOnAction(event -> {
            loadTabela();
        });
        tfPesquisa.setOnKeyPressed(event -> {
            // Enter in the search box runs the same reload as the search button.
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }

}
