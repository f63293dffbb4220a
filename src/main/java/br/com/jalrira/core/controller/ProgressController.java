/*
 * Controller for a waiting window with a message and a progress bar that stays indeterminate; no
 * real fraction is ever reported.
 */
package br.com.jalrira.core.controller;

import br.com.jalrira.core.MaximaController;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Label;
import javafx.scene.control.ProgressBar;

import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Controller;

@Controller
@Scope("prototype")
public class ProgressController extends MaximaController implements Initializable {

    @FXML
    private Label lblMensagem;

    @FXML
    private ProgressBar progressBar;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
    }

    @Override
    public void inicializa() {
        lblMensagem.setText("");
        // Indeterminate mode animates without a value, since no fraction is set anywhere here.
        progressBar.setProgress(ProgressBar.INDETERMINATE_PROGRESS);
    }

    /**
     * This only replaces the text; the bar keeps the state set by inicializa().
     */
    public void inicializa(String mensagem) {
        lblMensagem.setText(mensagem);
    }

}
