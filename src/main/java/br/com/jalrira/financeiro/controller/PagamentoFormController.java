/*
 * JavaFX form that records a payment against one accounts-payable installment. After FXML
 * injection, initialize sets up the icon, the event handlers, the combo lists and the money masks.
 * The caller must then call inicializa, which loads the installment into the shared
 * contaPagarParcela field, fills the read-only fields and computes the amount due. Edits to
 * interest or discount recompute the amount due. Saving builds a MovimentacaoSaida from the
 * inputs, validates it, asks whether to post it to the cash movement, and passes it to
 * MovimentacaoSaidaService.pagaParcela. The form closes on success.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.Conta;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoSaida;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;
import br.com.jalrira.financeiro.service.ContaPagarParcelaService;
import br.com.jalrira.financeiro.service.ContaService;
import br.com.jalrira.financeiro.service.MovimentacaoSaidaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class PagamentoFormController extends MaximaController implements Initializable {
    
    /**
     * Injected lazily; it is used only as the owner window for MaximaAlert dialogs.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @FXML private TextField tfFornecedor;
    @FXML private TextField tfId;
    @FXML private TextField tfCentroCusto;
    @FXML private TextField tfDataVencimento;
    @FXML private TextField tfValorParcela;
    @FXML private TextField tfValorPendente;
    @FXML private TextField tfHistorico;
    
    @FXML private TextField tfJuros;
    @FXML private TextField tfDesconto;
    @FXML private TextField tfValorPagar;
    @FXML private TextField tfValorPago;
    @FXML private ComboBox<FormaPagamento> cbbFormaPagamento;
    @FXML private ComboBox<Conta> cbbConta;
    @FXML private DatePicker tfDataPagamento;
    @FXML private TextField tfHistoricoPagamento;
    
    @FXML private Button btnSalva;
    
    @Autowired private ContaPagarParcelaService contaPagarParcelaService;
    @Autowired private CondicaoRecebimentoService condicaoPagamentoService;
    @Autowired private MovimentacaoSaidaService movimentacaoSaidaService;
    @Autowired private ContaService contaService;
    
    /**
     * Set only by inicializa. calculaValorPagar and createPagamento dereference it, so inicializa
     * must run before any interest or discount event and before saving.
     */
    private ContaPagarParcela contaPagarParcela;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
        carregaMascaras();
    }
    
    /**
     * Reloads the installment by id through the service, so the form shows the stored state rather
     * than the instance the caller passed in.
     */
    public void inicializa(ContaPagarParcela crp) {
        this.contaPagarParcela = contaPagarParcelaService.load(crp.getId());
        
        if (this.contaPagarParcela != null) {
            tfId.setText(contaPagarParcela.getId().toString());
            tfFornecedor.setText(contaPagarParcela.getFornecedor().getNome());
            tfCentroCusto.setText(contaPagarParcela.getCentroCusto().getNome().toUpperCase());
            // The due date is shown as day/month/year text, for example 05/03/2024.
            tfDataVencimento.setText(contaPagarParcela.getDataVencimento().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
            tfValorParcela.setText(MaximaNumber.bigDecimalToString(contaPagarParcela.getValor(), 2));
            tfValorPendente.setText(MaximaNumber.bigDecimalToString(contaPagarParcela.getValorPendente(), 2));
            tfHistorico.setText(contaPagarParcela.getHistorico());
            // The payment history starts as a copy of the installment history, and the user can
            // edit it before saving.
            tfHistoricoPagamento.setText(contaPagarParcela.getHistorico());
        }
        
        calculaValorPagar();
    }
    
    /**
     * Steps in order: build the payment from the fields, validate it, ask about the cash movement,
     * then persist. Returning early at any step leaves the installment untouched.
     */
    private void salva() {
        
        MovimentacaoSaida recebimento = createPagamento();
        
        if (!validaPagamento(recebimento)) 
            return;
        
        Boolean lancarMovimentoCaixa = null;
        
        try {
            // If the three-way prompt throws MaximaValidacaoException, the save stops with no
            // message. Otherwise the answer decides whether the service also posts a cash
            // movement.
            lancarMovimentoCaixa = MaximaAlert.SIM_NAO_CANCELA(stageManager, "Deseja lançar o pagamento no movimento de caixa?");        
        } catch(MaximaValidacaoException ex) {
            return;
        }
        
        try {
            
            // validaPagamento does not look at cbbConta, so whatever is selected in it, including
            // no selection, is passed to the service as it stands.
            movimentacaoSaidaService.pagaParcela(contaPagarParcela, recebimento, lancarMovimentoCaixa, cbbConta.getSelectionModel().getSelectedItem());
            MaximaAlert.informe(stageManager, "Pagamento efetuado com sucesso.");
            // The form closes only after the service returns. On a MaximaValidacaoException the
            // form stays open and shows the service's message.
            closeForm();
            
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(PagamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }
    
    /**
     * The amount due is pending + interest − discount. For example, pending 100.00, interest 5.00
     * and discount 2.00 give 103.00. The result is written back to tfValorPagar as text with two
     * decimals.
     */
    private void calculaValorPagar() {
        
        BigDecimal valorPendente = contaPagarParcela.getValorPendente();
        BigDecimal valorJuros    = MaximaNumber.moneyToBigDecimal(tfJuros.getText());
        BigDecimal valorDesconto = MaximaNumber.moneyToBigDecimal(tfDesconto.getText());
        
        BigDecimal valorPagar    = valorPendente.add(valorJuros).subtract(valorDesconto);
        tfValorPagar.setText(MaximaNumber.bigDecimalToString(valorPagar, 2));
    }
    
    /**
     * Each check adds or removes the "error" style class, so a field fixed since the last attempt
     * loses its highlight. Text messages accumulate in msgError and are shown together in one
     * warning. The method returns false if any check failed.
     */
    private boolean validaPagamento(MovimentacaoSaida pag) {
        
        String msgError = "";
        Boolean valido  = true;
        
        if (pag.getFormaPagamento() == null) {
            cbbFormaPagamento.getStyleClass().add("error");
            valido = false;
        }
        else
            cbbFormaPagamento.getStyleClass().remove("error");
        
        if (pag.getDataMovimento() == null) {
            tfDataPagamento.getStyleClass().add("error");
            valido = false;
        }
        else
            tfDataPagamento.getStyleClass().remove("error");
        
        // Both amounts are parsed again from the text fields, not taken from pag. tfValorPagar
        // holds the value last written by calculaValorPagar.
        BigDecimal valorRecebido = MaximaNumber.moneyToBigDecimal(tfValorPago.getText());
        BigDecimal valorPagar    = MaximaNumber.moneyToBigDecimal(tfValorPagar.getText());
        
        if (valorRecebido == null) {
            tfValorPago.getStyleClass().add("error");
            valido = false;
        }
        else {
            tfValorPago.getStyleClass().remove("error");
            
            // Se houver juros ou desconto, então o valor tem que ser igual ao calculado!
            if (pag.getJuros().compareTo(BigDecimal.ZERO) > 0 || pag.getDesconto().compareTo(BigDecimal.ZERO) > 0) {
                // With interest or discount filled in, only an exact match is accepted. For
                // example, pending 100 plus interest 5 gives 105 due, so a payment of 100 is
                // rejected.
                if (pag.getTotal().compareTo(valorPagar) != 0) {
                    msgError += "O valor pago deve ser igual ao valor a pagar (Devido ao preenchimento de juros e/ou desconto).\n";
                }
            } 
            else {
                
                // With no interest or discount, a positive amount due requires a positive payment.
                if (valorPagar.compareTo(BigDecimal.ZERO) > 0) {
                    if (valorRecebido.compareTo(BigDecimal.ZERO) <= 0) { 
                        tfValorPago.getStyleClass().add("error");
                        valido = false;
                    }
                    else
                        tfValorPago.getStyleClass().remove("error");    
                }
                
                // Overpayment is reported as a message, not only as a highlighted field.
                if (valorRecebido.compareTo(valorPagar) > 0) {
                    msgError += "O valor pago não pode ser maior que o valor a pagar.\n";
                }
                
                // The partial-payment confirmation appears only when every check so far has
                // passed. For example, 40 paid against 100 due asks first, and answering no
                // cancels the save.
                if (valido && valorRecebido.compareTo(valorPagar) < 0)
                    if (!MaximaAlert.SIM_NAO(stageManager, "Deseja efetuar pagamento PARCIAL da parcela?"))
                        valido = false;
            }
        }
        
        if (!msgError.isEmpty()) {
            MaximaAlert.aviso(stageManager, msgError);
            valido = false;
        }
        
        return valido;
    }
    
    private void carregaCombos() {
        // Payment methods come from a static helper, while the accounts are loaded from
        // ContaService.
        cbbFormaPagamento.setItems(FXCollections.observableArrayList(FormaPagamentoUtils.listCombo()));
        cbbConta.setItems(FXCollections.observableArrayList(contaService.combo()));
    }
    
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }
    
    private void carregaMascaras() {
        // Only the three user-edited amount fields get the money mask; the other amount fields are
        // filled by code.
        MaximaMask.monetaryField(tfJuros);
        MaximaMask.monetaryField(tfDesconto);
        MaximaMask.monetaryField(tfValorPago);
    }
    
    private void registraAcoes() {
        // Key release and focus changes on interest and discount both recompute the amount due, so
        // typing and leaving the field each refresh tfValorPagar.
        btnSalva.setOnAction((event) -> {
            salva();
        });
        
        tfJuros.setOnKeyReleased((event) -> {
            calculaValorPagar();
        });
        
        tfJuros.focusedProperty().addListener((observable, oldValue, newValue) -> {
            calculaValorPagar();
        });
        
        tfDesconto.setOnKeyReleased((event) -> {
            calculaValorPagar();
        });
        
        tfDesconto.focusedProperty().addListener((observable, oldValue, newValue) -> {
            calculaValorPagar();
        });
    }
    
    private void closeForm() {
        // The window is reached through the button's scene, so this works only while the form is
        // shown.
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private MovimentacaoSaida createPagamento() {
        MovimentacaoSaida rec = new MovimentacaoSaida();
        
        // The supplier is taken from the parent ContaPagar, while inicializa shows the one
        // returned by the installment's own getFornecedor.
        rec.setFornecedor(contaPagarParcela.getContaPagar().getFornecedor());
        rec.setContaPagarParcela(contaPagarParcela);
        // The operation timestamp is the current moment, while the movement date comes from the
        // picker. A missing date stays null here and is flagged by validaPagamento.
        rec.setDataOperacao(LocalDateTime.now());
        rec.setDataMovimento(tfDataPagamento.getValue());
        rec.setDesconto(MaximaNumber.moneyToBigDecimal(tfDesconto.getText()));
        rec.setEstornada(Boolean.FALSE);
        rec.setFormaPagamento(cbbFormaPagamento.getSelectionModel().getSelectedItem());
        rec.setHistorico(MaximaUtils.getText(tfHistoricoPagamento.getText()));
        rec.setJuros(MaximaNumber.moneyToBigDecimal(tfJuros.getText()));
        rec.setTotal(MaximaNumber.moneyToBigDecimal(tfValorPago.getText()));
        // The value settled against the installment is paid + discount − interest. For example,
        // 103 paid with discount 2 and interest 5 gives 100.
        rec.setValor(rec.getTotal().add(rec.getDesconto()).subtract(rec.getJuros()));
       
        return rec;
    }
    
}
