/*
 * Asks for freight, other-expense and discount amounts in a modal window and keeps them as
 * BigDecimal values for the caller. initialize sets the save button's icon and action when the
 * view loads, and inicializa resets the three values to zero before each use. Save parses the text
 * fields, stores the results and closes the window. The getters never return null, so the caller
 * can read them after the window closes even if nothing was saved.
 */
package br.com.jalrira.nfe.controller;

import br.com.jalrira.config.StageManager;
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
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class NotaFiscalValorFormController extends MaximaController implements Initializable {

    @FXML private TextField tfValorFrete;
    @FXML private TextField tfValorOutrasDespesas;
    @FXML private TextField tfValorDesconto;

    @FXML private Button btnSalva;

    @Lazy
    @Autowired
    private StageManager stageManager;

    /**
     * Reset to zero by inicializa and replaced only by salva. The text fields are not cleared, so
     * text from an earlier opening stays on screen.
     */
    private BigDecimal valorFrete;
    private BigDecimal valorOutrasDespesas;
    private BigDecimal valorDesconto;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.carregaIcones();
        this.registraAcoes();
        this.carregaCombos();
    }

    @Override
    public void inicializa() {
        this.valorFrete = BigDecimal.ZERO;
        this.valorOutrasDespesas = BigDecimal.ZERO;
        this.valorDesconto = BigDecimal.ZERO;
    }

    public BigDecimal getValorFrete() {
        // A null value reads as zero, whether inicializa has not yet run or a save's parse yielded
        // null.
        if (this.valorFrete == null) {
            return BigDecimal.ZERO;
        } else {
            return this.valorFrete;
        }
    }

    public BigDecimal getValorOutrasDespesas() {
        if (this.valorOutrasDespesas == null) {
            return BigDecimal.ZERO;
        } else {
            return this.valorOutrasDespesas;
        }
    }

    public BigDecimal getValorDesconto() {
        if (this.valorDesconto == null) {
            return BigDecimal.ZERO;
        } else {
            return this.valorDesconto;
        }
    }

    private void salva() {
        this.valorFrete = MaximaNumber.moneyToBigDecimal(this.tfValorFrete.getText());
        this.valorOutrasDespesas = MaximaNumber.moneyToBigDecimal(this.tfValorOutrasDespesas.getText());
        this.valorDesconto = MaximaNumber.moneyToBigDecimal(this.tfValorDesconto.getText());
        final Stage stage = (Stage) this.btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaCombos() {
    }

    private void carregaIcones() {
        this.btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        this.btnSalva.setOnAction(event -> NotaFiscalValorFormController.this.salva());
    }

}
