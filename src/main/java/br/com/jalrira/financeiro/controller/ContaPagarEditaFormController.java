/*
 * Lets the user edit one existing accounts-payable instalment in its own window. initialize fills
 * the cost-centre and payment-method combos, masks the value field and wires the save button; the
 * caller must then call inicializa with the instalment to load. Saving validates the fields and
 * copies them onto the instalment loaded from the service. It then persists it through salvaEdicao
 * and closes the window on success, while a service validation error keeps the window open with a
 * warning.
 */
package br.com.jalrira.financeiro.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.service.CentroCustoService;
import br.com.jalrira.financeiro.service.ContaPagarParcelaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDateTime;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.event.ActionEvent;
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
public class ContaPagarEditaFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfFornecedorDescricao;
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

    // Services
    @Autowired
    private ContaPagarParcelaService contaPagarParcelaService;
    @Autowired
    private CentroCustoService centroCustoService;
    @Autowired
    @Lazy
    private StageManager stageManager;

    // properties
    private ContaPagarParcela contaPagarParcela;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        // Must run before inicializa, which selects the instalment's current cost centre and
        // payment method among these items.
        carregaCombos();
        carregaMascaras();
    }

    public void inicializa(ContaPagarParcela cpp) {
        // The instance that will be saved is fetched from the service by id, while the display
        // fields below read the passed object cpp.
        contaPagarParcela = contaPagarParcelaService.load(cpp.getId());
        tfFornecedorDescricao.setText(cpp.getFornecedor().getNome());
        tfDataLancamento.setValue(cpp.getContaPagar().getDataDocumento());
        cbbCentroCusto.getSelectionModel().select(cpp.getCentroCusto());
        // Shows the instalment's own note number, falling back to the parent account's number when
        // the instalment's is null or empty.
        tfNumeroNota.setText(cpp.getNumeroNota() != null && !cpp.getNumeroNota().isEmpty()
                ? cpp.getNumeroNota()
                : cpp.getContaPagar().getNumeroNota());
        cbbFormaPagamento.getSelectionModel().select(cpp.getFormaPagamento());
        tfDataVencimento.setValue(cpp.getDataVencimento());
        // Formatted with two decimal places for the masked monetary field.
        tfValor.setText(MaximaNumber.bigDecimalToString(cpp.getValor(), 2));
        tfHistorico.setText(cpp.getHistorico());
    }

    private void salva() {
        if (!valida()) {
            return;
        }

        // concentrar dados na referencia: contaPagarParcela
        contaPagarParcela.setFormaPagamento(cbbFormaPagamento.getSelectionModel().getSelectedItem());
        contaPagarParcela.setDataVencimento(tfDataVencimento.getValue());
        // The operation timestamp is taken at save time, not from the form.
        contaPagarParcela.setDataOperacao(LocalDateTime.now());
        // The same typed amount becomes value, pending value and net value, so after an edit all
        // three equal the new amount.
        contaPagarParcela.setValor(MaximaNumber.moneyToBigDecimal(tfValor.getText()));
        contaPagarParcela.setValorPendente(MaximaNumber.moneyToBigDecimal(tfValor.getText()));
        contaPagarParcela.setValorLiquido(MaximaNumber.moneyToBigDecimal(tfValor.getText()));
        contaPagarParcela.setHistorico(MaximaUtils.getText(tfHistorico.getText()));
        contaPagarParcela.setCentroCusto(cbbCentroCusto.getSelectionModel().getSelectedItem());
        contaPagarParcela.setNumeroNota(MaximaUtils.getText(tfNumeroNota.getText()));

        try {
            contaPagarParcelaService.salvaEdicao(contaPagarParcela);
            MaximaAlert.informe(stageManager, "Parcela alterada com sucesso.");
            close();
        } catch (MaximaValidacaoException ex) {
            // Service-side validation failures are shown as a warning and the window stays open so
            // the user can correct the data.
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }

    }

    private void close() {
        // pegar a referencia do form e fechar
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
        // Salvar
        btnSalva.setOnAction((ActionEvent event) -> salva());
    }

    private boolean valida() {

        // Messages are accumulated so that every failing rule is reported together in one warning
        // instead of one at a time.
        String msgError = "";

        if (tfDataVencimento.getValue() == null) {
            msgError += "Informe a data de vencimento para a parcela.\n";
        }
        if (cbbCentroCusto.getSelectionModel().getSelectedItem() == null) {
            msgError += "Selecione o centro de custo.\n";
        }
        BigDecimal valorParcela = MaximaNumber.moneyToBigDecimal(tfValor.getText());
        // An amount that yields null, zero or a negative number is rejected; for example a zero
        // amount fails because compareTo returns 0.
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
