/*
 * Dialog controller for entering ICMS base, rate and amount under the OUTROS Simples Nacional
 * situation. On confirm the three values are parsed and the amount is checked against base times
 * rate over 100. Only when they match is an NFIcms900Form built and the window closed. The caller
 * reads the result through getIcms900Form, and inicializa resets the fields before each use.
 */
package br.com.jalrira.nfe.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.form.NFIcms900Form;
import br.com.jalrira.utils.MaximaNumber;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class NotaFiscalIcmsFormController extends MaximaController implements Initializable {

    @FXML private ComboBox<NFNotaSituacaoOperacionalSimplesNacional> cbbCsosn;
    @FXML private TextField tfBaseCalculoIcms;
    @FXML private TextField tfAliquotaIcms;
    @FXML private TextField tfValorIcms;
    @FXML private Button btnSalva;
    
    @Lazy @Autowired private StageManager stageManager;
    
    private NFIcms900Form icms900Form;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.carregaIcones();
        this.registraAcoes();
        this.carregaCombos();
    }
    
    @Override
    public void inicializa() {
        // The combo only offers OUTROS, so that value is reselected every time the dialog opens.
        cbbCsosn.getSelectionModel().select(NFNotaSituacaoOperacionalSimplesNacional.OUTROS);
        tfBaseCalculoIcms.setText(null);
        tfAliquotaIcms.setText(null);
        tfValorIcms.setText(null);
        
        tfBaseCalculoIcms.requestFocus();
    }

    public NFIcms900Form getIcms900Form() {
        return icms900Form;
    }
    
    private void salva() {
        BigDecimal baseCalculo = MaximaNumber.moneyToBigDecimal(tfBaseCalculoIcms.getText());
        BigDecimal aliquota = MaximaNumber.moneyToBigDecimal(tfAliquotaIcms.getText());
        BigDecimal valor = MaximaNumber.moneyToBigDecimal(tfValorIcms.getText());
        
        // A null from any of the three parses blocks saving with a warning, and the dialog stays
        // open.
        if(baseCalculo == null || aliquota == null || valor == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Informe todos os valores.");
            return;
        }
        
        // The expected amount is base times rate divided by 100, rounded to 2 places half-even.
        // For example, base 123.45 and rate 7 give 864.15 / 100 = 8.6415, which rounds to 8.64.
        BigDecimal aliquotaCalculo = baseCalculo.multiply(aliquota).divide(
            new BigDecimal(100), 2, RoundingMode.HALF_EVEN);
        // compareTo ignores scale, so 8.64 and 8.640 are accepted alike. Any other amount, even
        // one cent off, is rejected.
        if(valor.compareTo(aliquotaCalculo) != 0) {
            MaximaAlert.aviso(stageManager, "AVISO: Valor do ICMS incorreto.");
            return;
        }
        
        // This line is only reached when the amount matches, so the stored form always satisfies
        // the check above.
        icms900Form = new NFIcms900Form(baseCalculo, aliquota, valor);
        
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }
    
    private void carregaCombos() {
        // OUTROS is the only situation offered.
        List<NFNotaSituacaoOperacionalSimplesNacional> csosns = new ArrayList<>();
        csosns.add(NFNotaSituacaoOperacionalSimplesNacional.OUTROS);
        cbbCsosn.setItems(FXCollections.observableArrayList(csosns));
    }
    
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }
    
    private void registraAcoes() {
        btnSalva.setOnAction((ActionEvent event) -> {
            salva();
        });
    }
}
