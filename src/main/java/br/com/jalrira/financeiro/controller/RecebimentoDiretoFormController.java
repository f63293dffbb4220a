/*
 * Records a direct receipt from a customer in a JavaFX form: it builds a receivable, a single
 * already-settled installment and an entry movement from the fields, hands all three to the
 * movement service, then optionally prints a receipt. After FXML loading, initialize wires icons,
 * handlers, combos and masks, and inicializa is then called to set both dates. The user picks a
 * customer with the code field or the search dialog, and value, discount and interest keystrokes
 * keep the total field current. The cliente field is shared state: the lookup methods set it, and
 * valida and the builders read it.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.ImpressoraModelo;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaImpressao;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.Conta;
import br.com.jalrira.financeiro.modelo.ContaReceber;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.printer.RecebimentoPrinter;
import br.com.jalrira.financeiro.service.CentroCustoService;
import br.com.jalrira.financeiro.service.ContaService;
import br.com.jalrira.financeiro.service.MovimentacaoEntradaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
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
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RecebimentoDiretoFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfClienteCodigo;

    @FXML
    private TextField tfClienteDescricao;

    @FXML
    private TextField tfDesconto;

    @FXML
    private TextField tfJuros;

    @FXML
    private TextField tfValor;

    @FXML
    private TextField tfValorTotal;

    @FXML
    private TextField tfHistorico;

    @FXML
    private TextField tfNumeroNota;

    @FXML
    private DatePicker tfDataLancamento;

    @FXML
    private DatePicker tfDataVencimento;

    @FXML
    private ComboBox<CentroCusto> cbbCentroCusto;
    
    @FXML
    private ComboBox<FormaPagamento> cbbFormaPagamento;
    
    @FXML
    private ComboBox<Conta> cbbContaMovimento;

    @FXML
    private Button btnSalva;

    @FXML
    private Button btnCliente;

    /**
     * Customer chosen by the lookup methods; null means none is selected, and valida then refuses
     * to save.
     */
    private Cliente cliente;
    
    @Autowired
    private ClienteService clienteService;

    @Autowired
    private MovimentacaoEntradaService movimentacaoEntradaService;

    @Autowired
    private CentroCustoService centroCustoService;

    @Autowired
    private ContaService contaService;

    @Autowired
    private ConfiguracaoService configuracaoService;
    
    @Autowired
    private VendaProdutoService vendaProdutoService;

    /**
     * Lazy injection gives a proxy that resolves the StageManager bean on first use instead of at
     * controller creation.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Runs when the FXML is loaded, so all @FXML fields are already injected here; inicializa
        // comes later with the configuration-dependent setup.
        carregaIcones();
        registraAcoes();
        carregaCombos();
        carregaMascaras();
    }

    /**
     * Both pickers default to today, and focus starts on the customer code so the user can type
     * and press Enter.
     */
    public void inicializa(ContaReceberParcela cpp) {
        tfDataLancamento.setValue(LocalDate.now());
        tfClienteCodigo.requestFocus();

        Configuracao conf = configuracaoService.load();
        tfDataLancamento.setValue(LocalDate.now());
        tfDataVencimento.setValue(LocalDate.now());

        // When the configuration fixes the receipt date, both pickers are locked, so every receipt
        // made through this form is dated today.
        if (conf.getFixarDataRecebimento()) {
            tfDataLancamento.setDisable(true);
            tfDataVencimento.setDisable(true);
        }
    }

    private void salva() {

        // An invalid form only gets its fields marked by valida; nothing is built or persisted.
        if (!valida()) {
            return;
        }

        Boolean lancarMovimentoCaixa;
        // A MaximaValidacaoException from this prompt ends the save before anything is built;
        // otherwise the yes or no answer tells the service whether to also post the receipt to the
        // cash movement.
        try {
            lancarMovimentoCaixa = MaximaAlert.SIM_NAO_CANCELA(stageManager, "Deseja lançar o recebimento no movimento de caixa?");
        } catch (MaximaValidacaoException ex) {
            return;
        }

        MovimentacaoEntrada recebimento;
        try {
            // Build order matters: the installment copies cost center, customer and note number
            // from the receivable, and the movement references the installment.
            ContaReceber contaReceber = createContaReceber();
            ContaReceberParcela parcela = createParcela(contaReceber);

            // The account combo is not checked by valida, so the selected item passed here may be
            // null.
            recebimento = movimentacaoEntradaService.recebimentoDireto(contaReceber,
                    parcela, createRecebimento(parcela), lancarMovimentoCaixa, cbbContaMovimento.getSelectionModel().getSelectedItem());
            MaximaAlert.informe(stageManager, "Recebimento efetuado com sucesso.");

            // The window closes only after the service succeeds; on a service exception the form
            // stays open with the warning and the print prompt is never reached.
            Stage stage = (Stage) btnSalva.getScene().getWindow();
            stage.close();
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(PagamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
            return;
        }
        
        // Printing uses the movement returned by the service, not the one built in
        // createRecebimento.
        if (MaximaAlert.SIM_NAO(stageManager, "Deseja imprimir o comprovante?")) {

            Configuracao conf = configuracaoService.load();

            // A4 printers go through the service; any other model gets a plain-text receipt built
            // from the movement plus the sold products linked to its receivable, sent to
            // MaximaImpressao.
            if(conf.getImpressoraModelo().equals(ImpressoraModelo.A4) ){
                try {
                    movimentacaoEntradaService.imprimeComprovante(recebimento);
                } catch (MaximaValidacaoException maximaValidacaoException) {
                    MaximaAlert.aviso(stageManager, maximaValidacaoException.getMessage());
                }
            } else {
                String comprovante = RecebimentoPrinter.comprovante(conf, recebimento, vendaProdutoService.getByContaReceber(recebimento.getContaReceberParcela().getContaReceber()));
                try {
                    new MaximaImpressao(conf).printText(comprovante);
                } catch (MaximaValidacaoException e) {}
            }
            
        }
    }

    /**
     * Masks value, discount, interest and total as money, the format that
     * MaximaNumber.moneyToBigDecimal reads back in calculaTotal, valida and the builders.
     */
    private void carregaMascaras() {
        MaximaMask.monetaryField(tfValor);
        MaximaMask.monetaryField(tfDesconto);
        MaximaMask.monetaryField(tfJuros);
        MaximaMask.monetaryField(tfValorTotal);
    }

    /**
     * An empty code does nothing. A numeric code that matches a customer fills the form directly,
     * for example "12" with customer 12 present. A non-numeric code such as "ana", or a number
     * with no match, falls through to the search dialog, which receives the typed text.
     */
    private void pesquisaCliente() {
        String clienteCodigo = tfClienteCodigo.getText().trim();
        if (clienteCodigo.isEmpty()) {
            return;
        }
        
        try {
            Long clienteCodigoNumero = Long.valueOf(clienteCodigo);
            Cliente clientePesquisa = clienteService.getById(clienteCodigoNumero);
            if (clientePesquisa != null) {
                cliente = clientePesquisa;
                loadDadosCliente();
                return;
            }
        } catch (NumberFormatException e) {}

        pesquisaClienteForm(); 
    }

    /**
     * The dialog's result replaces cliente even when it is null, so cancelling clears a previously
     * chosen customer.
     */
    private void pesquisaClienteForm() {
        cliente = new ClientePesquisaForm().getCliente(stageManager, btnCliente.getScene(), tfClienteCodigo.getText());
        loadDadosCliente();
    }

    /**
     * A found customer shows its id and upper-cased name and moves focus to the entry date; a null
     * customer clears both fields and returns focus to the code.
     */
    private void loadDadosCliente() {
        if (cliente != null) {
            tfClienteCodigo.setText(cliente.getId().toString());
            tfClienteDescricao.setText(cliente.getNome().toUpperCase());

            tfDataLancamento.requestFocus();
        } else {
            tfClienteCodigo.setText("");
            tfClienteDescricao.setText("");
            tfClienteCodigo.requestFocus();
        }
    }

    /**
     * Combo contents are read once, at initialize.
     */
    private void carregaCombos() {
        cbbCentroCusto.setItems(FXCollections.observableArrayList(centroCustoService.combo()));
        cbbContaMovimento.setItems(FXCollections.observableArrayList(contaService.combo()));
        cbbFormaPagamento.setItems(FXCollections.observableArrayList(FormaPagamentoUtils.listCombo()));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnCliente.setGraphic(new MaximaIcone().getPesquisa());
    }

    /**
     * Total is value minus discount plus interest. A blank discount or interest counts as zero,
     * while a blank value leaves the total unchanged. Example: 100,00 - 10,00 + 2,50 gives 92,50,
     * written with two decimals.
     */
    private void calculaTotal() {

        BigDecimal valorParcela = MaximaNumber.moneyToBigDecimal(tfValor.getText());
        BigDecimal desconto = MaximaNumber.moneyToBigDecimal(tfDesconto.getText());
        BigDecimal juros = MaximaNumber.moneyToBigDecimal(tfJuros.getText());

        if (valorParcela == null) {
            return;
        }

        if (desconto == null) {
            desconto = BigDecimal.ZERO;
        }

        if (juros == null) {
            juros = BigDecimal.ZERO;
        }

        BigDecimal total = valorParcela.subtract(desconto).add(juros);

        tfValorTotal.setText(MaximaNumber.bigDecimalToString(total, 2));
    }

    /**
     * Key-released rather than key-pressed, so the field text already includes the typed character
     * when the total is recomputed.
     */
    private void registraAcoes() {

        // Botões
        btnSalva.setOnAction(event -> salva());
        // The search button always opens the dialog, skipping the direct lookup by code.
        btnCliente.setOnAction(event -> pesquisaClienteForm());
        
        // Campos
        tfClienteCodigo.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaCliente();
            }
        });
        
        // Campos em tela
        tfValor.setOnKeyReleased(event -> calculaTotal());
        tfDesconto.setOnKeyReleased(event -> calculaTotal());
        tfJuros.setOnKeyReleased(event -> calculaTotal());
    }

    /**
     * Every check runs without stopping early, so all invalid fields get the "error" style class
     * in one pass, and valid ones lose it from earlier attempts.
     */
    private boolean valida() {
        String msgError = "";
        Boolean valido = true;

        if (cliente == null) {
            tfClienteCodigo.getStyleClass().add("error");
            tfClienteDescricao.getStyleClass().add("error");
            valido = false;
        } else {
            tfClienteCodigo.getStyleClass().remove("error");
            tfClienteDescricao.getStyleClass().remove("error");
        }

        if (tfDataLancamento.getValue() == null) {
            tfDataLancamento.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataLancamento.getStyleClass().remove("error");
        }

        if (cbbCentroCusto.getSelectionModel().getSelectedItem() == null) {
            cbbCentroCusto.getStyleClass().add("error");
            valido = false;
        } else {
            cbbCentroCusto.getStyleClass().remove("error");
        }

        if (tfDataVencimento.getValue() == null) {
            tfDataVencimento.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataVencimento.getStyleClass().remove("error");
        }
        
        // Both value and total must be strictly positive. Example: value 10,00 with discount 15,00
        // gives a total of -5,00, which is rejected.
        BigDecimal valorParcela = MaximaNumber.moneyToBigDecimal(tfValor.getText());
        if (valorParcela != null && (valorParcela.compareTo(BigDecimal.ZERO) > 0)) {
            tfValor.getStyleClass().remove("error");
        } else {
            tfValor.getStyleClass().add("error");
            valido = false;
        }

        BigDecimal valorTotal = MaximaNumber.moneyToBigDecimal(tfValorTotal.getText());
        if (valorTotal != null && (valorTotal.compareTo(BigDecimal.ZERO) > 0)) {
            tfValorTotal.getStyleClass().remove("error");
        } else {
            tfValorTotal.getStyleClass().add("error");
            valido = false;
        }

        return valido;
    }

    /**
     * The document date is the entry date; a blank note number is passed through
     * MaximaUtils.getText before being stored.
     */
    private ContaReceber createContaReceber() {
        ContaReceber contaReceber = new ContaReceber();

        contaReceber.setCentroCusto(cbbCentroCusto.getSelectionModel().getSelectedItem());
        contaReceber.setCliente(cliente);
        contaReceber.setNumeroNota(MaximaUtils.getText(tfNumeroNota.getText()));
        contaReceber.setDataDocumento(tfDataLancamento.getValue());

        return contaReceber;
    }

    /**
     * Builds one installment, "1/1", already settled: quitado is true, nothing is pending, and
     * both payment and due dates take the due-date picker. Valor and valorLiquido hold the entered
     * value before discount and interest.
     */
    private ContaReceberParcela createParcela(ContaReceber contaReceber) {
        ContaReceberParcela parcela = new ContaReceberParcela();

        parcela.setCentroCusto(contaReceber.getCentroCusto());
        parcela.setDataEmissao(LocalDateTime.now());
        parcela.setDataOperacao(LocalDateTime.now());
        parcela.setDataPagamento(tfDataVencimento.getValue());
        parcela.setDataVencimento(tfDataVencimento.getValue());
        parcela.setExcluido(false);
        parcela.setFormaPagamento(cbbFormaPagamento.getSelectionModel().getSelectedItem());
        parcela.setCliente(contaReceber.getCliente());
        parcela.setHistorico(MaximaUtils.getText(tfHistorico.getText()));
        parcela.setNumeroNota(contaReceber.getNumeroNota());
        parcela.setNumeroParcela("1/1");
        parcela.setRecebimentoEstornado(false);
        parcela.setQuitado(true);
        parcela.setValor(MaximaNumber.moneyToBigDecimal(tfValor.getText()));
        parcela.setValorPendente(BigDecimal.ZERO);
        parcela.setValorLiquido(MaximaNumber.moneyToBigDecimal(tfValor.getText()));

        return parcela;
    }

    private MovimentacaoEntrada createRecebimento(ContaReceberParcela contaReceberParcela) {
        MovimentacaoEntrada pagto = new MovimentacaoEntrada();

        pagto.setDireto(true);
        pagto.setCliente(cliente);
        pagto.setContaReceberParcela(contaReceberParcela);
        pagto.setDataOperacao(LocalDateTime.now());
        pagto.setDataMovimento(tfDataVencimento.getValue());
        // A blank discount or interest is stored as zero, so the arithmetic below never meets
        // null.
        pagto.setDesconto(MaximaNumber.moneyToBigDecimal(tfDesconto.getText()) == null ? BigDecimal.ZERO : MaximaNumber.moneyToBigDecimal(tfDesconto.getText()));
        pagto.setEstornada(Boolean.FALSE);
        pagto.setFormaPagamento(cbbFormaPagamento.getSelectionModel().getSelectedItem());
        pagto.setHistorico(MaximaUtils.getText(tfHistorico.getText()));
        pagto.setJuros(MaximaNumber.moneyToBigDecimal(tfJuros.getText()) == null ? BigDecimal.ZERO : MaximaNumber.moneyToBigDecimal(tfJuros.getText()));
        pagto.setTotal(MaximaNumber.moneyToBigDecimal(tfValorTotal.getText()));

        // The value is rebuilt from the total field rather than read from tfValor: 92,50 + 10,00 -
        // 2,50 gives 100,00. It matches tfValor only while the total still reflects the last
        // calculaTotal.
        pagto.setValor(pagto.getTotal().add(pagto.getDesconto()).subtract(pagto.getJuros()));
        pagto.setValorLiquido(pagto.getValor());

        return pagto;
    }
}
