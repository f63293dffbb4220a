/*
 * Controller for a small form that reads an access key from a text field, cleans it through
 * MaximaUtils, stores the result and closes its window. inicializa resets the result to an empty
 * string first, and the caller reads it with getChaveAcesso after the window closes.
 */
package br.com.jalrira.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.utils.MaximaUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ChaveAcessoFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfChaveAcesso;

    @FXML
    private Button btnSalva;

    @Lazy
    @Autowired
    private StageManager stageManager;

    private String chaveAcesso;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // getChaveAcesso returns this empty string, not null, when the window is closed without
        // saving.
        chaveAcesso = "";
    }

    public String getChaveAcesso() {
        return chaveAcesso;
    }

    private void salva() {
        // Spaces are removed before removeCaracteres runs, e.g. "12 34" goes in as "1234".
        chaveAcesso = MaximaUtils.removeCaracteres(tfChaveAcesso.getText().replace(" ", ""));
        // The window is found through the button's scene, so this works only while the form is
        // shown.
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> salva());
    }

}
