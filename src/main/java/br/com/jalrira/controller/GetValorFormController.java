/*
 * Controller for a modal prompt that reads a positive monetary amount. The field gets a monetary
 * mask at initialization. Pressing Enter checks that the field is not empty, converts its text
 * with MaximaNumber.moneyToBigDecimal and closes only for a value above zero. The caller resets
 * the form with inicializa, shows the window and reads getValor, which stays null if the window
 * closes before any confirm.
 */
package br.com.jalrira.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class GetValorFormController extends MaximaController implements Initializable {

    /**
     * ==========================FXML===========================
     */
    @FXML
    private TextField tfValor;

    @Lazy
    @Autowired
    private StageManager stageManager;

    /**
     * ===========================VARIAVEIS=======================
     */
    private BigDecimal valor;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaMascaras();
    }

    @Override
    public void inicializa() {
        valor = null;
        tfValor.setText("");
        tfValor.requestFocus();
    }

    public BigDecimal getValor() {
        return valor;
    }

    private void confirma() {
        String codigoVenda = MaximaUtils.getText(tfValor.getText());

        if (!validaForm(codigoVenda)) {
            return;
        }
        // The raw field text is converted here, not the getText result used for the emptiness
        // check.
        valor = MaximaNumber.moneyToBigDecimal(tfValor.getText());
        // A null, zero or negative result shows a warning and keeps the window open; valor was
        // already assigned, so a rejected zero or negative amount stays in valor until the next
        // confirm.
        if (valor == null || valor.compareTo(BigDecimal.ZERO) <= 0) {
            MaximaAlert.aviso(stageManager, "AVISO: Informe um valor válido.");
            return;
        }
        // The form has no buttons, so its window is reached through the text field.
        Stage form = (Stage) tfValor.getScene().getWindow();
        form.close();
    }

    private boolean validaForm(String codigoVenda) {
        boolean valido = true;
        if (codigoVenda == null || codigoVenda.isEmpty()) {
            tfValor.getStyleClass().add("error");
            valido = false;
        } else {
            tfValor.getStyleClass().remove("error");
        }
        return valido;
    }

    private void carregaMascaras() {
        MaximaMask.monetaryField(tfValor);
    }

    private void carregaIcones() {

    }

    private void registraAcoes() {

        // Enter is the only way to confirm.
        tfValor.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });

    }

}
