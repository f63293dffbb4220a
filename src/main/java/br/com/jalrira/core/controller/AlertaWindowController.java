/*
 * Controller for a one-button message window: the label shows the text passed to
 * inicializa(String), and the button closes its own stage.
 */
package br.com.jalrira.core.controller;

import br.com.jalrira.core.MaximaController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.stage.Stage;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

/**
 * Prototype scope makes Spring hand out a new controller per request, so each dialog has its own
 * fields.
 */
@Controller
@Scope("prototype")
public class AlertaWindowController extends MaximaController implements Initializable {

    @FXML
    private Label lblMensagem;

    @FXML
    private Button btnOk;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    public void inicializa() {
        lblMensagem.setText("");
    }

    /**
     * This must run after inicializa(), which blanks the label, and focus goes to OK so the
     * keyboard acts on it.
     */
    public void inicializa(String mensagem) {
        lblMensagem.setText(mensagem);
        btnOk.requestFocus();
    }

    @FXML
    private void ok() {
        Stage stage = (Stage) btnOk.getScene().getWindow();
        stage.close();
    }

}
