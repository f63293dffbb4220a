/*
 * Lists user profiles in a table and offers new, edit, delete and refresh actions, through buttons
 * and a double-click on a row. initialize wires the icons, the column, the table data and the
 * handlers. inicializa loads the logged-in user's allowed actions for UsuarioPerfil into the
 * inherited acoes. New, edit and delete first check acoes through PermissaoControleValida. New and
 * edit open UsuarioPerfilForm.fxml and wait for it to close, then reload the table. Delete asks
 * for confirmation before removing by id.
 */
package br.com.jalrira.administrativo.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.modelo.UsuarioPerfil;
import br.com.jalrira.administrativo.service.UsuarioPerfilService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;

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

/**
 * FXML Controller class
 */
@Controller
public class UsuarioPerfilController extends MaximaController implements Initializable {

    @Lazy
    @Autowired()
    private StageManager stageManager;
    // Fixed Panel
    @FXML
    private Button btnNovo;
    @FXML
    private Button btnEdita;
    @FXML
    private Button btnDelete;
    @FXML
    private Button btnAtualiza;
    // Table
    @FXML
    private TableView<UsuarioPerfil> tabela;
    @FXML
    private TableColumn<UsuarioPerfil, String> colNome;
    // Services
    @Autowired
    private UsuarioPerfilService usuarioPerfilService;
    @Autowired
    private UsuarioService usuarioService;
    /**
     * Single backing list for the table, cleared and refilled on each reload rather than replaced.
     */
    private ObservableList<UsuarioPerfil> usuarioPerfilList;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        usuarioPerfilList = FXCollections.observableArrayList();
        // A double-click goes through editaUsuarioPerfil, so the same permission and selection
        // checks apply.
        tabela.setOnMouseClicked((event) -> {
            if (event.getClickCount() == 2) {
                editaUsuarioPerfil();
            }
        });
        setColumnProperties();
        loadTabela();
        // event click Button
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // Permissions depend on the logged-in user held by stageManager. The actions below check
        // the acoes filled here.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.UsuarioPerfil);
    }

    //  Panel Fixed
    private void novoUsuarioPerfil() {
        // If the ADD action is not permitted, the method returns without opening the form.
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }        
        // Passing null tells the form controller to start a new profile.
        formUsuarioPerfil(null);
        // Runs after the form window closes, because formUsuarioPerfil blocks in showAndWait.
        loadTabela();
    }

    private void editaUsuarioPerfil() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }         
        // Edit works on the row currently selected in the table; with nothing selected it warns
        // and stops.
        UsuarioPerfil usuarioPerfil = tabela.getSelectionModel().getSelectedItem();
        if (usuarioPerfil == null) {
            MaximaAlert.aviso(stageManager, "Selecione um usuário para editar.");
            return;
        }
        formUsuarioPerfil(usuarioPerfil);
        loadTabela();
    }

    private void formUsuarioPerfil(UsuarioPerfil usuarioPerfil) {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(
                    stageManager,
                    "/fxml/administrativo/usuarioPerfil/UsuarioPerfilForm.fxml",
                    "Novo Perfil");
            // The form's controller is read from the stage's user data, where createWindowForm
            // stores it.
            UsuarioPerfilFormController controller
                    = (UsuarioPerfilFormController) stage.getUserData();
            // The form is filled before showAndWait so the data is in place when the window
            // appears.
            controller.inicializa(usuarioPerfil);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(UsuarioPerfilController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form perfil.\n" + ex.getMessage());
        }
    }

    private void deleteUsuarioPerfil() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }         
        UsuarioPerfil usuarioPerfil = tabela.getSelectionModel().getSelectedItem();
        if (usuarioPerfil == null) {
            MaximaAlert.aviso(stageManager, "Selecione um perfil para remover.");
            return;
        }

        // Deletes only when the user answers yes in the confirmation dialog.
        if (MaximaAlert.SIM_NAO(
                stageManager,
                "Deseja remover o perfil: '" + usuarioPerfil.getNome() + "'?")) {
            usuarioPerfilService.deleteById(usuarioPerfil.getId());
            MaximaAlert.informe(stageManager, "Perfil deletado com sucesso.");
        }
        // The table reloads whether or not the deletion was confirmed.
        loadTabela();
    }

    // Load Table
    private void loadTabela() {

        usuarioPerfilList.clear();
        // The full list comes from the service each time, so edits made in the form appear after
        // reload.
        usuarioPerfilList.addAll(usuarioPerfilService.list());
        tabela.setItems(usuarioPerfilList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    private void setColumnProperties() {
        // PropertyValueFactory reads the "nome" property of each UsuarioPerfil by reflection.
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
    }

    private void registraAcoes() {
        btnNovo.setOnAction((event) -> {
            novoUsuarioPerfil();
        });
        btnEdita.setOnAction((event) -> {
            editaUsuarioPerfil();
        });
        btnDelete.setOnAction((event) -> {
            deleteUsuarioPerfil();
        });
        // Refresh only reloads the list and performs no permission check.
        btnAtualiza.setOnAction((event) -> {
            loadTabela();
        });
    }
}
