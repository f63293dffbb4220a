/*
 * JavaFX form that records a one-off payment to a supplier. It builds a payable, a single fully
 * paid installment and an outgoing movement from the fields, then hands all three to the
 * outgoing-movement service in one call. initialize must run first: it sets both dates to today
 * and wires the icons, handlers, combo contents and money masks. The supplier is chosen either by
 * typing a code and pressing Enter or through the search button, and it is held in a field that
 * validation and the builders read. Typing in value, discount or interest refreshes the total;
 * saving validates, asks whether to post to the cash movement, then builds and submits.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.Conta;
import br.com.jalrira.financeiro.modelo.ContaPagar;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoSaida;
import br.com.jalrira.financeiro.service.CentroCustoService;
import br.com.jalrira.financeiro.service.ContaService;
import br.com.jalrira.financeiro.service.MovimentacaoSaidaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.geral.controller.FornecedorPesquisaController;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Optional;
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
public class PagamentoDiretoFormController extends MaximaController implements Initializable {

    @FXML private TextField tfFornecedorCodigo, tfFornecedorDescricao, tfDesconto, tfJuros, tfValor, tfValorTotal, tfHistorico, tfNumeroNota;
    @FXML private DatePicker tfDataLancamento, tfDataVencimento;
    @FXML private ComboBox<CentroCusto> cbbCentroCusto;
    @FXML private ComboBox<FormaPagamento> cbbFormaPagamento;
    @FXML private ComboBox<Conta> cbbContaMovimento;
    @FXML private Button btnSalva, btnFornecedor;

    /**
     * Supplier chosen by either lookup path. It stays null until a lookup succeeds, and valida
     * rejects the save while it is null.
     */
    private Fornecedor fornecedor;
    
    @Autowired private FornecedorService fornecedorService;
    @Autowired private MovimentacaoSaidaService movimentacaoSaidaService;
    @Autowired private CentroCustoService centroCustoService;
    @Autowired private ContaService contaService;
    /**
     * Passed as the owner to every alert and to the search dialog.
     */
    @Autowired @Lazy private StageManager stageManager;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        tfDataLancamento.setValue(LocalDate.now());
        tfDataVencimento.setValue(LocalDate.now());
        
        carregaIcones();
        registraAcoes();
        carregaCombos();
        carregaMascaras();
    }    

    /**
     * Only resets the launch date to today and focuses the supplier code; the due date and the
     * other fields keep their current values.
     */
    public void inicializa(ContaPagarParcela cpp) {
        tfDataLancamento.setValue(LocalDate.now());
        tfFornecedorCodigo.requestFocus();
    }
    
    private void salva() {
        if (!valida()) return;
        Boolean lancarMovimentoCaixa;
        try{
            // If this question throws MaximaValidacaoException, the save stops before any object
            // is built, so nothing is submitted.
            lancarMovimentoCaixa = MaximaAlert.SIM_NAO_CANCELA(stageManager, "Deseja lançar o pagamento no movimento de caixa?");
        }catch(MaximaValidacaoException ex){
            return;
        }
        
        try {
            // Order matters: the installment copies the cost centre, supplier and note number from
            // the payable, and the payment links to the installment.
            ContaPagar contaPagar = this.createContaPagar();
            ContaPagarParcela parcela = this.createParcela(contaPagar);
            
            // The movement account comes straight from the combo, and valida does not check it, so
            // it may be null here.
            movimentacaoSaidaService.pagamentoDireto(contaPagar, parcela, this.createPagamento(parcela), lancarMovimentoCaixa, cbbContaMovimento.getSelectionModel().getSelectedItem());
            
            MaximaAlert.informe(stageManager, "Pagamento efetuado com sucesso.");
            // The window closes only after the service returns. On MaximaValidacaoException the
            // form stays open with a warning, so the user can correct it and save again.
            Stage stage = (Stage) btnSalva.getScene().getWindow();
            stage.close();
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(PagamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }
    
    private void carregaMascaras(){
        MaximaMask.monetaryField(tfValor);
        MaximaMask.monetaryField(tfDesconto);
        MaximaMask.monetaryField(tfJuros);
        MaximaMask.monetaryField(tfValorTotal);
    }
        
    private void pesquisaFornecedor(){
        // Lookup by numeric id first. Text that is not a number throws NumberFormatException,
        // which is ignored, and a numeric id with no match also falls through. For example, "12"
        // matching a supplier fills the fields at once, while "acme" opens the search dialog with
        // "acme" already filled in.
        String fornecedorCodigo = tfFornecedorCodigo.getText().trim();
        if (fornecedorCodigo.isEmpty()) return;
        //pesquisa pelo código [ID]
        try{
            Long fornecedorCodigoNumero = Long.valueOf(fornecedorCodigo);
            Fornecedor fornecedorPesquisa = fornecedorService.getById(fornecedorCodigoNumero);
            if (fornecedorPesquisa != null){
                fornecedor = fornecedorPesquisa;
                loadDadosFornecedor();
                return;
            }
        }catch(NumberFormatException e){ }
        //abrir formulario de pesquisa
        this.pesquisaFornecedorForm();
    }
    
    private void pesquisaFornecedorForm(){
        try {
            // The dialog stage carries its controller in userData. showAndWait blocks until the
            // dialog closes, and if nothing was selected the current supplier is left unchanged.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/fornecedor/FornecedorPesquisa.fxml", "Pesquisa de fornecedor");
            FornecedorPesquisaController controller = (FornecedorPesquisaController)stage.getUserData();
            controller.setValorPesquisa(tfFornecedorCodigo.getText().trim());
            stage.showAndWait();
            Fornecedor fornecedorPesquisa = controller.getFornecedorSelecionado();
            if (fornecedorPesquisa != null){
                fornecedor = fornecedorPesquisa;
                loadDadosFornecedor();
            }
        } catch (IOException ex) {
            Logger.getLogger(PagamentoDiretoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'FornecedorPesquisa'");
        }
    }
    
    private void loadDadosFornecedor() {
        // On success focus moves on to the launch date. With no supplier, both fields are cleared
        // and focus returns to the code.
        if (fornecedor != null){
            tfFornecedorCodigo.setText(fornecedor.getId().toString());
            tfFornecedorDescricao.setText(fornecedor.getNome().toUpperCase());
            tfDataLancamento.requestFocus();
        }else{
            tfFornecedorCodigo.setText("");
            tfFornecedorDescricao.setText("");
            tfFornecedorCodigo.requestFocus();
        } 
    }
    
    private void carregaCombos() {
        cbbCentroCusto.setItems(FXCollections.observableArrayList(centroCustoService.combo()));
        cbbContaMovimento.setItems(FXCollections.observableArrayList(contaService.combo()));
        cbbFormaPagamento.setItems(FXCollections.observableArrayList(FormaPagamentoUtils.listCombo()));
    }
    
    private void carregaIcones(){
        this.btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        this.btnFornecedor.setGraphic(new MaximaIcone().getPesquisa());
    }
    
    /**
     * Total is value minus discount plus interest. For example, value 100, discount 10 and
     * interest 2.50 give 92.50. A blank discount or interest counts as zero. A blank or unparsable
     * value leaves the total field untouched, so it may still show an earlier result.
     */
    private void calculaTotal(){
        BigDecimal valorParcela = MaximaNumber.moneyToBigDecimal(tfValor.getText());
        BigDecimal desconto = MaximaNumber.moneyToBigDecimal(tfDesconto.getText());
        BigDecimal juros = MaximaNumber.moneyToBigDecimal(tfJuros.getText());
        if (valorParcela == null) { return; }
        if (desconto == null) { desconto = BigDecimal.ZERO; }
        if (juros == null) { juros = BigDecimal.ZERO; }
        
        BigDecimal total = valorParcela.subtract(desconto).add(juros);
        tfValorTotal.setText(MaximaNumber.bigDecimalToString(total, 2));
    }        
    
    private void registraAcoes() {
        btnSalva.setOnAction((event) -> {
            this.salva();
        });
        btnFornecedor.setOnAction((event) -> {
            this.pesquisaFornecedorForm();
        });
        tfFornecedorCodigo.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.pesquisaFornecedor();
            }
        });
        
        
        // Key-released events fire after the typed character is in the field, so the total always
        // reflects the latest text. Pasting or other edits without a key release do not refresh
        // it.
        tfValor.setOnKeyReleased((event)->{ this.calculaTotal(); });
        tfDesconto.setOnKeyReleased((event)->{ this.calculaTotal(); });
        tfJuros.setOnKeyReleased((event)->{ this.calculaTotal(); });
    }         

    /**
     * Checks every rule instead of stopping at the first failure, so all bad controls are marked
     * at once. Each failing control gets the "error" style class and each passing one has it
     * removed. Payment form, movement account, note number and history are not checked, so they
     * may reach the builders empty.
     */
    private boolean valida() {
        String msgError = "";
        Boolean valido = true;
        
        if (fornecedor == null) {
            tfFornecedorCodigo.getStyleClass().add("error");
            tfFornecedorDescricao.getStyleClass().add("error");
            valido = false;
        } else {
            tfFornecedorCodigo.getStyleClass().remove("error");
            tfFornecedorDescricao.getStyleClass().remove("error");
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
        
        BigDecimal valorParcela = MaximaNumber.moneyToBigDecimal(tfValor.getText());
        // Zero or negative amounts are rejected, as well as text that does not parse.
        if ( valorParcela == null || valorParcela.compareTo(BigDecimal.ZERO)<=0 ) {
            tfValor.getStyleClass().add("error");
            valido = false;
        } else {
            tfValor.getStyleClass().remove("error");
        }
        
        BigDecimal valorTotal = MaximaNumber.moneyToBigDecimal(tfValorTotal.getText());
        // Reads the displayed total rather than recomputing it. A discount larger than value plus
        // interest gives a total of zero or less and blocks the save.
        if ( valorTotal == null || valorTotal.compareTo(BigDecimal.ZERO)<=0 ) {
            tfValorTotal.getStyleClass().add("error");
            valido = false;
        } else {
            tfValorTotal.getStyleClass().remove("error");
        }
        
        return valido;
    }

    private ContaPagar createContaPagar() {
        ContaPagar contaPagar = new ContaPagar();
        contaPagar.setCentroCusto(cbbCentroCusto.getSelectionModel().getSelectedItem());
        contaPagar.setFornecedor(fornecedor);
        contaPagar.setNumeroNota(MaximaUtils.getText(tfNumeroNota.getText()));
        // The document date is the launch date, while the installment and the movement use the due
        // date.
        contaPagar.setDataDocumento(tfDataLancamento.getValue());
        return contaPagar;
    }

    /**
     * Always a single installment numbered "1/1", already marked paid with nothing pending. Both
     * its payment date and its due date come from the due date picker.
     */
    private ContaPagarParcela createParcela(ContaPagar contaPagar) {
        ContaPagarParcela parcela = new ContaPagarParcela();
        parcela.setCentroCusto(contaPagar.getCentroCusto());
        parcela.setDataEmissao(LocalDateTime.now());
        parcela.setDataOperacao(LocalDateTime.now());
        parcela.setDataPagamento(tfDataVencimento.getValue());
        parcela.setDataVencimento(tfDataVencimento.getValue());
        parcela.setExcluido(false);
        parcela.setFormaPagamento(cbbFormaPagamento.getSelectionModel().getSelectedItem());
        parcela.setFornecedor(contaPagar.getFornecedor());
        parcela.setHistorico(MaximaUtils.getText(tfHistorico.getText()));
        parcela.setNumeroNota(contaPagar.getNumeroNota());
        parcela.setNumeroParcela("1/1");
        parcela.setPagamentoEstornado(false);
        parcela.setQuitado(true);
        // Gross value and net value are both the base value, before discount and interest.
        parcela.setValor(MaximaNumber.moneyToBigDecimal(tfValor.getText()));
        parcela.setValorPendente(BigDecimal.ZERO);
        parcela.setValorLiquido(MaximaNumber.moneyToBigDecimal(tfValor.getText()));
        return parcela;
    }

    private MovimentacaoSaida createPagamento(ContaPagarParcela contaPagarParcela) {
        MovimentacaoSaida pagto = new MovimentacaoSaida();
        pagto.setDireto(true);
        pagto.setFornecedor(fornecedor);
        pagto.setContaPagarParcela(contaPagarParcela);
        pagto.setDataOperacao(LocalDateTime.now());
        pagto.setDataMovimento(tfDataVencimento.getValue());
        // A blank discount becomes zero, so the arithmetic below never sees null; interest is
        // handled the same way.
        pagto.setDesconto(Optional.ofNullable(MaximaNumber.moneyToBigDecimal(tfDesconto.getText())).orElse(BigDecimal.ZERO));
        pagto.setEstornada(Boolean.FALSE);
        pagto.setFormaPagamento(cbbFormaPagamento.getSelectionModel().getSelectedItem());
        pagto.setHistorico(MaximaUtils.getText(tfHistorico.getText()));
        pagto.setJuros(Optional.ofNullable(MaximaNumber.moneyToBigDecimal(tfJuros.getText())).orElse(BigDecimal.ZERO));
        // The total field is the only source here. valida has already ensured it parses to a
        // positive value.
        pagto.setTotal(MaximaNumber.moneyToBigDecimal(tfValorTotal.getText()));
        // Base value is derived back from the total: total plus discount minus interest. For
        // example, 92.50 + 10 − 2.50 = 100. This matches the value field only if the total was
        // recalculated after the last edit.
        pagto.setValor(pagto.getTotal().add(pagto.getDesconto()).subtract(pagto.getJuros()));
        return pagto;
    }
}
