/*
 * Controller for a modal prompt that asks for a whole number. The owner sets the label, may
 * pre-fill the field, calls inicializa, shows the window and reads getNumero afterwards.
 * Confirming checks that the text is not empty, parses it as a long and only then closes. An empty
 * field gets the error style and non-numeric text raises a warning; in both cases the window stays
 * open. Cancel closes with numero null.
 */
package br.com.jalrira.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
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
public class GetNumeroFormController extends MaximaController implements Initializable {

    /**
     * ==========================FXML===========================
     */
    @FXML
    private Label label;

    @FXML
    private TextField tfCodigoVenda;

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
    private Long numero;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
    }

    @Override
    public void inicializa() {
        // null means no number was confirmed; cancel also sets it back to null.
        numero = null;
        tfCodigoVenda.setText("");
        tfCodigoVenda.requestFocus();
    }

    public void setLabel(String descricao) {
        label.setText(descricao);
    }

    public void setValor(String valor) {
        tfCodigoVenda.setText(valor);
    }

    public Long getNumero() {
        return numero;
    }

    private void confirma() {
        String codigoVenda = MaximaUtils.getText(tfCodigoVenda.getText());

        if (!validaForm(codigoVenda)) {
            return;
        }

        try {
            // Long.parseLong accepts an optional sign and digits only, e.g. "123" gives 123 and
            // "-5" gives -5, while "12,5" or a value beyond Long.MAX_VALUE throws and ends in the
            // warning branch.
            numero = Long.parseLong(codigoVenda);
        } catch (NumberFormatException numberFormatException) {
            // When parsing fails, numero keeps its earlier value, which is null after inicializa.
            MaximaAlert.aviso(stageManager, "Número informado inváildo.");
            return;
        }
        fechar();
    }

    private void fechar() {
        Stage form = (Stage) btnSalva.getScene().getWindow();
        form.close();
    }

    /**
     * Adds the error style class when the text is null or empty and removes it otherwise, so a
     * later valid entry clears the highlight.
     */
    private boolean validaForm(String codigoVenda) {
        boolean valido = true;
        if (codigoVenda == null || codigoVenda.isEmpty()) {
            tfCodigoVenda.getStyleClass().add("error");
            valido = false;
        } else {
            tfCodigoVenda.getStyleClass().remove("error");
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

        btnFechar.setOnAction(event -> {
            numero = null;
            fechar();
        });

        btnSalva.setOnAction(event -> confirma());
        btnSalva.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });

        tfCodigoVenda.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });

    }

}
