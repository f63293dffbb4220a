/*
 * Password dialog that authorizes either a cash closing or a cancellation, depending on
 * fechamentoCaixa. The caller calls inicializa, which resets both flags, then setFechamentoCaixa
 * if needed, shows the window, and reads getAutorizado after it closes. efetuaLogin compares the
 * typed password, ignoring case, with the matching one from Configuracao. A match sets autorizado
 * and closes the window, and anything else shows an error and keeps the window open.
 */
package br.com.jalrira.administrativo.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.PasswordField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Controller;

@Controller
public class SenhaFormController extends MaximaController implements Initializable {

    @FXML
    private Button btnLogin;
    @FXML
    private Button btnFechar;
    @FXML
    private PasswordField password;
    @FXML
    private Label mensagemLabel;
    @Autowired
    private ConfiguracaoService configuracaoService;
    /**
     * Mode flag: true checks the cash-closing password, false checks the cancellation password.
     */
    private Boolean fechamentoCaixa;
    /**
     * Becomes true only on a matching password; closing with btnFechar leaves it false.
     */
    private Boolean autorizado;

    @Override
    public void inicializa() {
        // Because this resets the flag, setFechamentoCaixa must be called after inicializa, or the
        // dialog falls back to the cancellation password.
        fechamentoCaixa = false;
        autorizado = false;
        password.requestFocus();
    }

    public void setFechamentoCaixa(Boolean valor) {
        this.fechamentoCaixa = valor;
    }

    public Boolean getAutorizado() {
        return this.autorizado;
    }

    private void efetuaLogin() {
        String senha = password.getText();
        // Empty input is rejected before the configuration is loaded, so an empty entry never
        // matches a stored password.
        if ((senha == null) || senha.isEmpty()) {
            mensagemLabel.setText("Senha inválida!!!");
            password.requestFocus();
            return;
        }
        Configuracao configuracao = configuracaoService.load();
        if (fechamentoCaixa) { //fechamento de caixa
            // The comparison ignores case, so "Abc1" matches a stored "ABC1".
            if (senha.equalsIgnoreCase(configuracao.getSenhaFechamentoCaixa())) {
                autorizado = true;
                fecha();
                return;
            }
        } else { // cancelamento
            if (senha.equalsIgnoreCase(configuracao.getCancelamentoSenha())) {
                autorizado = true;
                fecha();
                return;
            }
        }
        mensagemLabel.setText("Senha inválida!!!");
        password.requestFocus();
    }

    private void fecha() {
        Stage form = (Stage) btnLogin.getScene().getWindow();
        form.close();
    }

    public String getPassword() {
        return password.getText();
    }

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        registraAcoes();
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    private void registraAcoes() {
        btnLogin.setOnAction((ActionEvent t) -> {
            efetuaLogin();
        });
        btnFechar.setOnAction((ActionEvent evt) -> {
            fecha();
        });
        password.setOnKeyPressed((KeyEvent t) -> {
            if (t.getCode() == KeyCode.ENTER) {
                efetuaLogin();
            }
        });
    }
}
