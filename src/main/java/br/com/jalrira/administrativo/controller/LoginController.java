/*
 * Drives the login screen. The button, or Enter in the password field, runs efetuaLogin, while
 * Enter in the username field only moves focus to the password with its text selected. efetuaLogin
 * runs the activation check first, then authenticates through UsuarioService. A match is stored on
 * the StageManager before the switch to the main scene, and a failure only shows a message on the
 * label.
 */
package br.com.jalrira.administrativo.controller;

import br.com.jalrira.administrativo.modelo.Usuario;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.administrativo.service.ValidacaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.controller.ValidacaoController;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.view.FxmlView;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.control.TextField;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class LoginController extends MaximaController implements Initializable {

    @FXML
    private Button btnLogin;
    @FXML
    private PasswordField password;
    @FXML
    private TextField username;
    @FXML
    private Label lblLogin;
    @FXML
    private ImageView imgLogo;
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private UsuarioService usuarioService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private ValidacaoService validacaoService;

    private void efetuaLogin() {
        // This runs on every attempt before authentication, so the activation check happens
        // whatever credentials were typed.
        new ValidacaoController().validaAtivacao(stageManager, configuracaoService, validacaoService);
        Scene scene = stageManager.getStage().getScene();
        scene.getStylesheets().add(getClass().getResource("/styles/Styles.css").toExternalForm());
        Usuario usuario = usuarioService.authenticate(getUsername(), getPassword());
        if (usuario != null) {
            // The user is set before switchScene, so it is already available on StageManager when
            // the main scene is shown.
            stageManager.setUsuario(usuario);
            stageManager.switchScene(FxmlView.PRINCIPAL);
        } else {
            lblLogin.setText("Usuário e/ou senha inválidos.");
        }
    }

    /**
     * Both getters read the fields directly; nothing is trimmed before authenticate receives them.
     */
    public String getPassword() {
        return password.getText();
    }

    public String getUsername() {
        return username.getText();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        Image image = new Image(getClass().getResourceAsStream("/images/bravovan.png"));
        imgLogo.setImage(image);
        registraAcoes();
    }

    private void registraAcoes() {
        btnLogin.setOnAction((ActionEvent t) -> {
            efetuaLogin();
        });
        username.setOnKeyPressed((KeyEvent t) -> {
            if (t.getCode() == KeyCode.ENTER) {
                // Selecting the password text lets a retry overwrite it without clearing it first.
                password.requestFocus();
                password.selectAll();
            }
        });
        password.setOnKeyPressed((KeyEvent t) -> {
            if (t.getCode() == KeyCode.ENTER) {
                efetuaLogin();
            }
        });
    }
}
