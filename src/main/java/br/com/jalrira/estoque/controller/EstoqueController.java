/*
 * Shows a small dialog that reads a new stock quantity for a product. inicializa resets the result
 * and the field so a reused controller does not carry over the last value. The Confirm button or
 * Enter validates the text, stores it and closes the window. After the window closes, getConfirma
 * reports whether a value was accepted and getEstoque returns it.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.springframework.stereotype.Controller;

/**
 * Informa o novo estoque atual de um produto (Produtos -> Atualizar Estoque).
 */
@Controller
public class EstoqueController extends MaximaController implements Initializable {

    @FXML
    private TextField tfEstoque;
    @FXML
    private Button btnConfirma;
    @FXML
    private Button btnFechar;

    /**
     * The accepted quantity. It stays null until a confirmation succeeds.
     */
    private BigDecimal estoque;
    /**
     * Turns true only in confirma after validation passes. Closing with btnFechar leaves it false.
     */
    private Boolean confirma = false;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        btnConfirma.setGraphic(new MaximaIcone().getIconeConfirma());
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
        registraAcoes();
    }

    @Override
    public void inicializa() {
        // Clears any result and error highlight left from earlier use of this dialog.
        estoque = null;
        confirma = false;
        tfEstoque.setText("");
        tfEstoque.getStyleClass().remove("error");
        tfEstoque.requestFocus();
    }

    public BigDecimal getEstoque() {
        return estoque;
    }

    public Boolean getConfirma() {
        return confirma;
    }

    private void confirma() {
        // Text that MaximaNumber cannot turn into a number comes back null and is rejected here,
        // and so is any negative value. Zero is accepted.
        BigDecimal valor = MaximaNumber.quantidadeToBigDecimal(tfEstoque.getText());
        if (valor == null || valor.compareTo(BigDecimal.ZERO) < 0) {
            // The style class list allows duplicates and remove takes out only one occurrence.
            // Adding "error" only when it is missing keeps a single remove in inicializa enough to
            // clear it.
            if (!tfEstoque.getStyleClass().contains("error")) {
                tfEstoque.getStyleClass().add("error");
            }
            tfEstoque.requestFocus();
            return;
        }
        // The result is stored before the window closes, so the caller sees it as soon as the
        // window is gone.
        estoque = valor;
        confirma = true;
        fecha();
    }

    private void fecha() {
        Stage stage = (Stage) tfEstoque.getScene().getWindow();
        stage.close();
    }

    private void registraAcoes() {
        btnConfirma.setOnAction(evt -> confirma());
        btnFechar.setOnAction(evt -> fecha());
        // Pressing Enter in the field runs the same validation as the Confirm button.
        tfEstoque.setOnKeyPressed((KeyEvent evt) -> {
            if (evt.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });
    }
}
