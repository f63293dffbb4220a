/*
 * Receives one combined payment for several receivable instalments and spreads it over them in
 * list order. The caller passes the selected instalments to inicializa, which shows their summed
 * pending value and the first instalment's client and cost centre. Interest and discount typed by
 * the user change the amount due. On save, the amount paid is walked through the instalments: each
 * receives at most its pending value until the remainder runs out, and each share is posted
 * through MovimentacaoEntradaService. Interest and discount are booked only on the first
 * instalment, and the choice of whether to post to the cash movement applies to every instalment.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.Conta;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.service.CondicaoRecebimentoService;
import br.com.jalrira.financeiro.service.ContaReceberParcelaService;
import br.com.jalrira.financeiro.service.ContaService;
import br.com.jalrira.financeiro.service.MovimentacaoEntradaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RecebimentoMultiploFormController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @FXML
    private TextField tfCliente;
    @FXML
    private TextField tfClienteVale;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfCentroCusto;
    @FXML
    private TextField tfDataVencimento;
    @FXML
    private TextField tfValorParcela;
    @FXML
    private TextField tfValorPendente;
    @FXML
    private TextField tfHistorico;
    @FXML
    private TextField tfJuros;
    @FXML
    private TextField tfDesconto;
    @FXML
    private TextField tfValorReceber;
    @FXML
    private TextField tfValorRecebido;
    @FXML
    private TextField tfHistoricoRecebimento;
    @FXML
    private ComboBox<FormaPagamento> cbbFormaRecebimento;
    @FXML
    private ComboBox<Conta> cbbConta;
    @FXML
    private DatePicker tfDataRecebimento;
    @FXML
    private Button btnSalva;

    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private CondicaoRecebimentoService condicaoPagamentoService;
    @Autowired
    private MovimentacaoEntradaService movimentacaoEntradaService;
    @Autowired
    private ContaService contaService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private ContaReceberParcelaService contaReceberParcelaService;

    /**
     * Instalments being paid, set by inicializa. The code finds the first one by reference
     * comparison with get(0), so the order of the list decides which instalment carries interest
     * and discount and which is paid first.
     */
    private List<ContaReceberParcela> parcelas;

    /**
     * Runs when the FXML is loaded, before any instalments are known, so it only prepares
     * controls; inicializa must follow before the form can be saved.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
        carregaMascaras();
    }

    /**
     * Must be called with a non-empty list, because get(0) supplies the client, voucher balance
     * and cost centre shown. Pending values are summed, for example 100.00 + 80.00 = 180.00, and
     * that sum fills both the instalment and pending fields.
     */
    public void inicializa(List<ContaReceberParcela> listaParcelas) {
        this.parcelas = listaParcelas;

        BigDecimal valorReceber = BigDecimal.ZERO;
        for (ContaReceberParcela parc : listaParcelas) {
            valorReceber = valorReceber.add(parc.getValorPendente());
        }

        //DADOS DO RECEBIMENTO
        tfId.setText("DIVERSOS");
        tfCliente.setText(listaParcelas.get(0).getCliente().getNome());
        tfClienteVale.setText(MaximaNumber.formataNumero(listaParcelas.get(0).getCliente().getVale()));
        tfCentroCusto.setText(listaParcelas.get(0).getCentroCusto().getNome().toUpperCase());
        tfDataVencimento.setText("DIVERSOS");
        tfValorParcela.setText(MaximaNumber.bigDecimalToString(valorReceber, 2));
        tfValorPendente.setText(MaximaNumber.bigDecimalToString(valorReceber, 2));
        tfHistorico.setText("DIVERSOS");

        //DADOS DA BAIXA
        tfHistoricoRecebimento.setText("");
        configuracaoService.load();
        tfDataRecebimento.setValue(LocalDate.now());
        // The receipt date is fixed to today and cannot be edited, so every receipt created on
        // save uses today's date.
        tfDataRecebimento.setDisable(true);

        // Fills the amount-due and amount-received fields from the pending total, with interest
        // and discount still empty.
        calculaValorReceber();
    }

    /**
     * A cancel answer ends the save before anything is posted; yes or no becomes the cash-movement
     * flag passed with every instalment.
     */
    private void salva() {
        final Boolean lancarMovimentoCaixa;
        try {
            lancarMovimentoCaixa = MaximaAlert.SIM_NAO_CANCELA(stageManager, "Deseja lançar o recebimento no movimento de caixa?");
        } catch (MaximaValidacaoException ex) {
            return;
        }

        try {
            // The typed amount received is the pool shared out across the instalments, reduced by
            // each posted total.
            BigDecimal valorRestante = MaximaNumber.moneyToBigDecimal(tfValorRecebido.getText());
            // Example with 150.00 received and pending values 100.00 then 80.00: the first gets
            // min(100, 150) = 100, leaving 50, and the second gets min(80, 50) = 50, leaving 0.
            for (ContaReceberParcela parc : parcelas) {
                MovimentacaoEntrada recebimento = createRecebimento(parc, valorRestante);
                // Validation runs for each instalment just before it is posted, so a failure stops
                // the loop at that instalment.
                if (!validaRecebimento(recebimento)) {
                    return;
                }
                // Once the remainder is used up, a later instalment would get a zero total and the
                // loop stops. The first instalment is never skipped this way, even when its total
                // is zero.
                if (parc != parcelas.get(0) && recebimento.getTotal().signum() <= 0) {
                    break;
                }
                valorRestante = valorRestante.subtract(recebimento.getTotal());
                movimentacaoEntradaService.recebeParcela(parc, recebimento, lancarMovimentoCaixa, cbbConta.getSelectionModel().getSelectedItem());
            }
            MaximaAlert.informe(stageManager, "Recebimento efetuado com sucesso.");
            closeForm();
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(RecebimentoMultiploFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Recomputes pending + interest − discount into both amount fields, for example 180.00 + 5.00
     * − 10.00 = 175.00. Because it overwrites the amount received, a partial amount must be typed
     * after interest and discount are set.
     */
    private void calculaValorReceber() {
        BigDecimal valorPendente = MaximaNumber.moneyToBigDecimal(tfValorPendente.getText());
        BigDecimal valorJuros = MaximaNumber.moneyToBigDecimal(tfJuros.getText());
        BigDecimal valorDesconto = MaximaNumber.moneyToBigDecimal(tfDesconto.getText());

        //CALCULA O VALOR A RECEBER (VALOR PENDENTE)
        BigDecimal valorReceber = (valorPendente.add(valorJuros)).subtract(valorDesconto);
        tfValorReceber.setText(MaximaNumber.bigDecimalToString(valorReceber, 2));
        tfValorRecebido.setText(MaximaNumber.bigDecimalToString(valorReceber, 2));
    }

    /**
     * The amount checks use the form fields, not the receipt's own total. Only the first
     * instalment's receipt has interest or discount, so only that call can reach the rule that the
     * amount received must equal the amount due. Every problem found is gathered into one message.
     */
    private boolean validaRecebimento(MovimentacaoEntrada rec) {
        String msgError = "";
        if (rec.getCondicaoPagamento() == null && rec.getFormaPagamento() == null) {
            msgError += "Informe a forma de recebimento.\n";
        }
        if (rec.getDataMovimento() == null) {
            msgError += "Informe a data de recebimento.\n";
        }

        BigDecimal valorRecebido = MaximaNumber.moneyToBigDecimal(tfValorRecebido.getText());
        BigDecimal valorReceber = MaximaNumber.moneyToBigDecimal(tfValorReceber.getText());

        if (valorRecebido == null) {
            msgError += "Informe o valor recebido.\n";
        } else if (rec.getJuros().compareTo(BigDecimal.ZERO) <= 0 && rec.getDesconto().compareTo(BigDecimal.ZERO) <= 0) {
            if (valorReceber.compareTo(BigDecimal.ZERO) > 0 && valorRecebido.compareTo(BigDecimal.ZERO) <= 0) {
                msgError += "O valor recebido deve ser maior que zero.\n";
            }
            if (valorRecebido.compareTo(valorReceber) > 0) {
                msgError += "O valor recebido não pode ser maior que o valor a receber.\n";
            }
        } else if (valorRecebido.compareTo(valorReceber) != 0) {
            msgError += "O valor recebido deve ser igual ao valor a receber (Devido ao preenchimento de juros e/ou desconto).\n";
        }

        if (!msgError.isEmpty()) {
            MaximaAlert.aviso(stageManager, msgError);
            return false;
        }
        return true;
    }

    /**
     * Payment methods come from a fixed utility list and accounts from ContaService; the selected
     * account is passed with every instalment posting.
     */
    private void carregaCombos() {
        //CARREGA A COMBO DE FORMAS DE RECEBIMENTO
        cbbFormaRecebimento.setItems(FXCollections.observableArrayList(FormaPagamentoUtils.listCombo()));
        //CARREGA COMBO CONTA
        cbbConta.setItems(FXCollections.observableArrayList(contaService.combo()));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * Masks only the fields the user edits; the computed value fields are filled by code.
     */
    private void carregaMascaras() {
        //HABILITA A MÁSCARA PARA OS CAMPOS DE VALOR
        MaximaMask.monetaryField(tfJuros);
        MaximaMask.monetaryField(tfDesconto);
        MaximaMask.monetaryField(tfValorRecebido);
    }

    private void registraAcoes() {
        //BOTÃO DE SALVAR 
        btnSalva.setOnAction(event -> salva());
        //CALCULA O VALOR A RECEBER APÓS FORMAR INFORMADOR OS JUROS
        tfJuros.setOnKeyReleased((KeyEvent event) -> {
            calculaValorReceber();
        });
        //CALCULA O VALOR A RECEBER APÓS FORMAR INFORMADOR OS JUROS
        tfJuros.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            calculaValorReceber();
        });
        //CALCULA O VALOR A RECEBER APÓS FORMAR INFORMADOR O DESCONTO
        tfDesconto.setOnKeyReleased((KeyEvent event) -> {
            calculaValorReceber();
        });
        //CALCULA O VALOR A RECEBER APÓS FORMAR INFORMADOR O DESCONTO
        tfDesconto.focusedProperty().addListener((ObservableValue<? extends Boolean> observable, Boolean oldValue, Boolean newValue) -> {
            calculaValorReceber();
        });
    }

    /**
     * FECHA A JANELA ATUAL.
     */
    private void closeForm() {
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    /**
     * The total is capped by valorRestante, or left uncapped when the remainder is null. The gross
     * value adds back discount and removes interest. Example: pending 100.00, interest 10.00,
     * discount 5.00, remainder 200.00 gives total 105.00 and value 100.00.
     */
    private MovimentacaoEntrada createRecebimento(ContaReceberParcela contaReceberParcela, BigDecimal valorRestante) {
        //JUROS E DESCONTO INFORMADOS VALEM PARA O RECEBIMENTO TODO: LANÇADOS NA PRIMEIRA PARCELA
        boolean primeira = contaReceberParcela == parcelas.get(0);
        MovimentacaoEntrada rec = new MovimentacaoEntrada();

        rec.setCliente(contaReceberParcela.getContaReceber().getCliente());
        rec.setFormaPagamento(cbbFormaRecebimento.getSelectionModel().getSelectedItem());
        rec.setContaReceberParcela(contaReceberParcela);
        rec.setDataEmissao(LocalDateTime.now());
        rec.setDataMovimento(tfDataRecebimento.getValue());
        rec.setDesconto(primeira ? MaximaNumber.moneyToBigDecimal(tfDesconto.getText()) : BigDecimal.ZERO);
        rec.setEstornada(Boolean.FALSE);
        // When the receipt already holds a payment condition, that condition's method replaces the
        // combo selection.
        if (rec.getCondicaoPagamento() != null) {
            rec.setFormaPagamento(rec.getCondicaoPagamento().getFormaPagamento());
        }
        rec.setHistorico(MaximaUtils.getText(tfHistoricoRecebimento.getText()));
        rec.setJuros(primeira ? MaximaNumber.moneyToBigDecimal(tfJuros.getText()) : BigDecimal.ZERO);
        BigDecimal total = contaReceberParcela.getValorPendente().add(rec.getJuros()).subtract(rec.getDesconto());
        // min caps the total at what is left of the amount received, which makes the last paid
        // instalment a partial payment.
        rec.setTotal(valorRestante == null ? total : total.min(valorRestante));
        rec.setValor(rec.getTotal().add(rec.getDesconto()).subtract(rec.getJuros()));
        // The net value is always the same as the total here.
        rec.setValorLiquido(rec.getTotal());
        return rec;
    }
}
