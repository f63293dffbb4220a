/*
 * JavaFX form for creating or editing one CondicaoRecebimento, run as a Spring-managed controller.
 * After FXML injection, initialize resets the edited entity, sets the save icon, wires the save
 * button, fills both combos with every enum constant and masks the fee field. A caller may then
 * pass an existing record to inicializa, which copies it into the controls; otherwise the form
 * starts blank and a new entity is built on save. salva copies the controls back, parses the
 * numeric fields, runs Bean Validation and a payment-type check, then saves through the service
 * and closes the window.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimentoTipo;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.net.URL;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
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
public class CondicaoRecebimentoFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfId;
    @FXML
    private Button btnSalva;
    @FXML
    private ComboBox<CondicaoRecebimentoTipo> cbbCondicaoRecebimento;
    @FXML
    private ComboBox<FormaPagamento> cbbFormaPagamento;
    @FXML
    private TextField tfQuantidadeParcelas;
    @FXML
    private TextField tfPrazoPrimeiraParcela;
    @FXML
    private TextField tfIntervaloParcelas;
    @FXML
    private TextField tfTaxaRecebimento;
    @FXML
    private TextField tfOrdem;
    @FXML
    private CheckBox ccbFixarDiaParcela;
    @FXML
    private CheckBox ccbLancarRecebimento;
    @FXML
    private CheckBox ccbExigirCliente;
    @FXML
    private CheckBox ccbPermiteTroco;
    @FXML
    private CheckBox ccbValorCaixa;
    @FXML
    private CheckBox ccbVendasExternas;
    @FXML
    private CheckBox ccbAtivo;
    @FXML
    private CheckBox ccbExibirPdv;
    @FXML
    private CheckBox ccbEmitirCupom;

    @Autowired
    @Lazy
    private StageManager stageManager;

    @Autowired
    private CondicaoRecebimentoService condicaoRecebimentoService;
    /**
     * Entity being edited, shared by inicializa and salva; null means a new record, created lazily
     * when saving.
     */
    private CondicaoRecebimento condicaoRecebimento;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Starts every load as a new record until inicializa supplies an existing one.
        condicaoRecebimento = null;
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
    }

    /**
     * Writes the controls into the entity and stops at the first failing step with an alert.
     * Fields already set stay on the object, so an edited record can keep partial changes in
     * memory after an early return.
     */
    private void salva() {
        if (condicaoRecebimento == null) {
            condicaoRecebimento = new CondicaoRecebimento();
        }

        condicaoRecebimento.setAtivo(ccbAtivo.isSelected());
        condicaoRecebimento.setNome(tfNome.getText().trim().toUpperCase());

        // With nothing chosen, the selection model returns null, and the entity gets null here.
        condicaoRecebimento.setTipo(cbbCondicaoRecebimento.getSelectionModel().getSelectedItem());
        condicaoRecebimento.setFormaPagamento(cbbFormaPagamento.getSelectionModel().getSelectedItem());

        // The three fields are free text, as no mask is applied to them. For example, "3" parses
        // to 3, but "", " 3" or "3,5" throws NumberFormatException, which aborts the save.
        try {
            condicaoRecebimento.setParcelas(Integer.parseInt(tfQuantidadeParcelas.getText()));
            condicaoRecebimento.setDiasParaEntrada(Integer.parseInt(tfPrazoPrimeiraParcela.getText()));
            condicaoRecebimento.setIntervaloEntreParcelas(Integer.parseInt(tfIntervaloParcelas.getText()));

        } catch (NumberFormatException numberFormatException) {
            MaximaAlert.alerta("Informe os valores corretos (números) para os campos:"
                    + "\n- Quantidade de Parcelas."
                    + "\n- Prazo Primeira Pracela"
                    + "\n- Intervalo entre parcelas");
            return;
        }

        condicaoRecebimento.setFixarDia(ccbFixarDiaParcela.isSelected());
        condicaoRecebimento.setRecebido(ccbLancarRecebimento.isSelected());
        condicaoRecebimento.setExigirCliente(ccbExigirCliente.isSelected());
        // The fee field has a monetary mask, so its text is converted by the money parser rather
        // than parsed as an integer.
        condicaoRecebimento.setTaxaRecebimento(MaximaNumber.moneyToBigDecimal(tfTaxaRecebimento.getText()));
        condicaoRecebimento.setPermiteTroco(ccbPermiteTroco.isSelected());
        try {
            // Handled separately so the alert names only the Ordem field; an empty field also
            // lands here.
            condicaoRecebimento.setOrdem(Integer.valueOf(tfOrdem.getText()));
        } catch (NumberFormatException numberFormatException) {
            MaximaAlert.alerta("Informe o valor correto (número) para o campo:"
                    + "\n- Ordem");
            return;
        }
        condicaoRecebimento.setAdicionarValorCaixa(ccbValorCaixa.isSelected());
        condicaoRecebimento.setPermiteVendasExternas(ccbVendasExternas.isSelected());
        condicaoRecebimento.setExibirAtalhoPdv(ccbExibirPdv.isSelected());
        condicaoRecebimento.setEmitirCupomFiscal(ccbEmitirCupom.isSelected());

        // A validator factory is built on every save and applies the entity's Bean Validation
        // constraints.
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<CondicaoRecebimento>> violations = validator.validate(condicaoRecebimento);
        String mensagemError = "";

        // Joins each violation message followed by a newline. Two violations "A" and "B" give
        // "A\nB\n", in set iteration order; no violations leave the empty string.
        mensagemError = violations.stream()
                .map((obj) -> obj.getMessage() + "\n")
                .reduce(mensagemError, String::concat);

        if (!mensagemError.isEmpty()) {
            MaximaAlert.alerta(mensagemError);
            return;
        }

        // A VALECOMPRA condition is rejected unless the launch-receipt box is ticked. This is
        // checked after Bean Validation, so constraint messages show first.
        if (condicaoRecebimento.getFormaPagamento().equals(FormaPagamento.VALECOMPRA) && !condicaoRecebimento.getRecebido()) {
            MaximaAlert.aviso(stageManager, "O campo lançar recebimento deve estar marcado para essa forma de recebimento.");
            return;
        }

        try {
            condicaoRecebimentoService.save(condicaoRecebimento);
            MaximaAlert.informe(stageManager, "Condição de pagamento salvo com sucesso.");
            // The window is found through any control on the form, here the name field, and closed
            // only after a successful save.
            Stage stage = (Stage) tfNome.getScene().getWindow();
            stage.close();

        } catch (MaximaException ex) {
            Logger.getLogger(CondicaoRecebimentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível salvar a condição de recebimento.");
        }
    }

    /**
     * Loads an existing record into the form; null leaves the controls blank. A non-null record
     * needs a non-null id and ordem, since both are turned into text with toString.
     */
    public void inicializa(CondicaoRecebimento condicao) {
        condicaoRecebimento = condicao;
        if (condicaoRecebimento != null) {
            tfId.setText(condicaoRecebimento.getId().toString());
            ccbAtivo.setSelected(condicaoRecebimento.getAtivo());
            tfNome.setText(condicaoRecebimento.getNome());
            // Selecting by value works because loadCombos has already filled each combo with every
            // enum constant.
            cbbCondicaoRecebimento.getSelectionModel().select(condicaoRecebimento.getTipo());
            cbbFormaPagamento.getSelectionModel().select(condicaoRecebimento.getFormaPagamento());
            tfQuantidadeParcelas.setText(String.valueOf(condicaoRecebimento.getParcelas()));
            tfPrazoPrimeiraParcela.setText(String.valueOf(condicaoRecebimento.getDiasParaEntrada()));
            tfIntervaloParcelas.setText(String.valueOf(condicaoRecebimento.getIntervaloEntreParcelas()));
            ccbFixarDiaParcela.setSelected(condicaoRecebimento.getFixarDia());
            ccbLancarRecebimento.setSelected(condicaoRecebimento.getRecebido());
            ccbExigirCliente.setSelected(condicaoRecebimento.getExigirCliente());
            ccbPermiteTroco.setSelected(condicaoRecebimento.getPermiteTroco());
            // The stored fee is formatted back into text for the masked field.
            tfTaxaRecebimento.setText(MaximaNumber.formataNumero(condicaoRecebimento.getTaxaRecebimento()));
            tfOrdem.setText(condicaoRecebimento.getOrdem().toString());
            ccbValorCaixa.setSelected(condicaoRecebimento.getAdicionarValorCaixa());
            ccbVendasExternas.setSelected(condicaoRecebimento.getPermiteVendasExternas());
            ccbExibirPdv.setSelected(condicaoRecebimento.getExibirAtalhoPdv());
            ccbEmitirCupom.setSelected(condicaoRecebimento.getEmitirCupomFiscal());

            // Selects the whole name and focuses it, so typing replaces the current name at once.
            tfNome.selectAll();
            tfNome.requestFocus();
        }
    }

    /**
     * Each combo lists every constant of its enum, in declaration order.
     */
    private void loadCombos() {
        cbbCondicaoRecebimento.setItems(FXCollections.observableArrayList(CondicaoRecebimentoTipo.values()));
        cbbFormaPagamento.setItems(FXCollections.observableArrayList(FormaPagamento.values()));
    }

    /**
     * Only the fee field gets a mask; the integer fields rely on the parse checks in salva.
     */
    private void loadMascaras() {
        MaximaMask.monetaryField(tfTaxaRecebimento);
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        // Clicking the save button runs salva on the JavaFX thread, so the alerts and the window
        // close happen there too.
        btnSalva.setOnAction((ActionEvent event) -> {
            salva();
        });
    }
}
