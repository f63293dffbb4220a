/*
 * Drives a JavaFX screen that filters payable installments by a required date range and an
 * optional supplier, cost center and payment method, then prints them as a Jasper report.
 * initialize fills the combos, binds the button and Enter-key handlers and clears the supplier.
 * The supplier can be picked by typing its numeric code or through a search window; both routes
 * store it in the fornecedor field and echo it into the two text fields. Generating first
 * validates the dates, then shows a progress window and runs the query, totals and report on a
 * background Service, whose end handlers close the window and warn on any failure.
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
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.service.CentroCustoService;
import br.com.jalrira.financeiro.service.ContaPagarParcelaService;
import br.com.jalrira.geral.controller.FornecedorPesquisaController;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.event.ActionEvent;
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
import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class RelatorioContaPagarController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private ContaPagarParcelaService contaPagarParcelaService;

    @Autowired
    private FornecedorService fornecedorService;

    @Autowired
    private CentroCustoService centroCustoService;

    @FXML
    private Button btnGeraRelatorio;

    @FXML
    private Button btnFornecedorPesquisa;

    @FXML
    private DatePicker tfDataInicial;

    @FXML
    private DatePicker tfDataFinal;

    @FXML
    private TextField tfFornecedorPesquisa;

    @FXML
    private TextField tfFornecedorNome;

    @FXML
    private ComboBox<CentroCusto> cbbCentroCusto;

    @FXML
    private ComboBox<FormaPagamento> cbbFormaPagamento;

    /**
     * Running sums that calculaTotal fills on the background task and that are read right after to
     * build the report parameters; they hold the totals of the last generated report.
     */
    private BigDecimal total;
    private BigDecimal valor;
    private BigDecimal juros;
    private BigDecimal desconto;
    /**
     * Supplier filter set by pesquisaFornecedor or pesquisaFornecedorForm; it stays null until one
     * is chosen and is passed to the service as it stands.
     */
    private Fornecedor fornecedor;

    /**
     * The FXML controls must already be injected when this runs, since every step touches them;
     * inicializa runs last so the supplier filter starts empty.
     */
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
        fornecedor = null;
    }

    /**
     * When validation fails it returns before any dialog opens, so the red error marks on the date
     * pickers are the only feedback.
     */
    private void geraRelatorio() {
        if (!validaForm()) {
            return;
        }
        Stage progress = new MaximaDialogFX().progress(stageManager, "Gerando relatório.......");
        progress.show();
        exibeRelatorio(progress);

    }

    /**
     * A new Service is built on every click, so each report gets its own task; progress is the
     * window opened by geraRelatorio, and both end handlers close it.
     */
    private void exibeRelatorio(Stage progress) {

        Service<MaximaResposta> service = new Service<MaximaResposta>() {
            @Override
            protected Task<MaximaResposta> createTask() {
                return new Task<MaximaResposta>() {
                    @Override
                    protected MaximaResposta call() {

                        List<ContaPagarParcela> parcelas;

                        try {
                            // The filters are read inside the task, so they reflect the controls
                            // at the moment it runs; an exception from the query becomes a failed
                            // response instead of failing the task.
                            parcelas = contaPagarParcelaService.relatorio(tfDataInicial.getValue(), tfDataFinal.getValue(),
                                    fornecedor, cbbCentroCusto.getSelectionModel().getSelectedItem(),
                                    cbbFormaPagamento.getSelectionModel().getSelectedItem());
                        } catch (Exception ex) {
                            Logger.getLogger(RelatorioContaPagarController.class.getName()).log(Level.SEVERE, null, ex);
                            return new MaximaResposta(false, "Erro ao listar contas a receber.\n" + ex.getMessage());
                        }

                        // An empty or null result reaches onSucceeded as a failed response, which
                        // shows a warning, and no report is opened.
                        if ((parcelas == null) || (parcelas.isEmpty())) {
                            return new MaximaResposta(false, "Nenhum registro encontrado para o filtro informado.");
                        }

                        // totaliza o valores
                        calculaTotal(parcelas);

                        //dados para cabecalho do relatorio
                        Configuracao conf = configuracaoService.load();

                        // calculaTotal and configuracaoService.load() run outside any try, so an
                        // exception from them, such as a null amount passed to BigDecimal.add,
                        // escapes call() and is handled by setOnFailed instead.
                        try {
                            //busca os parametros do relatorio
                            Map params = new MaximaRelatorio().getParametros(conf, false);
                            // Both dates are non-null here because validaForm rejects empty
                            // pickers; each is formatted as day/month/four-digit year and joined
                            // into one period line for the report header.
                            params.put("FILTRO", "PERÍODO DE: " + tfDataInicial.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")) + " à " + tfDataFinal.getValue().format(DateTimeFormatter.ofPattern("dd/MM/yyyy")));
                            params.put("VALOR", valor);
                            params.put("JUROS", juros);
                            params.put("DESCONTO", desconto);
                            params.put("TOTAL", total);
                            // Count of installments in the report, taken from the same list that
                            // feeds the bean data source below.
                            params.put("RECEBIMENTOS", parcelas.size());

                            //relatorio
                            JRDataSource jrds = new JRBeanCollectionDataSource(parcelas);

                            // The compiled report is loaded from this classpath path; any
                            // exception from loading or showing it becomes a failed response
                            // carrying its message.
                            new PrintReport().showReport("/jasper/financeiro/contasPagar/contas-pagar.jasper", jrds, params);

                        } catch (Exception ex) {
                            Logger.getLogger("").log(Level.SEVERE, null, ex);
                            return new MaximaResposta(false, "Ocorreu um erro ao gerar relatório.\n" + ex.getMessage());
                        }

                        // No alert follows a success, because onSucceeded warns only when
                        // getSucesso is false.
                        return new MaximaResposta(true, "Relatório gerado com sucesso.");

                    }
                };
            }
        };

        // Runs on the JavaFX thread once call() returns a response, whether that response is a
        // success or a handled error.
        service.setOnSucceeded((e) -> {
            progress.close();
            MaximaResposta retorno = service.getValue();
            if (! retorno.getSucesso()) {
                MaximaAlert.aviso(stageManager, retorno.getMensagem());
            }
        });

        // Reached only when call() throws, which covers exceptions that are not caught inside it.
        service.setOnFailed((e) -> {
            progress.close();
            Logger.getLogger(RelatorioContaPagarController.class.getName()).log(Level.SEVERE, null, service.getException());
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao gerar relatório.\n" + service.getException().getMessage());
        });

        service.start();

    }

    /**
     * Resets all four sums to zero before adding, so a second report never adds onto the previous
     * one. For two installments with valor 100 and 50 and juros 2 and 0, valor ends at 150 and
     * juros at 2; forEachOrdered adds them in list order.
     */
    private void calculaTotal(List<ContaPagarParcela> parcelas) {
        valor = BigDecimal.ZERO;
        juros = BigDecimal.ZERO;
        desconto = BigDecimal.ZERO;
        total = BigDecimal.ZERO;
        parcelas.stream().forEachOrdered((rec) -> {
            valor = valor.add(rec.getValor());
            juros = juros.add(rec.getJuros());
            desconto = desconto.add(rec.getDesconto());
            total = total.add(rec.getTotal());
        });
    }

    /**
     * Checks every field instead of stopping at the first problem, so all empty pickers are marked
     * at once; a picker gets the "error" style class when it is invalid and loses it when it is
     * valid.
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

        // The order check runs only when both dates are set; a start one day after the end marks
        // only the end picker, while equal dates pass.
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

    private void carregaIcones() {
        // gera o icone para o botao
        MaximaIcone maximaIcone = new MaximaIcone();
        btnGeraRelatorio.setGraphic(maximaIcone.getIconeConfirma());
        btnFornecedorPesquisa.setGraphic(maximaIcone.getPesquisa());
    }

    private void loadMascaras() {

    }

    /**
     * Enter in the code field looks the supplier up by code, while the button opens the search
     * window directly.
     */
    private void registraAcoes() {

        btnGeraRelatorio.setOnAction((ActionEvent event) -> {
            geraRelatorio();
        });

        tfFornecedorPesquisa.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaFornecedor();
            }
        });

        btnFornecedorPesquisa.setOnAction((ActionEvent event) -> {
            pesquisaFornecedorForm();
        });

    }

    /**
     * Cost centers are loaded from the service once at start-up, and payment methods are every
     * constant of FormaPagamento; with no selection, getSelectedItem yields null for the query.
     */
    private void loadCombos() {
        cbbCentroCusto.setItems(FXCollections.observableArrayList(centroCustoService.combo()));
        cbbFormaPagamento.setItems(FXCollections.observableArrayList(FormaPagamento.values()));
    }

    /**
     * Blank input does nothing and keeps the current supplier. "42" is looked up by id, while text
     * such as "abc" fails Long.valueOf and opens the search window with that text as its query.
     */
    private void pesquisaFornecedor() {

        // retira espacos em branco
        String fornecedorCodigo = tfFornecedorPesquisa.getText().trim();

        // se for vazio nao pesquisa e sai do metodo
        if (fornecedorCodigo.isEmpty()) {
            return;
        }

        try {
            // converte para numero
            Long fornecedorCodigoNumero = Long.valueOf(fornecedorCodigo);

            // chama metodo pesquisa por codigo
            Fornecedor fornecedorPesquisa = fornecedorService.getById(fornecedorCodigoNumero);

            // se encontrou seta nas propriedades da classe
            if (fornecedorPesquisa != null) {
                fornecedor = fornecedorPesquisa;
            } else {
                // A miss clears the supplier, so an unknown code drops any filter set before;
                // loadDadosFornecedor below then empties both fields.
                fornecedor = null;
                // se não encontrou limpa as informacoes e emite aler
                MaximaAlert.aviso(stageManager, "Código de fornecedor não encontrado.");
                tfFornecedorPesquisa.requestFocus();
                tfFornecedorPesquisa.selectAll();
            }

            loadDadosFornecedor();

        } catch (NumberFormatException e) {
            // se o codigo não for numerico abre formulario de pesquisa
            pesquisaFornecedorForm();
            return;
        }
    }

    /**
     * Blocks in showAndWait until the search window closes, then takes its selected supplier;
     * closing it without a pick leaves the previous supplier and fields unchanged.
     */
    private void pesquisaFornecedorForm() {

        try {

            // The cast below expects the stage's user data to hold the
            // FornecedorPesquisaController for this window.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/fornecedor/FornecedorPesquisa.fxml", "Pesquisa de fornecedor");

            // seta o valor para pesquisa
            FornecedorPesquisaController controller = (FornecedorPesquisaController) stage.getUserData();
            // Passes the typed text as the initial search term, so a non-numeric entry coming from
            // pesquisaFornecedor becomes the query.
            controller.setValorPesquisa(tfFornecedorPesquisa.getText().trim());

            // mostra a tela
            stage.showAndWait();

            // seta o fornecedor
            Fornecedor fornecedorPesquisa = controller.getFornecedorSelecionado();

            if (fornecedorPesquisa != null) {
                fornecedor = fornecedorPesquisa;
                loadDadosFornecedor();
            }

        } catch (IOException ex) {

            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);

            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo \'FornecedorPesquisa\'");

        }

    }

    /**
     * Shows the supplier's id in the code field and its name in upper case; with no supplier, both
     * fields are emptied and focus returns to the code field.
     */
    private void loadDadosFornecedor() {
        if (fornecedor != null) {
            // seta as informacoes na tela
            tfFornecedorPesquisa.setText(fornecedor.getId().toString());
            tfFornecedorNome.setText(fornecedor.getNome().toUpperCase());

        } else {
            tfFornecedorNome.setText("");
            tfFornecedorPesquisa.setText("");
            tfFornecedorPesquisa.requestFocus();
        }
    }

}
