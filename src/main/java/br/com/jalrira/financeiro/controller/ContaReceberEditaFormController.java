/*
 * Edits one existing receivable instalment in a JavaFX form whose controller Spring manages.
 * initialize sets the icon, the save action, the cost-centre and payment-method combos and the
 * money mask on the value field. inicializa must run next: it reloads the instalment by id into
 * the shared field and fills the controls. When the user saves, salva checks the controls, writes
 * them back into that reloaded entity and passes it to the service's salvaEdicao. On success the
 * window closes; on a validation error from the service it stays open.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.service.CentroCustoService;
import br.com.jalrira.financeiro.service.ContaReceberParcelaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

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

/**
 * FXML Controller class
 */
@Controller
public class ContaReceberEditaFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfClienteDescricao;
    @FXML
    private TextField tfValor;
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
    private Button btnSalva;
    @Autowired
    private ContaReceberParcelaService contaReceberParcelaService;
    @Autowired
    private CentroCustoService centroCustoService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    @Lazy
    private StageManager stageManager;

    /**
     * Entity reloaded from the service in inicializa. salva changes and saves this copy, not the
     * instance the caller passed in.
     */
    private ContaReceberParcela contaReceberParcela;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
        carregaMascaras();
    }

    public void inicializa(ContaReceberParcela cpp) {
        // The fresh copy is the one saved later. The controls below are filled from the caller's
        // object, so what is shown and what is saved come from different instances of the same id.
        contaReceberParcela = contaReceberParcelaService.load(cpp.getId());
        tfClienteDescricao.setText(cpp.getCliente().getNome());
        tfDataLancamento.setValue(cpp.getContaReceber().getDataDocumento());
        cbbCentroCusto.getSelectionModel().select(cpp.getCentroCusto());
        // The instalment's own note number wins when it is non-null and non-empty; otherwise the
        // parent account's number is shown. For example, "" or null shows the parent's number.
        tfNumeroNota.setText(cpp.getNumeroNota() != null && !cpp.getNumeroNota().isEmpty() ? cpp.getNumeroNota() : cpp.getContaReceber().getNumeroNota());
        cbbFormaPagamento.getSelectionModel().select(cpp.getFormaPagamento());
        tfDataVencimento.setValue(cpp.getDataVencimento());
        tfValor.setText(MaximaNumber.bigDecimalToString(cpp.getValor(), 2));
        tfHistorico.setText(cpp.getHistorico());

        // If a product sale is linked to the parent account, the value field is disabled so the
        // amount can't be changed here. salva still reads the field, so it re-saves the value that
        // was shown.
        VendaProduto venda = vendaProdutoService.getByContaReceber(cpp.getContaReceber());
        if (venda != null) {
            tfValor.setDisable(true);
        }
    }

    private void salva() {
        if (!valida()) {
            return;
        }
        contaReceberParcela.setFormaPagamento(cbbFormaPagamento.getSelectionModel().getSelectedItem());
        contaReceberParcela.setDataVencimento(tfDataVencimento.getValue());
        // The operation timestamp is refreshed on every successful pass through validation, even
        // if nothing else changed.
        contaReceberParcela.setDataOperacao(LocalDateTime.now());
        // The one entered amount goes into valor, valorPendente and valorLiquido. An edit
        // therefore resets pending and net to the full value: entering 150 sets all three to 150.
        contaReceberParcela.setValor(MaximaNumber.moneyToBigDecimal(tfValor.getText()));
        contaReceberParcela.setValorPendente(MaximaNumber.moneyToBigDecimal(tfValor.getText()));
        contaReceberParcela.setValorLiquido(MaximaNumber.moneyToBigDecimal(tfValor.getText()));
        contaReceberParcela.setHistorico(MaximaUtils.getText(tfHistorico.getText()));
        contaReceberParcela.setCentroCusto(cbbCentroCusto.getSelectionModel().getSelectedItem());
        contaReceberParcela.setNumeroNota(MaximaUtils.getText(tfNumeroNota.getText()));
        // A MaximaValidacaoException from the service is shown as a warning and the window stays
        // open. Nothing is reverted, so the loaded entity keeps the edited values.
        try {
            contaReceberParcelaService.salvaEdicao(contaReceberParcela);
            MaximaAlert.informe(stageManager, "Parcela alterada com sucesso.");
            close();
        } catch (MaximaValidacaoException ex) {
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private void close() {
        // The window is found through the save button's scene, so this only works while the form
        // is shown.
        Stage form = (Stage) btnSalva.getScene().getWindow();
        form.close();
    }

    private void carregaMascaras() {
        MaximaMask.monetaryField(tfValor);
    }

    private void carregaCombos() {
        cbbCentroCusto.setItems(FXCollections.observableArrayList(centroCustoService.combo()));
        cbbFormaPagamento.setItems(FXCollections.observableArrayList(FormaPagamentoUtils.listCombo()));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void registraAcoes() {
        btnSalva.setOnAction(event -> salva());
    }

    /**
     * Collects every problem into one message, one line each, so the user sees all of them in a
     * single alert. The amount fails when it parses as null, zero or negative.
     */
    private boolean valida() {
        String msgError = "";
        if (tfDataVencimento.getValue() == null) {
            msgError += "Informe a data de vencimento para a parcela.\n";
        }
        if (cbbCentroCusto.getSelectionModel().getSelectedItem() == null) {
            msgError += "Selecione o centro de custo.\n";
        }
        BigDecimal valorParcela = MaximaNumber.moneyToBigDecimal(tfValor.getText());
        if (valorParcela == null || valorParcela.compareTo(BigDecimal.ZERO) <= 0) {
            msgError += "Valor da parcela deve ser maior que zero.\n";
        }
        if (cbbFormaPagamento.getSelectionModel().getSelectedItem() == null) {
            msgError += "Selecione a forma de pagamento.\n";
        }

        if (!msgError.isEmpty()) {
            MaximaAlert.aviso(stageManager, msgError);
            return false;
        }
        return true;
    }

}
