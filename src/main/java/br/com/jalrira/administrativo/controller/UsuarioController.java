/*
 * Lists users in a table and opens the user form for create and edit. inicializa loads the actions
 * the logged-in user may perform on the Usuario control into the inherited acoes field. Each of
 * novo, edita and delete checks its own action against acoes before doing anything else. The form
 * opens as a window through MaximaDialogFX. The table is reloaded from UsuarioService after each
 * form closes, after every delete attempt, and on the refresh button.
 */
package br.com.jalrira.administrativo.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.modelo.Usuario;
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
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class UsuarioController extends MaximaController implements Initializable {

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
    private TableView<Usuario> tabela;
    @FXML
    private TableColumn<Usuario, String> colNome;
    @FXML
    private TableColumn<Usuario, String> colLogin;
    @FXML
    private TableColumn<Usuario, String> colPermissao;

    @Autowired
    private UsuarioService usuarioService;
    /**
     * A single list serves the table; loadTabela refills it in place instead of replacing it.
     */
    private ObservableList<Usuario> usuarioList;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        usuarioList = FXCollections.observableArrayList();
        setColumnProperties();
        loadTabela();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // The permission checks in the action methods read these acoes, so they rely on inicializa
        // having run before the buttons are used.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.Usuario);
    }

    private void novoUsuario() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.ADD)) {
            return;
        }
        // Passes null where edit passes the selected user. loadTabela runs only after showAndWait
        // returns, so the list reflects whatever the form saved.
        formUsuario(null);
        loadTabela();
    }

    private void editaUsuario() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.EDIT)) {
            return;
        }
        // Permission is checked before the selection, so without EDIT permission the method
        // returns before looking at the table.
        Usuario usuario = tabela.getSelectionModel().getSelectedItem();
        if (usuario == null) {
            MaximaAlert.aviso(stageManager, "Selecione um usuário para editar.");
            return;
        }
        formUsuario(usuario);
        loadTabela();
    }

    private void formUsuario(Usuario usuario) {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/administrativo/usuario/UsuarioForm.fxml", "Novo Usuário");
            UsuarioFormController controller = (UsuarioFormController) stage.getUserData();
            // The controller is set up with the user before showAndWait, because showAndWait
            // blocks until the form closes.
            controller.inicializa(usuario);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(UsuarioController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form usuário.\n" + ex.getMessage());
        }
    }

    private void deleteUsuario() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        Usuario usuario = tabela.getSelectionModel().getSelectedItem();
        if (usuario == null) {
            MaximaAlert.aviso(stageManager, "Selecione um usuário para remover.");
            return;
        }
        // The delete happens only on a yes answer, but the table is reloaded either way.
        if (MaximaAlert.SIM_NAO(stageManager, "Deseja remover o usuário: '" + usuario.getNome() + "'?")) {
            usuarioService.deleteById(usuario.getId());
            MaximaAlert.informe(stageManager, "Usuário deletado com sucesso.");
        }
        loadTabela();
    }

    private void loadTabela() {
        // Clearing and refilling the same ObservableList keeps one list instance behind the table
        // across reloads.
        usuarioList.clear();
        usuarioList.addAll(usuarioService.list());
        tabela.setItems(usuarioList);
    }

    private void carregaIcones() {
        btnNovo.setGraphic(new MaximaIcone().getIconeNovo());
        btnEdita.setGraphic(new MaximaIcone().edita());
        btnDelete.setGraphic(new MaximaIcone().getIconeDelete());
        btnAtualiza.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    private void setColumnProperties() {
        // PropertyValueFactory finds each value on Usuario by name through reflection: "login"
        // reads a loginProperty() or getLogin(). A misspelled name yields empty cells rather than
        // an error.
        colNome.setCellValueFactory(new PropertyValueFactory("nome"));
        colLogin.setCellValueFactory(new PropertyValueFactory("login"));
        colPermissao.setCellValueFactory(new PropertyValueFactory("permissao"));
    }

    private void registraAcoes() {
        btnNovo.setOnAction((event) -> {
            novoUsuario();
        });
        btnEdita.setOnAction((event) -> {
            editaUsuario();
        });
        btnDelete.setOnAction((event) -> {
            deleteUsuario();
        });
        btnAtualiza.setOnAction((event) -> {
            loadTabela();
        });
        // A double-click goes through editaUsuario, so it faces the same EDIT permission and
        // selection checks as the button.
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                editaUsuario();
            }
        });
    }
}
