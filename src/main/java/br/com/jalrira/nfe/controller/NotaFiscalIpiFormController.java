/*
 * Collects the IPI tax fields of an invoice item in a modal window and hands them back as an
 * NFIpiForm. initialize sets the save button's icon and action and fills the tax-situation combo
 * once, when the view loads. inicializa then clears the inputs each time the window is reused.
 * Clicking save parses the four money fields, builds the form from them and the selected
 * situation, and closes the window, after which the caller reads the result through
 * getIcms900Form.
 */
package br.com.jalrira.nfe.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.form.NFIpiForm;
import br.com.jalrira.utils.MaximaNumber;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaIPI;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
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
public class NotaFiscalIpiFormController extends MaximaController implements Initializable {

    @FXML private ComboBox<NFNotaInfoSituacaoTributariaIPI> cbbCstIpi;
    @FXML private TextField tfBaseCalculoIpi;
    @FXML private TextField tfAliquotaIpi;
    @FXML private TextField tfValorIpi;
    @FXML private TextField tfValorIpiDev;

    @FXML private Button btnSalva;

    @Lazy
    @Autowired
    private StageManager stageManager;

    /**
     * Stays null until the first save and is not cleared by inicializa, so getIcms900Form returns
     * the last saved form even if the window was later closed without saving.
     */
    private NFIpiForm ipiForm;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.carregaIcones();
        this.registraAcoes();
        this.carregaCombos();
    }

    @Override
    public void inicializa() {
        // This select only finds its item because carregaCombos, run from initialize, put
        // OUTRAS_SAIDAS in the combo's list.
        this.cbbCstIpi.getSelectionModel().select(NFNotaInfoSituacaoTributariaIPI.OUTRAS_SAIDAS);
        this.tfBaseCalculoIpi.setText(null);
        this.tfAliquotaIpi.setText(null);
        this.tfValorIpi.setText(null);
        this.tfValorIpiDev.setText(null);
        this.tfBaseCalculoIpi.requestFocus();
    }

    public NFIpiForm getIcms900Form() {
        return this.ipiForm;
    }

    private void salva() {
        final BigDecimal baseCalculo = MaximaNumber.moneyToBigDecimal(this.tfBaseCalculoIpi.getText());
        final BigDecimal aliquota = MaximaNumber.moneyToBigDecimal(this.tfAliquotaIpi.getText());
        final BigDecimal valor = MaximaNumber.moneyToBigDecimal(this.tfValorIpi.getText());
        final BigDecimal valorDev = MaximaNumber.moneyToBigDecimal(this.tfValorIpiDev.getText());
        this.ipiForm = new NFIpiForm(this.cbbCstIpi.getSelectionModel().getSelectedItem(), baseCalculo, aliquota, valor, valorDev);
        // The window is reached through the button's scene, so this needs the button to be
        // attached to a showing stage.
        final Stage stage = (Stage) this.btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaCombos() {
        final List<NFNotaInfoSituacaoTributariaIPI> csosns = new ArrayList<>();
        csosns.add(NFNotaInfoSituacaoTributariaIPI.OUTRAS_SAIDAS);
        this.cbbCstIpi.setItems(FXCollections.observableArrayList(csosns));
    }

    private void carregaIcones() {
        this.btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        this.btnSalva.setOnAction(event -> NotaFiscalIpiFormController.this.salva());
    }

}
