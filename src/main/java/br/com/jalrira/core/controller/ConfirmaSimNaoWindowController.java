/*
 * Controller for a yes/no window. Both buttons go through responde, which stores the answer, marks
 * it as given and closes the stage, and the caller reads the flags afterwards.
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

@Controller
@Scope("prototype")
public class ConfirmaSimNaoWindowController extends MaximaController implements Initializable {

    @FXML
    private Label lblMensagem;

    @FXML
    private Button btnSim;

    @FXML
    private Button btnNao;

    // finalizado fica false quando a janela é fechada sem resposta (ESC)
    private boolean finalizado;
    private boolean confirma;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    public void inicializa() {
        // Only responde sets finalizado, so pressing ESC right after opening leaves false/false; a
        // plain Não gives false/true.
        finalizado = false;
        confirma = false;
        lblMensagem.setText("");
    }

    /**
     * Call this after inicializa(), which clears the label; focus starts on Sim.
     */
    public void inicializa(String mensagem) {
        lblMensagem.setText(mensagem);
        btnSim.requestFocus();
    }

    public boolean getFinalizado() {
        return finalizado;
    }

    public boolean getConfirma() {
        return confirma;
    }

    @FXML
    private void sim() {
        responde(true);
    }

    @FXML
    private void nao() {
        responde(false);
    }

    private void responde(boolean resposta) {
        confirma = resposta;
        // The flags are set before closing, so they are in place when the caller resumes after the
        // window closes.
        finalizado = true;
        Stage stage = (Stage) btnSim.getScene().getWindow();
        stage.close();
    }

}
