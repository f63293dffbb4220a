/*
 * Backs the modal form that creates or edits one fiscal entry/exit configuration: CFOP codes,
 * origin, the CSOSN, PIS, COFINS and IPI situation codes, and their rates. initialize fills the
 * combo boxes with the values of the matching NF-e enums and masks the rate fields. The opener
 * then calls inicializa with an existing record or null. On save, the field values are copied into
 * that record or a new one, checked with Bean Validation and passed to the service. The window
 * closes only after a successful save.
 */
package br.com.jalrira.fiscal.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.fiscal.modelo.ConfiguracaoFiscalEntradaSaida;
import br.com.jalrira.fiscal.service.ConfiguracaoFiscalEntradaSaidaService;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaIPI;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ConfiguracaoFiscalEntradaSaidaFormController extends MaximaController implements Initializable {

    /**
     * Record being edited, set by inicializa; it stays null for a new entry until salva creates
     * one. When editing, it is the very object shown in the list window, so salva writes into that
     * object directly.
     */
    private ConfiguracaoFiscalEntradaSaida configuracaoFiscalEntradaSaida;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoFiscalEntradaSaidaService configuracaoFiscalEntradaSaidaService;

    @FXML
    private TextField tfId;

    @FXML
    private CheckBox cbAtivo;

    @FXML
    private CheckBox cbEstoqueNegativo;

    @FXML
    private Button btnSalva;

    @FXML
    private TextField tfCfopEntrada;

    @FXML
    private TextField tfCfopSaida;

    @FXML
    private TextField tfCfopSaidaInterEstadual;

    @FXML
    private TextField tfAliquotaCreditoIcms;

    @FXML
    private TextField tfAliquotaPis;

    @FXML
    private TextField tfAliquotaCofins;

    @FXML
    private TextField tfAliquotaIpi;

    @FXML
    private TextField tfUltimaAlteracao;

    @FXML
    private ComboBox<NFOrigem> cbbOrigem;

    @FXML
    private ComboBox<NFNotaSituacaoOperacionalSimplesNacional> cbbCSOSN;

    @FXML
    private ComboBox<NFNotaInfoSituacaoTributariaPIS> cbbPis;

    @FXML
    private ComboBox<NFNotaInfoSituacaoTributariaCOFINS> cbbCofins;

    @FXML
    private ComboBox<NFNotaInfoSituacaoTributariaIPI> cbbIpi;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Combos are filled here, before the opener calls inicializa, so they already hold every
        // enum value when inicializa selects the stored ones.
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
    }

    /**
     * Closes the window that holds the save button, which is the form stage; the opener's
     * showAndWait then returns.
     */
    private void fechaForm() {
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void salva() {
        // Copies the current field values into the held record first, so validation checks exactly
        // what would be saved.
        configuracaoFiscalEntradaSaida = getConfiguracaoFiscalEntradaSaida();
        // A new validator factory is built on every save.
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        // Violations are collected here but reported only after validaForm passes.
        Set<ConstraintViolation<ConfiguracaoFiscalEntradaSaida>> violations = validator.validate(configuracaoFiscalEntradaSaida);
        if (!validaForm()) {
            return;
        }
        String mensagemError = "";
        // Joins every violation message, each followed by a newline; for two messages A and B this
        // gives "A\nB\n". An empty result means no constraint failed.
        mensagemError = violations.stream().map((violation) -> violation.getMessage() + "\n").reduce(mensagemError, String::concat);
        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return;
        }
        // On MaximaException the error is logged and shown, and the form stays open with its input
        // so the user can correct it and save again.
        try {
            configuracaoFiscalEntradaSaidaService.save(configuracaoFiscalEntradaSaida);
            MaximaAlert.informe(stageManager, "Configuração salva com sucesso.");
            fechaForm();
        } catch (MaximaException ex) {
            Logger.getLogger(ConfiguracaoFiscalEntradaSaidaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Reuses the held record so an edit keeps its id and any properties this form does not touch,
     * such as the last-change time, which is shown but never read back. Each text field and combo
     * overwrites its matching property; a combo with nothing selected sets null.
     */
    private ConfiguracaoFiscalEntradaSaida getConfiguracaoFiscalEntradaSaida() {
        if (configuracaoFiscalEntradaSaida == null) {
            configuracaoFiscalEntradaSaida = new ConfiguracaoFiscalEntradaSaida();
        }

        configuracaoFiscalEntradaSaida.setCfopEntrada(MaximaUtils.removeCaracteres(tfCfopEntrada.getText()));
        configuracaoFiscalEntradaSaida.setCfopSaida(MaximaUtils.removeCaracteres(tfCfopSaida.getText()));
        configuracaoFiscalEntradaSaida.setCfopSaidaInterEstadual(MaximaUtils.removeCaracteres(tfCfopSaidaInterEstadual.getText()));
        configuracaoFiscalEntradaSaida.setAtivo(cbAtivo.isSelected());
        configuracaoFiscalEntradaSaida.setOrigem(cbbOrigem.getSelectionModel().getSelectedItem());
        configuracaoFiscalEntradaSaida.setCsosn(cbbCSOSN.getSelectionModel().getSelectedItem());
        configuracaoFiscalEntradaSaida.setPis(cbbPis.getSelectionModel().getSelectedItem());
        configuracaoFiscalEntradaSaida.setCofins(cbbCofins.getSelectionModel().getSelectedItem());
        configuracaoFiscalEntradaSaida.setIpi(cbbIpi.getSelectionModel().getSelectedItem());
        // Rate fields carry the monetary mask set in setMascaras, and
        // MaximaNumber.moneyToBigDecimal turns that masked text into a number.
        configuracaoFiscalEntradaSaida.setAliquotaCreditoICMS(MaximaNumber.moneyToBigDecimal(tfAliquotaCreditoIcms.getText()));
        configuracaoFiscalEntradaSaida.setAliquotaPis(MaximaNumber.moneyToBigDecimal(tfAliquotaPis.getText()));
        configuracaoFiscalEntradaSaida.setAliquotaCofins(MaximaNumber.moneyToBigDecimal(tfAliquotaCofins.getText()));
        configuracaoFiscalEntradaSaida.setAliquotaIpi(MaximaNumber.moneyToBigDecimal(tfAliquotaIpi.getText()));
        return configuracaoFiscalEntradaSaida;
    }

    /**
     * Called by the opener after the FXML has loaded and before the window is shown. With null,
     * the fields keep their initial state and salva creates a new record. Otherwise every field is
     * filled from the record.
     */
    public void inicializa(ConfiguracaoFiscalEntradaSaida n) {
        this.configuracaoFiscalEntradaSaida = n;

        if (this.configuracaoFiscalEntradaSaida != null) {
            cbAtivo.setSelected(configuracaoFiscalEntradaSaida.getAtivo());

            // The last-change date is display-only; getConfiguracaoFiscalEntradaSaida never reads
            // it back.
            tfUltimaAlteracao.setText(MaximaDate.getDataHora(configuracaoFiscalEntradaSaida.getUltimaAlteracao()));
            tfCfopEntrada.setText(configuracaoFiscalEntradaSaida.getCfopEntrada());
            tfCfopSaida.setText(configuracaoFiscalEntradaSaida.getCfopSaida());
            tfCfopSaidaInterEstadual.setText(configuracaoFiscalEntradaSaida.getCfopSaidaInterEstadual());

            cbbOrigem.getSelectionModel().select(configuracaoFiscalEntradaSaida.getOrigem());
            cbbCSOSN.getSelectionModel().select(configuracaoFiscalEntradaSaida.getCsosn());
            cbbPis.getSelectionModel().select(configuracaoFiscalEntradaSaida.getPis());
            cbbCofins.getSelectionModel().select(configuracaoFiscalEntradaSaida.getCofins());
            cbbIpi.getSelectionModel().select(configuracaoFiscalEntradaSaida.getIpi());
            // Rates are formatted with two decimal places for the masked rate fields.
            tfAliquotaCreditoIcms.setText(MaximaNumber.bigDecimalToString(configuracaoFiscalEntradaSaida.getAliquotaCreditoICMS(), 2));
            tfAliquotaPis.setText(MaximaNumber.bigDecimalToString(configuracaoFiscalEntradaSaida.getAliquotaPis(), 2));
            tfAliquotaCofins.setText(MaximaNumber.bigDecimalToString(configuracaoFiscalEntradaSaida.getAliquotaCofins(), 2));
            tfAliquotaIpi.setText(MaximaNumber.bigDecimalToString(configuracaoFiscalEntradaSaida.getAliquotaIpi(), 2));

        }
    }

    /**
     * Masks only the four rate fields; the CFOP fields are plain text and go through
     * MaximaUtils.removeCaracteres on save.
     */
    private void setMascaras() {
        MaximaMask.monetaryField(tfAliquotaCreditoIcms);
        MaximaMask.monetaryField(tfAliquotaPis);
        MaximaMask.monetaryField(tfAliquotaCofins);
        MaximaMask.monetaryField(tfAliquotaIpi);
    }

    private void loadCombos() {
        // Each combo lists every constant of its enum, in declaration order, so any stored value
        // can be selected in inicializa.
        cbbOrigem.setItems(FXCollections.observableArrayList(NFOrigem.values()));
        cbbCSOSN.setItems(FXCollections.observableArrayList(NFNotaSituacaoOperacionalSimplesNacional.values()));
        cbbPis.setItems(FXCollections.observableArrayList(NFNotaInfoSituacaoTributariaPIS.values()));
        cbbCofins.setItems(FXCollections.observableArrayList(NFNotaInfoSituacaoTributariaCOFINS.values()));
        cbbIpi.setItems(FXCollections.observableArrayList(NFNotaInfoSituacaoTributariaIPI.values()));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        // Saving is the single action registered here; fechaForm is reached only from salva, after
        // a successful save.
        btnSalva.setOnAction(e -> salva());
    }

    /**
     * Returns true without any checks, so whether salva saves depends only on the Bean Validation
     * messages.
     */
    private boolean validaForm() {
        boolean valido = true;
        return valido;
    }

}
