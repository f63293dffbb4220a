/*
 * Controller for a modal prompt that collects one text code. The owner sets the prompt with
 * setLabel, may pre-fill the field with setValor, calls inicializa, shows the window and then
 * reads getCodigo. Confirming with the save button or Enter stores the value of
 * MaximaUtils.getText for the field and closes the window. The cancel button leaves codigo null,
 * which lets a caller tell a cancel from a confirm.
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
import javafx.scene.control.Label;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class GetCodigoController extends MaximaController implements Initializable {

    /**
     * ==========================FXML===========================
     */
    @FXML
    private Label label;

    @FXML
    private TextField tfCodigo;

    @FXML
    private Button btnSalva;

    @FXML
    private Button btnFechar;

    @Lazy
    @Autowired
    private StageManager stageManager;

    /**
     * ===========================VARIAVEIS=======================
     */
    private String codigo;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
    }

    @Override
    public void inicializa() {
        // Clears any earlier result, so a cancel after a previous confirm still reads null.
        codigo = null;
        tfCodigo.setText("");
        tfCodigo.requestFocus();
    }

    public void setLabel(String descricao) {
        label.setText(descricao);
    }

    /**
     * Sets only the field text; call it after inicializa, which would otherwise clear it.
     */
    public void setValor(String valor) {
        tfCodigo.setText(valor);
    }

    public String getCodigo() {
        return codigo;
    }

    private void confirma() {
        // There is no emptiness check here, so an empty field is accepted and whatever getText
        // returns for it becomes the code.
        codigo = MaximaUtils.getText(tfCodigo.getText());
        fechar();
    }

    private void fechar() {
        Stage form = (Stage) btnSalva.getScene().getWindow();
        form.close();
    }

    private boolean validaForm(String codigoVenda) {
        boolean valido = true;
        if (codigoVenda == null || codigoVenda.isEmpty()) {
            tfCodigo.getStyleClass().add("error");
            valido = false;
        } else {
            tfCodigo.getStyleClass().remove("error");
        }
        return valido;
    }

    private void carregaCombos() {
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnFechar.setGraphic(new MaximaIcone().cancel_24());
    }

    private void registraAcoes() {

        // Cancel sets codigo to null so a value from an earlier confirm is not returned.
        btnFechar.setOnAction(event -> {
            codigo = null;
            fechar();
        });

        btnSalva.setOnAction(event -> confirma());
        // Enter is handled on both the save button and the text field, so the keyboard can confirm
        // from either.
        btnSalva.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });

        tfCodigo.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });

    }

}
