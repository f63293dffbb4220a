/*
 * Runs the supervisor check that guards sale actions. Each solicitar* call builds a modal
 * undecorated window through MaximaDialogFX, casts the stage's user data to that form's
 * controller, waits in showAndWait, and then reads that controller's result. On the login form,
 * initialize wires the buttons and Enter keys, and inicializa clears the fields and the flag.
 * autoriza validates the input, authenticates through UsuarioService, and requires the user's
 * profile to hold the Configuracao control before it sets the flag and closes the window. If the
 * FXML fails to load, the error is logged, a warning is shown and false is returned.
 */
package br.com.jalrira.administrativo.controller;

import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.Usuario;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.net.URL;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

/**
 * Autorização do supervisor: as telas de venda chamam os métodos solicitar* (instância comum),
 * que abrem a janela de autorização (login e senha de um usuário cujo perfil acessa as configurações)
 * ou a janela de senha (senhas de cancelamento e de fechamento de caixa da configuração).
 */
@Controller
public class AutorizacaoController extends MaximaController implements Initializable {

    /**
     * Resource paths given to MaximaDialogFX. The first form is driven by this class's own
     * injected fields; the second is driven by SenhaFormController, as the cast in solicitaSenha
     * shows.
     */
    private static final String FXML_AUTORIZACAO = "/fxml/administrativo/usuario/AutorizacaoForm.fxml";
    private static final String FXML_SENHA = "/fxml/administrativo/usuario/SenhaForm.fxml";

    @FXML
    private TextField tfLogin;
    @FXML
    private PasswordField password;
    @FXML
    private Label mensagemLabel;
    @FXML
    private Button btnLogin;
    @FXML
    private Button btnFechar;

    @Autowired
    private UsuarioService usuarioService;

    /**
     * Read by solicitarAutorizacao after the modal window closes. Only autoriza sets it to true,
     * so closing through btnFechar leaves whatever value inicializa or the initializer put there.
     */
    private Boolean autorizado = false;

    /**
     * Returns true only if the operator completed a valid login on the form. The answer comes from
     * the controller stored as the stage's user data, not from a field set directly by this call.
     */
    public boolean solicitarAutorizacao(StageManager stageManager, Stage janela) {
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, janela, FXML_AUTORIZACAO, "Autorização");
            AutorizacaoController controller = (AutorizacaoController) form.getUserData();
            // showAndWait returns only after the window closes, so reading the flag on the next
            // line sees the final outcome.
            form.showAndWait();
            return controller.getAutorizado();
        } catch (IOException ex) {
            Logger.getLogger(AutorizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro ao abrir módulo de autorização.");
            return false;
        }
    }

    public boolean solicitarCancelamento(StageManager stageManager, Stage janela) {
        return solicitaSenha(stageManager, janela, false);
    }

    public boolean solicitarFechamentoCaixa(StageManager stageManager, Stage janela) {
        return solicitaSenha(stageManager, janela, true);
    }

    /**
     * Shared by both password requests; the boolean picks the fechamento de caixa case (true) or
     * the cancelamento case (false).
     */
    private boolean solicitaSenha(StageManager stageManager, Stage janela, boolean fechamentoCaixa) {
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, janela, FXML_SENHA, "Autorização");
            SenhaFormController controller = (SenhaFormController) form.getUserData();
            // Must be set before showAndWait, because the modal window is already running and
            // waiting for input once it is shown.
            controller.setFechamentoCaixa(fechamentoCaixa);
            form.showAndWait();
            // Boolean.TRUE.equals treats a null result the same as a refusal, so only an explicit
            // true authorizes.
            return Boolean.TRUE.equals(controller.getAutorizado());
        } catch (IOException ex) {
            Logger.getLogger(AutorizacaoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro ao abrir módulo de autorização.");
            return false;
        }
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
        registraAcoes();
    }

    /**
     * Resets the flag and the inputs, so a success from an earlier use of the same controller
     * cannot carry over into a new request.
     */
    @Override
    public void inicializa() {
        autorizado = false;
        tfLogin.setText("");
        password.setText("");
        mensagemLabel.setText("");
        tfLogin.requestFocus();
    }

    public Boolean getAutorizado() {
        return autorizado;
    }

    /**
     * The checks run in this order: empty login, empty password, credentials or inactive user,
     * then the profile permission. Each failure shows a message and returns with autorizado
     * unchanged. Example: a correct login and password whose profile lacks Configuracao shows the
     * permission message, clears the password and moves focus to the login field.
     */
    private void autoriza() {
        String login = MaximaUtils.getText(tfLogin.getText());
        String senha = password.getText();
        if (login.isEmpty()) {
            mensagemLabel.setText("Informe o usuário.");
            tfLogin.requestFocus();
            return;
        }
        if (senha == null || senha.isEmpty()) {
            mensagemLabel.setText("Informe a senha.");
            password.requestFocus();
            return;
        }
        Usuario usuario = usuarioService.authenticate(login, senha);
        // Only an explicit false rejects the user; a user whose ativo is null passes this check.
        if (usuario == null || Boolean.FALSE.equals(usuario.getAtivo())) {
            mensagemLabel.setText("Usuário ou senha inválidos!!!");
            password.setText("");
            password.requestFocus();
            return;
        }
        // A null perfil is rejected before getPerfilControle is called. A null result from that
        // call means the profile has no Configuracao grant.
        if (usuario.getPerfil() == null
                || usuarioService.getPerfilControle(usuario.getPerfil(), PermissaoControle.Configuracao) == null) {
            mensagemLabel.setText("Usuário sem permissão para autorizar.");
            password.setText("");
            tfLogin.requestFocus();
            return;
        }
        // The flag is set before the window closes, so the caller blocked in showAndWait reads
        // true.
        autorizado = true;
        fecha();
    }

    private void fecha() {
        // Both buttons belong to the same window, so looking it up from btnLogin's scene closes
        // the form whichever button triggered the action.
        Stage form = (Stage) btnLogin.getScene().getWindow();
        form.close();
    }

    private void registraAcoes() {
        btnLogin.setOnAction((ActionEvent evt) -> autoriza());
        btnFechar.setOnAction((ActionEvent evt) -> fecha());
        // Enter in the login field only moves focus to the password field. Enter in the password
        // field submits, exactly like clicking btnLogin.
        tfLogin.setOnKeyPressed((KeyEvent evt) -> {
            if (evt.getCode() == KeyCode.ENTER) {
                password.requestFocus();
            }
        });
        password.setOnKeyPressed((KeyEvent evt) -> {
            if (evt.getCode() == KeyCode.ENTER) {
                autoriza();
            }
        });
    }
}
