/*
 * A JavaFX dialog controller that asks for one text value under a caller-set label and hands it
 * back through getRetorno. Callers may set the label and a starting value, and inicializa clears
 * the previous answer and focuses the field. Clicking save, or pressing Enter on the save button
 * or in the field, validates the value and closes the window. The close button closes it with the
 * result left null.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.utils.MaximaUtils;

import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PDVGetItemFormController extends MaximaController implements Initializable {

    @FXML
    private Label label;

    @FXML
    private TextField tfValor;

    @FXML
    private Button btnSalva;

    @FXML
    private Button btnFechar;

    @Autowired
    @Lazy
    private StageManager stageManager;

    /**
     * Holds the confirmed value; null means the dialog was cancelled or not yet confirmed.
     */
    private String retorno;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        carregaIcones();
        registraAcoes();
        carregaCombos();

    }

    @Override
    public void inicializa() {
        // Resetting here keeps a reused form from reporting the answer from its previous opening.
        this.retorno = null;
        this.tfValor.setText("");
        this.tfValor.requestFocus();
    }

    public void setLabel(String descricao) {
        this.label.setText(descricao);
    }

    public void setValor(String valor) {
        this.tfValor.setText(valor);
    }

    public String getRetorno() {
        return retorno;
    }

    /**
     * The window closes only when validaForm accepts the value; otherwise it stays open with the
     * field marked.
     */
    private void confirma() {
        retorno = MaximaUtils.getText(tfValor.getText());

        if (!validaForm(retorno)) {
            return;
        }

        this.fecharForm();
    }

    private void fecharForm() {
        // The save button's window is the stage showing this whole form, so closing it dismisses
        // the dialog.
        Stage form = (Stage) btnSalva.getScene().getWindow();
        form.close();

    }

    private boolean validaForm(String valor) {
        boolean valido = true;

        // A null or empty value gets the "error" style class, and a filled-in value has it
        // removed.
        if (valor == null || valor.isEmpty()) {
            tfValor.getStyleClass().add("error");
            valido = false;
        } else {
            tfValor.getStyleClass().remove("error");
        }

        return valido;
    }

    private void carregaCombos() {

    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    private void registraAcoes() {

        btnFechar.setOnAction(evt -> {
            // Clearing retorno tells the caller the user cancelled.
            this.retorno = null;
            this.fecharForm();
        });

        btnSalva.setOnAction(event -> {
            this.confirma();
        });

        btnSalva.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.confirma();
            }
        });

        tfValor.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.confirma();
            }
        });

    }

}
