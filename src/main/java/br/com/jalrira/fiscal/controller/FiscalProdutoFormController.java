/*
 * Edits the tax settings of one FiscalProduto: name, NCM, in-state and out-of-state CFOP, origin,
 * Simples Nacional CSOSN, PIS and COFINS situations, and four rates. initialize, called once the
 * FXML fields are injected, fills the combos, sets the button icon and wires the save button.
 * inicializa then either leaves the form empty for a new product or reloads the product by id and
 * copies its values into the controls. Saving copies the controls back into the held product,
 * validates it with Bean Validation, stores it through FiscalProdutoService and closes the window
 * on success. getFiscalProduto lets the caller read the held product afterwards.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.modelo.FiscalProduto;
import br.com.jalrira.fiscal.service.FiscalProdutoService;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class FiscalProdutoFormController extends MaximaController implements Initializable {

    @Autowired
    private FiscalProdutoService fiscalProdutoService;
    /**
     * Product being edited: null means a new record until save creates one, and after a successful
     * save it is the instance returned by the service.
     */
    private FiscalProduto fiscalProduto;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfCodigoNcm;
    @FXML
    private TextField tfCfopDentroEstado;
    @FXML
    private TextField tfCfopForaEstado;
    @FXML
    private TextField tfAliquotaCreditoIcms;
    @FXML
    private TextField tfAliquotaIVA;
    @FXML
    private TextField tfAliquotaPis;
    @FXML
    private TextField tfAliquotaCofins;
    @FXML
    private ComboBox<NFOrigem> cbOrigem;
    @FXML
    private ComboBox<NFNotaSituacaoOperacionalSimplesNacional> cbCSOSN;
    @FXML
    private ComboBox<NFNotaInfoSituacaoTributariaPIS> cbPis;
    @FXML
    private ComboBox<NFNotaInfoSituacaoTributariaCOFINS> cbCofins;
    @FXML
    private Button btnSalva;
    @FXML
    private AnchorPane frame;
    @Autowired
    @Lazy
    private StageManager stageManager;
    private Municipio municipio;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        this.carregaIcones();
        this.loadCombos();
        this.setMascaras();
        this.registraAcoes();
    }

    public FiscalProduto getFiscalProduto() {
        return this.fiscalProduto;
    }

    /**
     * A null argument resets the form to create a new product. Otherwise the held product becomes
     * the copy fetched by id, while the controls are filled from the argument itself; save later
     * overwrites the fetched copy with the control values. The argument's id must be non-null
     * because it is turned into text for tfId.
     */
    public void inicializa(FiscalProduto fiscalProduto) {
        this.fiscalProduto = null;
        if (fiscalProduto != null) {
            this.fiscalProduto = fiscalProdutoService.getById(fiscalProduto.getId());
            this.loadFiscalProduto(fiscalProduto);
        }
    }

    private void loadFiscalProduto(FiscalProduto fiscalProduto) {
        if (fiscalProduto != null) {
            this.tfId.setText(fiscalProduto.getId().toString());
            this.tfNome.setText(fiscalProduto.getNome());
            this.tfCodigoNcm.setText(fiscalProduto.getNcm());
            this.tfCfopDentroEstado.setText(fiscalProduto.getCfop());
            this.tfCfopForaEstado.setText(fiscalProduto.getCfopInterEstad());
            this.cbOrigem.getSelectionModel().select(fiscalProduto.getOrigem());
            this.cbCSOSN.getSelectionModel().select(fiscalProduto.getIcmsSN());
            this.cbPis.getSelectionModel().select(fiscalProduto.getPis());
            this.cbCofins.getSelectionModel().select(fiscalProduto.getCofins());
            // Each rate is shown with two decimal places.
            this.tfAliquotaCreditoIcms.setText(MaximaNumber.bigDecimalToString(fiscalProduto.getAliquotaCreditoICMS(), 2));
            this.tfAliquotaIVA.setText(MaximaNumber.bigDecimalToString(fiscalProduto.getAliquotaIVA(), 2));
            this.tfAliquotaPis.setText(MaximaNumber.bigDecimalToString(fiscalProduto.getAliquotaPis(), 2));
            this.tfAliquotaCofins.setText(MaximaNumber.bigDecimalToString(fiscalProduto.getAliquotaCofins(), 2));
        }
    }

    /**
     * The controls are copied into the model first so that both checks see the current input. A
     * failed check or a MaximaException returns without closing, so the window stays open for the
     * user to correct the data; the exception is logged and its message shown.
     */
    private void save() {
        this.loadFiscalProduto();
        if (!validaForm()) {
            return;
        }
        if (!validaModelo()) {
            return;
        }
        try {
            this.fiscalProduto = fiscalProdutoService.save(fiscalProduto);
            MaximaAlert.informe(stageManager, "Dados do fiscalProduto salvos com sucesso.");
            this.close();
        } catch (MaximaException ex) {
            Logger.getLogger(FiscalProdutoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * The id is not read from tfId; it stays whatever the held product already carries, so a new
     * product starts without one. Text goes through MaximaUtils.getText and rates through
     * MaximaNumber.moneyToBigDecimal.
     */
    private void loadFiscalProduto() {
        if (this.fiscalProduto == null) {
            this.fiscalProduto = new FiscalProduto();
        }
        this.fiscalProduto.setNome(MaximaUtils.getText(this.tfNome.getText()));
        this.fiscalProduto.setNcm(MaximaUtils.getText(this.tfCodigoNcm.getText()));
        this.fiscalProduto.setCfop(MaximaUtils.getText(this.tfCfopDentroEstado.getText()));
        this.fiscalProduto.setCfopInterEstad(MaximaUtils.getText(this.tfCfopForaEstado.getText()));
        // A combo with nothing selected yields null here.
        this.fiscalProduto.setOrigem(this.cbOrigem.getSelectionModel().getSelectedItem());
        this.fiscalProduto.setIcmsSN(this.cbCSOSN.getSelectionModel().getSelectedItem());
        this.fiscalProduto.setPis(this.cbPis.getSelectionModel().getSelectedItem());
        this.fiscalProduto.setCofins(this.cbCofins.getSelectionModel().getSelectedItem());
        this.fiscalProduto.setAliquotaCreditoICMS(MaximaNumber.moneyToBigDecimal(this.tfAliquotaCreditoIcms.getText()));
        this.fiscalProduto.setAliquotaIVA(MaximaNumber.moneyToBigDecimal(this.tfAliquotaIVA.getText()));
        this.fiscalProduto.setAliquotaPis(MaximaNumber.moneyToBigDecimal(this.tfAliquotaPis.getText()));
        this.fiscalProduto.setAliquotaCofins(MaximaNumber.moneyToBigDecimal(this.tfAliquotaCofins.getText()));
    }

    private void close() {
        // The button's scene leads to the window that holds this form, so this closes the form
        // itself.
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaIcones() {
        this.btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void loadCombos() {
        // Each combo offers every constant of its NF-e enum, in declaration order.
        this.cbOrigem.setItems(FXCollections.observableArrayList(NFOrigem.values()));
        this.cbCSOSN.setItems(FXCollections.observableArrayList(NFNotaSituacaoOperacionalSimplesNacional.values()));
        this.cbPis.setItems(FXCollections.observableArrayList(NFNotaInfoSituacaoTributariaPIS.values()));
        this.cbCofins.setItems(FXCollections.observableArrayList(NFNotaInfoSituacaoTributariaCOFINS.values()));
    }

    private void setMascaras() {
    }

    private void registraAcoes() {
        this.btnSalva.setOnAction(e -> save());
    }

    private boolean validaForm() {
        boolean valido = true;
        return valido;
    }

    /**
     * Builds a new validator factory on each call and checks the held product, so the no-argument
     * loadFiscalProduto must have run first. Each violation adds its message plus a newline to one
     * text. For example, two violations "A" and "B" give "A\nB\n", in the Set's iteration order.
     * An empty result means no violations.
     */
    private Boolean validaModelo() {
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();

        Set<ConstraintViolation<FiscalProduto>> violations = validator.validate(fiscalProduto);

        String mensagemError = "";
        // The empty starting text is the identity for reduce, so no violations leaves it empty.
        mensagemError = violations.stream()
                .map(i -> i.getMessage() + "\n")
                .reduce(mensagemError, String::concat);

        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return false;
        }

        return true;
    }
}
