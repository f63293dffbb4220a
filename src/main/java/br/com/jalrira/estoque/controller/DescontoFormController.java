/*
 * A modal discount form that shows a total and lets the user give the discount either as a
 * percentage or as an amount, recomputing the other field on every key release. The caller fills
 * the three fields through inicializa, shows the window, and after it closes reads getDesconto.
 * Enter on the percentage field jumps to the amount field, and Enter on the amount field or the
 * save button runs confirma, which validates, stores both values and closes the window, while
 * btnFechar closes without storing anything.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class DescontoFormController extends MaximaController implements Initializable {
    
    @FXML private TextField tfValor;
    @FXML private TextField tfDescontoPercentual;
    @FXML private TextField tfDesconto;
    
    @FXML private Button btnSalva;
    @FXML private Button btnFechar;
    
    @Lazy
    @Autowired
    private StageManager stageManager;

    /**
     * Set only by a successful confirma, so closing through btnFechar leaves the previous value in
     * place.
     */
    private BigDecimal desconto;
    private BigDecimal descontoPercentual;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
        carregaMascaras();
    }
    
    /**
     * Expects the form to be loaded already, since it writes straight into the injected fields;
     * focus goes to the percentage field so typing there drives calculaDesconto.
     */
    public void inicializa(BigDecimal valor, BigDecimal percentual, BigDecimal desconto){
        System.out.println("== percentual: " + percentual);
        System.out.println("== desconto..: " + desconto);
        this.tfValor.setText(MaximaNumber.bigDecimalToString(valor, 2));
        this.tfDescontoPercentual.setText(MaximaNumber.bigDecimalToString(percentual, 2));
        this.tfDesconto.setText(MaximaNumber.bigDecimalToString(desconto, 2));
        this.tfDescontoPercentual.requestFocus();
    }

    public BigDecimal getDesconto() {
        return desconto;
    }
    
    /**
     * Parses the text fields back into numbers only after validation passes, so an empty amount
     * keeps the window open and leaves desconto untouched.
     */
    private void confirma() {
        if (!validaForm())
            return;
        this.desconto = MaximaNumber.moneyToBigDecimal(tfDesconto.getText());
        this.descontoPercentual = MaximaNumber.moneyToBigDecimal(tfDescontoPercentual.getText());
        fechaForm();
    }
    
    private void fechaForm() {
        Stage form = (Stage) btnSalva.getScene().getWindow();
        form.close();
    }
    
    /**
     * Only the amount field is checked; the "error" style class marks it in red and is removed
     * again once text is present.
     */
    private boolean validaForm() {
        boolean valido = true;
        if (tfDesconto.getText() == null || tfDesconto.getText().isEmpty()) {
            tfDesconto.getStyleClass().add("error");
            valido = false;
        } else {
            tfDesconto.getStyleClass().remove("error");
        }
        return valido;
    }

    private void carregaCombos() {
        // empty
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    private void registraAcoes() {
        btnSalva.setOnAction(evt -> confirma());
        btnSalva.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });
        
        btnFechar.setOnAction(evt -> fechaForm());
        
        // Key release rather than key press, so the handler sees the text after the typed
        // character has been applied.
        tfDescontoPercentual.setOnKeyReleased(evt -> {
            calculaDesconto();
        });
        
        tfDesconto.setOnKeyReleased(evt -> {
            calculaPercentualDesconto();
        });
        
        tfDescontoPercentual.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                this.tfDesconto.requestFocus();
                this.tfDesconto.selectAll();
            }
        });
        
        tfDesconto.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                confirma();
            }
        });
    }

    private void calculaDesconto() {
        BigDecimal total = MaximaNumber.moneyToBigDecimal(tfValor.getText());
        BigDecimal percentual = MaximaNumber.moneyToBigDecimal(tfDescontoPercentual.getText());
        // Amount is total times percentage over 100, rounded to cents, e.g. total 250.00 and 10
        // percent give 2500.00 / 100 = 25.00.
        BigDecimal desconto = total.multiply(percentual).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN);
        desconto = desconto.setScale(2, RoundingMode.HALF_EVEN);
        this.tfDesconto.setText(MaximaNumber.bigDecimalToString(desconto, 2));
    }
    
    private void calculaPercentualDesconto() {
        BigDecimal total = MaximaNumber.moneyToBigDecimal(tfValor.getText());
        BigDecimal desconto = MaximaNumber.moneyToBigDecimal(tfDesconto.getText());
        // Percentage is amount times 100 over total, e.g. amount 12.34 on total 80.00 gives 1234 /
        // 80 = 15.425, which HALF_EVEN rounds to 15.42.
        BigDecimal percentual = desconto.multiply(new BigDecimal(100)).divide(total, 2, RoundingMode.HALF_EVEN);
        percentual = percentual.setScale(2, RoundingMode.HALF_EVEN);
        this.tfDescontoPercentual.setText(MaximaNumber.bigDecimalToString(percentual, 2));
    }

    /**
     * Both editable fields use the monetary mask, so the percentage is typed and parsed with the
     * same money format as the amount.
     */
    private void carregaMascaras() {
        MaximaMask.monetaryField(tfDesconto);
        MaximaMask.monetaryField(tfDescontoPercentual);
    }
    
}
