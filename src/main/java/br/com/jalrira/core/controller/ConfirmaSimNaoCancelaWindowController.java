/*
 * Controller for a yes/no/cancel window that records the answer in two flags, which the caller
 * reads after the window closes. Sim gives finalizado true and confirma true, and Não gives true
 * and false. Cancela, or a close without a button, gives false and false, so callers test
 * getFinalizado before getConfirma.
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
public class ConfirmaSimNaoCancelaWindowController extends MaximaController implements Initializable {

    @FXML
    private Label lblMensagem;

    @FXML
    private Button btnSim;

    @FXML
    private Button btnNao;

    @FXML
    private Button btnCancela;

    // finalizado fica false quando o usuário cancela ou fecha a janela (ESC)
    private boolean finalizado;
    /**
     * confirma means yes only when finalizado is also true.
     */
    private boolean confirma;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    public void inicializa() {
        // Resetting both flags makes a window closed without any button read as cancelled.
        finalizado = false;
        confirma = false;
        lblMensagem.setText("");
    }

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
        confirma = true;
        finalizado = true;
        fechar();
    }

    @FXML
    private void nao() {
        confirma = false;
        finalizado = true;
        fechar();
    }

    @FXML
    private void cancela() {
        confirma = false;
        finalizado = false;
        fechar();
    }

    private void fechar() {
        // Any node of the scene leads to the same window.
        Stage stage = (Stage) btnCancela.getScene().getWindow();
        stage.close();
    }

}
