/*
 * JavaFX screen controller that builds a receipts report from a required date range and optional
 * client, cost-center and payment-method filters. Spring injects the services and the FXML loader
 * injects the controls; initialize then wires icons, button and key actions and combo contents,
 * and clears the selected client. Clicking the generate button validates the dates, opens a
 * progress dialog and starts a background Service. The Service's task queries matching incoming
 * movements, sums their amounts into the shared BigDecimal fields, and passes rows plus parameters
 * to a Jasper report; its success and failure handlers close the dialog and warn the user on
 * problems. The client filter lives in the cliente field, set either by typing a code and pressing
 * Enter or through the search form.
 */
package br.com.jalrira.financeiro.relatorio.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaRelatorio;
import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.service.CentroCustoService;
import br.com.jalrira.financeiro.service.MovimentacaoEntradaService;
import br.com.jalrira.financeiro.utils.FormaPagamentoUtils;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.service.ClienteService;

import java.math.BigDecimal;
import java.net.URL;
import java.sql.SQLException;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRDataSource;
import net.sf.jasperreports.engine.JRException;
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioRecebimentoController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private MovimentacaoEntradaService movimentacaoEntradaService;
    @Autowired
    private ClienteService clienteService;
    @Autowired
    private CentroCustoService centroCustoService;

    @FXML
    private Button btnGeraRelatorio;
    @FXML
    private Button btnClientePesquisa;

    @FXML
    private DatePicker tfDataInicial;
    @FXML
    private DatePicker tfDataFinal;

    @FXML
    private TextField tfClientePesquisa;
    @FXML
    private TextField tfClienteNome;

    @FXML
    private ComboBox<CentroCusto> cbbCentroCusto;
    @FXML
    private ComboBox<FormaPagamento> cbbFormaPagamento;

    /**
     * Running sums written by calculaTotal inside the report task and read right after to fill the
     * report parameters; they are only recomputed when a query returns rows.
     */
    private BigDecimal total;
    private BigDecimal valor;
    private BigDecimal juros;
    private BigDecimal desconto;

    /**
     * Client filter passed to the query; null means no client is chosen, and inicializa, an
     * unknown code or an empty search result put it back to null.
     */
    private Cliente cliente;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        loadCombos();
        loadMascaras();
        inicializa();
    }

    @Override
    public void inicializa() {
        cliente = null;
    }

    /**
     * Validation runs before the progress dialog is created, so an invalid form opens nothing;
     * once shown, the dialog is closed by exibeRelatorio's success or failure handler.
     */
    private void geraRelatorio() {
        if (!validaForm()) {
            return;
        }
        Stage progress = new MaximaDialogFX().progress(stageManager, "Gerando relatório.......");
        progress.show();
        exibeRelatorio(progress);
    }

    private void exibeRelatorio(Stage progress) {
        // Each click builds a new Service that is started once, and the query, totals and report
        // display run in its Task off the UI thread.
        Service<MaximaResposta> service = new Service<MaximaResposta>() {
            @Override
            protected Task<MaximaResposta> createTask() {
                return new Task<MaximaResposta>() {
                    @Override
                    protected MaximaResposta call() throws Exception {
                        // Combo selections are passed as they are, so an empty selection reaches
                        // the service as null alongside the possibly null cliente.
                        List<MovimentacaoEntrada> recebimentos = movimentacaoEntradaService.relatorio(tfDataInicial.getValue(),
                                tfDataFinal.getValue(), cliente, cbbCentroCusto.getSelectionModel().getSelectedItem(),
                                cbbFormaPagamento.getSelectionModel().getSelectedItem());
                        // No rows yields an unsuccessful response rather than an exception, so
                        // onSucceeded shows this text as a warning and no report opens.
                        if (recebimentos == null || recebimentos.isEmpty()) {
                            return new MaximaResposta(false, "Nenhum registro encontrado para o filtro informado.");
                        }
                        // Must run before the parameters are filled, since VALOR, JUROS, DESCONTO
                        // and TOTAL read the fields it sets.
                        calculaTotal(recebimentos);
                        Configuracao conf = configuracaoService.load();
                        try {
                            Map params = new MaximaRelatorio().getParametros(conf, false);
                            // Both dates are formatted day/month/four-digit year and joined into a
                            // single period string; validaForm has already ensured neither is
                            // null.
                            params.put("FILTRO", "PERÍODO DE: " + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy"))
                                    + " à " + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                            params.put("VALOR", valor);
                            params.put("JUROS", juros);
                            params.put("DESCONTO", desconto);
                            params.put("TOTAL", total);
                            // RECEBIMENTOS carries the row count, not a monetary sum.
                            params.put("RECEBIMENTOS", recebimentos.size());
                            JRDataSource jrds = new JRBeanCollectionDataSource(recebimentos);
                            new PrintReport().showReport("/jasper/financeiro/movimentacaoEntrada/recebimentos.jasper", jrds, params);
                        } catch (JRException ex) {
                            Logger.getLogger("").log(Level.SEVERE, null, ex);
                            return new MaximaResposta(false, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
                        } catch (ClassNotFoundException | SQLException ex) {
                            Logger.getLogger(RelatorioRecebimentoController.class.getName()).log(Level.SEVERE, null, ex);
                            return new MaximaResposta(false, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
                        }
                        return new MaximaResposta(true, "Relatório gerado com sucesso.");
                    }
                };
            }
        };
        // Only failures raise an alert; the success message in the response is not displayed.
        service.setOnSucceeded(e -> {
            progress.close();
            MaximaResposta retorno = service.getValue();
            if (!retorno.getSucesso()) {
                MaximaAlert.aviso(stageManager, retorno.getMensagem());
            }
        });
        // Reached when call throws something not caught inside it; the message is guarded because
        // getException can be null.
        service.setOnFailed(e -> {
            progress.close();
            Throwable ex = service.getException();
            Logger.getLogger(RelatorioRecebimentoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + (ex != null ? ex.getMessage() : ""));
        });
        service.start();
    }

    /**
     * Resets all four sums to zero, then adds each row's amounts in list order. Example: rows with
     * valor 100 and 50, juros 2 and 0, desconto 0 and 5, total 102 and 45 give 150, 2, 5 and 147.
     */
    private void calculaTotal(List<MovimentacaoEntrada> recebimentos) {
        valor = BigDecimal.ZERO;
        juros = BigDecimal.ZERO;
        desconto = BigDecimal.ZERO;
        total = BigDecimal.ZERO;
        recebimentos.stream().forEachOrdered((MovimentacaoEntrada rec) -> {
            valor = valor.add(rec.getValor());
            juros = juros.add(rec.getJuros());
            desconto = desconto.add(rec.getDesconto());
            total = total.add(rec.getTotal());
        });
    }

    /**
     * Both dates are required and get the "error" style class when empty; the order check runs
     * only when both are present. An initial date after the final date marks only the final
     * picker, while equal dates pass because isAfter is strict. Valid fields have the class
     * removed, so a later successful click clears earlier marks.
     */
    private boolean validaForm() {
        boolean valido = true;
        if (tfDataInicial.getValue() == null) {
            tfDataInicial.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataInicial.getStyleClass().remove("error");
        }
        if (tfDataFinal.getValue() == null) {
            tfDataFinal.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataFinal.getStyleClass().remove("error");
        }
        if (valido) {
            if (tfDataInicial.getValue().isAfter(tfDataFinal.getValue())) {
                tfDataFinal.getStyleClass().add("error");
                valido = false;
            } else {
                tfDataFinal.getStyleClass().remove("error");
            }
        }
        return valido;
    }

    /**
     * Puts the confirm icon on the generate button and the search icon on the client search
     * button.
     */
    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnGeraRelatorio.setGraphic(maximaIcone.getIconeConfirma());
        btnClientePesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    private void loadMascaras() {
    }

    /**
     * Enter in the code field looks the client up by id, while the search button always opens the
     * search form.
     */
    private void registraAcoes() {
        btnGeraRelatorio.setOnAction((event) -> {
            geraRelatorio();
        });
        tfClientePesquisa.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaCliente();
            }
        });
        btnClientePesquisa.setOnAction((event) -> {
            pesquisaClienteForm();
        });
    }

    /**
     * Cost centers come from the service and payment methods from FormaPagamentoUtils, both
     * wrapped as observable lists for the combos.
     */
    private void loadCombos() {
        cbbCentroCusto.setItems(FXCollections.observableList(centroCustoService.combo()));
        cbbFormaPagamento.setItems(FXCollections.observableList(FormaPagamentoUtils.listCombo()));
    }

    /**
     * Blank input is ignored. A numeric code is looked up by id; when it is not found the client
     * is cleared and a warning shown. Non-numeric text such as a name falls through to the search
     * form, which receives the typed text. Both numeric paths finish in loadDadosCliente.
     */
    private void pesquisaCliente() {
        String clienteCodigo = tfClientePesquisa.getText().trim();
        if (clienteCodigo.isEmpty()) {
            return;
        }
        try {
            Long clienteCodigoNumero = Long.valueOf(clienteCodigo);
            Cliente clientePesquisa = clienteService.getById(clienteCodigoNumero);
            if (clientePesquisa != null) {
                cliente = clientePesquisa;
            } else {
                cliente = null;
                MaximaAlert.aviso(stageManager, "Código de cliente não encontrado.");
                tfClientePesquisa.requestFocus();
                tfClientePesquisa.selectAll();
            }
            loadDadosCliente();
        } catch (NumberFormatException e) {
            pesquisaClienteForm();
        }
    }

    /**
     * Whatever the search form returns replaces cliente, and loadDadosCliente then fills or clears
     * the fields to match.
     */
    private void pesquisaClienteForm() {
        cliente = new ClientePesquisaForm().getCliente(stageManager, btnClientePesquisa.getScene(), tfClientePesquisa.getText());
        loadDadosCliente();
    }

    /**
     * Shows the client id in the code field and the name in upper case; with no client both fields
     * are emptied and focus returns to the code field for another try.
     */
    private void loadDadosCliente() {
        if (cliente != null) {
            tfClientePesquisa.setText(cliente.getId().toString());
            tfClienteNome.setText(cliente.getNome().toUpperCase());
        } else {
            tfClienteNome.setText("");
            tfClientePesquisa.setText("");
            tfClientePesquisa.requestFocus();
        }
    }

}
