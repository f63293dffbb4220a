/*
 * Backs a sales-listing screen that loads VendaProduto records for a date range, narrowed by
 * billed and deleted checkboxes and a text filter, into a multi-select table with summed totals,
 * and offers viewing, printing, e-mailing as PDF, deletion and grouping of the listed sales.
 * JavaFX calls initialize first to load the configuration, set default dates and bind the columns;
 * inicializa must run afterwards because it fills acoes before loadTabela and the action handlers
 * read it. Every action that changes data ends by calling loadTabela, which rebuilds the shared
 * vendaProdutoList shown by the table. E-mailing builds the PDF and sends it in a background
 * Service while a progress window stays open.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.controller.HtmlEditorController;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.report.VendaProdutoReport;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.service.ContaReceberParcelaService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.util.List;
import java.util.Objects;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.concurrent.WorkerStateEvent;
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.DatePicker;
import javafx.scene.control.Label;
import javafx.scene.control.SelectionMode;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * Spring-managed controller, so the services below are injected before JavaFX calls initialize and
 * inicializa can use them.
 */
@Controller
public class VendaProdutoController extends MaximaController implements Initializable {

    @FXML
    private Button btnVisualiza;
    @FXML
    private Button btnImprime;
    @FXML
    private Button btnDeleteVenda;
    @FXML
    private Button btnEmail;
    @FXML
    private Button btnAgrupa;

    @FXML
    private TableView<VendaProduto> tabela;
    @FXML
    private TableColumn<VendaProduto, String> colCliente;
    @FXML
    private TableColumn<VendaProduto, String> colCodigo;
    @FXML
    private TableColumn<VendaProduto, String> colObservacao;
    @FXML
    private TableColumn<VendaProduto, String> colData;
    @FXML
    private TableColumn<VendaProduto, String> colDataFat;
    @FXML
    private TableColumn<VendaProduto, String> colVendedor;
    @FXML
    private TableColumn<VendaProduto, BigDecimal> colTotal;
    @FXML
    private TableColumn<VendaProduto, BigDecimal> colLiquido;

    @FXML
    private DatePicker tfInicio;
    @FXML
    private DatePicker tfFim;
    @FXML
    private TextField tfFiltro;

    @FXML
    private Button btnPesquisa;

    @FXML
    private Label labelTotal;
    @FXML
    private Label labelQuantidade;
    @FXML
    private Label labelLiquido;
    
    /**
     * Passed to the service as the billed flag of each search.
     */
    @FXML
    private CheckBox ccbFaturado;
    
    /**
     * Passed to the service as the deleted flag of each search.
     */
    @FXML
    private CheckBox ccbExcluida;

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private VendaProdutoService vendaProdutoService;
    
    @Autowired
    private ContaReceberParcelaService contaReceberParcelaService;

    @Autowired
    private ConfiguracaoService configuracaoService;

    @Autowired
    private UsuarioService usuarioService;

    /**
     * The one list bound to the table; loadTabela clears and refills it in place, and the footer
     * totals are summed from it.
     */
    private ObservableList<VendaProduto> vendaProdutoList;

    /**
     * Loaded once in initialize and reused by the PDF report and the e-mail sender in the
     * background task, so configuration changes made later are not seen until the screen is
     * rebuilt.
     */
    private Configuracao conf;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Loaded before anything else so conf is ready for any later action.
        conf = configuracaoService.load();
        carregaIcones();

        // Default search range runs from today to the date from MaximaDate.getUltimoDiaMes().
        tfInicio.setValue(LocalDate.now());
        tfFim.setValue(MaximaDate.getUltimoDiaMes());

        vendaProdutoList = FXCollections.observableArrayList();

        tabela.setOnMouseClicked(
                (MouseEvent event) -> {
                    if (event.getClickCount() == 2) {
                    }
                });

        // Columns are bound here, before any data is loaded, so the first loadTabela shows
        // formatted values.
        setColumnProperties();

    }

    /**
     * Called after initialize; acoes must be set before loadTabela, whose DELETE permission check
     * decides whether totals are shown. Repeated calls do not stack handlers, because setOnAction
     * replaces the previous one.
     */
    @Override
    public void inicializa() {
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.VendaProduto);
        loadTabela();
        registraAcoes();
    }

    private void deleteFaturamento() {

        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        VendaProduto venda = tabela.getSelectionModel().getSelectedItem();

        if (venda == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma venda para excluir o faturamento.");
            return;
        }

        //reload venda
        venda = vendaProdutoService.getById(venda.getId());

        if (!venda.isAtivo() || venda.isExcluida()) {
            MaximaAlert.aviso(stageManager, "Venda excluída do sistema.\nNão é possível excluir o faturamento.");
            return;
        }

        if (!venda.isFaturado()) {
            MaximaAlert.aviso(stageManager, "Venda não faturada.\nNão é possível continuar.");
            return;
        }

        if (!MaximaAlert.SIM_NAO(stageManager, "Essa operação irá excluir todas parcelas e recebimentos da venda.\nTem certeza que deseja continuar?")) {
            return;
        }

        try {
            vendaProdutoService.deleteFaturamento(venda,false);
            MaximaAlert.informe(stageManager, "Faturamento excluído com sucesso.");

            loadTabela();
        } catch (MaximaException ex) {
            Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
        }

    }

    /**
     * Deletes the selected sale together with its stock and financial data after a DELETE
     * permission check, a re-read of the sale and a yes/no confirmation.
     */
    private void deleteVenda() {

        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            return;
        }
        VendaProduto venda = tabela.getSelectionModel().getSelectedItem();

        if (venda == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma venda para excluir.");
            return;
        }

        //reload venda
        venda = vendaProdutoService.getById(venda.getId());

        // The checks run on the freshly loaded record rather than the table row, so a sale deleted
        // or deactivated since the last search is refused.
        if (!venda.isAtivo() || venda.isExcluida()) {
            MaximaAlert.aviso(stageManager, "Venda excluída do sistema.\nNão é possível excluir o faturamento.");
            return;
        }

        // Nothing is deleted unless the user answers yes.
        if (!MaximaAlert.SIM_NAO(stageManager, "Essa operação irá excluir todas informações da venda: estoque e financeiro.\nTem certeza que deseja continuar?")) {
            return;
        }

        // On success the table is reloaded so the deleted sale's new state shows; a
        // MaximaException is logged and its message shown, and the table is left as it was.
        try {
            vendaProdutoService.delete(venda);
            MaximaAlert.informe(stageManager, "Venda excluída com sucesso.");

            loadTabela();
        } catch (MaximaException ex) {
            Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
        }

    }

    /**
     * Opens the view window for the selected row; with several rows selected, getSelectedItem
     * gives the most recently selected one.
     */
    private void visualiza() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();

        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda selecionada para impressão.");
            return;
        }

        try {
            Stage vendaProdutoView = new MaximaDialogFX().createWindowUndecaredForm_(stageManager,
                    (Stage) tabela.getScene().getWindow(),
                    "/fxml/estoque/vendaProduto/VendaProdutoView.fxml", "Visualização de Venda");

            // The window's user data is cast to its controller, which must receive the sale before
            // showAndWait, since showAndWait blocks until the window closes.
            VendaProdutoViewController controller = (VendaProdutoViewController) vendaProdutoView.getUserData();

            controller.inicializa(vendaProduto);
            vendaProdutoView.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível visualziar a venda.");
        }

    }

    //Set the properties for each column
    private void setColumnProperties() {

        //Values loaded into Table
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("id"));
        // PropertyValueFactory finds each value by property name, e.g. "dataHora" reads
        // dataHoraProperty() or getDataHora() on the row.
        colData.setCellValueFactory(new PropertyValueFactory<>("dataHora"));
        colDataFat.setCellValueFactory(new PropertyValueFactory<>("dataFaturamento"));
        colCliente.setCellValueFactory(new PropertyValueFactory<>("cliente"));
        colVendedor.setCellValueFactory(new PropertyValueFactory<>("vendedor"));
        colObservacao.setCellValueFactory(new PropertyValueFactory<>("observacao"));
        colTotal.setCellValueFactory(new PropertyValueFactory<>("total"));
        colLiquido.setCellValueFactory(new PropertyValueFactory<>("totalLiquido"));

        // The billing date and both money columns get formatting cell factories in place of plain
        // text.
        colDataFat.setCellFactory(new ColumnDateFormatter());
        colTotal.setCellFactory(new ColumnNumberFormatter());
        colLiquido.setCellFactory(new ColumnNumberFormatter());
        // Multiple selection is what lets agrupaVendas receive two or more sales.
        tabela.getSelectionModel().setSelectionMode(SelectionMode.MULTIPLE);
    }

    /**
     * Reloads the table from the service for the current filters and refreshes the footer labels.
     */
    private void loadTabela() {
        // The list is cleared before validation, so once bound, an invalid date range leaves the
        // table empty.
        vendaProdutoList.clear();

        LocalDate inicio = tfInicio.getValue();
        LocalDate fim = tfFim.getValue();

        if (inicio == null || fim == null) {
            MaximaAlert.aviso(stageManager, "Informe a data de início e fim para pesquisa.");
            return;
        }

        // Equal start and end dates pass, giving a single-day search.
        if (inicio.isAfter(fim)) {
            MaximaAlert.aviso(stageManager, "A data de início deve ser igual ou anterior a data final.");
            return;
        }

        // A null filter text is treated as empty, and surrounding spaces are trimmed before the
        // search.
        String filtro = "";
        if (tfFiltro.getText() != null) {
            filtro += tfFiltro.getText().trim();
        }
        filtro += "";

        List<VendaProduto> list = vendaProdutoService.lista(inicio, fim, ccbFaturado.isSelected(),ccbExcluida.isSelected(), filtro);

        vendaProdutoList.addAll(list);

        tabela.setItems(vendaProdutoList);

        // Sums gross and net totals over the loaded rows; e.g. two sales of 100.00 and 50.50 give
        // a total of 150.50, shown with two decimals.
        BigDecimal total = BigDecimal.ZERO;
        BigDecimal faturado = BigDecimal.ZERO;
        for (VendaProduto venda : vendaProdutoList) {
            total = total.add(venda.getTotal());
            faturado = faturado.add(venda.getTotalLiquido());
        }

        // Real totals and row count are shown only to users allowed DELETE; everyone else sees
        // zero totals and a count of zero, though the rows themselves still load.
        if (PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            labelTotal.setText(MaximaNumber.bigDecimalToString(total, 2));
            labelLiquido.setText(MaximaNumber.bigDecimalToString(faturado, 2));
            labelQuantidade.setText(MaximaUtils.completaZeroEsquerda(String.valueOf(vendaProdutoList.size()), 3));
        } else {
            labelTotal.setText(MaximaNumber.bigDecimalToString(BigDecimal.ZERO, 2));
            labelLiquido.setText(MaximaNumber.bigDecimalToString(BigDecimal.ZERO, 2));
            labelQuantidade.setText(MaximaUtils.completaZeroEsquerda(String.valueOf(0), 3));

        }
    }

    /**
     * Only the view and search buttons get icons here.
     */
    private void carregaIcones() {
        btnVisualiza.setGraphic(new MaximaIcone().iconeVisualizar());
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }

    /**
     * Sends the selected sale to its client's e-mail as a PDF, with body text typed in an HTML
     * editor window.
     */
    private void email() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();

        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Selecione uma venda para enviar por e-mail.");
            return;
        }

        // Uses the row as loaded by the last search, not a fresh read, to reject deleted or
        // inactive sales.
        if (vendaProduto.isExcluida() || !vendaProduto.isAtivo()) {
            MaximaAlert.aviso(stageManager, "AVISO: Não é permitido o envio de venda excluída.");
            return;
        }

        String emailCliente = vendaProduto.getCliente().getEmail();

        // Stops before opening the editor when the client has no e-mail address.
        if (emailCliente == null || emailCliente.isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: E-mail não cadastrado para o cliente.");
            return;
        }

        //receber conteudo em html para enviar no e-mail
        String textoHtml = "";
        try {
            // The editor window blocks in showAndWait, so getTextoHtml is read only after the user
            // closes it.
            Stage htmlEditor = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/HtmlEditor.fxml", "Conteúdo E-mail");

            HtmlEditorController htmlEditorController = (HtmlEditorController) htmlEditor.getUserData();
            htmlEditorController.inicializa();
            htmlEditor.showAndWait();

            textoHtml = htmlEditorController.getTextoHtml();
        } catch (IOException ex) {
            Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
        }

        // Items, installments and billings are fetched here on the UI thread, so the background
        // task works only with these lists.
        List<VendaProdutoItem> itens = vendaProdutoService.listItens(vendaProduto);
        List<ContaReceberParcela> parcelas = vendaProdutoService.listParcelas(vendaProduto);
        List<VendaProdutoFaturamento> faturamentos = vendaProdutoService.listaFaturamentos(vendaProduto);

        // The PDF file name comes from the sale id, e.g. id 42 gives Pedido-42.pdf.
        String arquivoDestino = "Pedido-" + vendaProduto.getId() + ".pdf";

        // The progress window is shown before the task starts and is closed by both the success
        // and the failure handler.
        Stage progress = new MaximaDialogFX().progress(stageManager, "Enviando pedido por e-mail.......");
        progress.show();

        enviaPedidoEmail(progress, vendaProduto, itens, faturamentos, parcelas, arquivoDestino, textoHtml);
    }

    /**
     * Builds the PDF and sends it in a JavaFX Service so the UI thread stays free, then reports
     * the outcome in an alert.
     */
    private void enviaPedidoEmail(Stage progress, VendaProduto vendaProduto,
            List<VendaProdutoItem> itens, List<VendaProdutoFaturamento> faturamentos, List<ContaReceberParcela> parcelas,
            String arquivoDestino, String textoHtml) {

        Service<MaximaResposta> service = new Service<MaximaResposta>() {
            @Override
            protected Task<MaximaResposta> createTask() {
                // Both expected failures are turned into a MaximaResposta with sucesso false
                // instead of being thrown, so they reach the success handler with their own
                // message.
                return new Task<MaximaResposta>() {
                    @Override
                    protected MaximaResposta call() throws Exception {
                        //exportar pdf            
                        try {
                            // The PDF is written under arquivoDestino, and the same name is then
                            // passed to sendMail; if export throws MaximaException, no e-mail is
                            // attempted.
                            new VendaProdutoReport(conf).exportaPdf(vendaProduto,
                                    itens, faturamentos, parcelas, conf, arquivoDestino);
                        } catch (MaximaException ex) {
                            Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
                            return new MaximaResposta(false, "ERRO: Não foi possível gerar o 'PDF' do pedido.\n" + ex.getMessage());
                        }

                        //enviar e-mail
                        try {
                            VendaProdutoEmail.sendMail(vendaProduto, arquivoDestino, conf, textoHtml);
                            return new MaximaResposta(true, "Pedido enviado por e-mail com sucesso.");
                        } catch (MaximaException ex) {
                            Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
                            return new MaximaResposta(false, "ERRO: Não foi possível enviar o email com o pedido.\n" + ex.getMessage());
                        }

                    }
                };
            }
        };

        // Runs on the UI thread, so it can close the progress window and show an alert picking the
        // kind by the response's sucesso flag.
        service.setOnSucceeded((WorkerStateEvent event) -> {
            progress.close();

            MaximaResposta retorno = service.getValue();
            if (retorno.getSucesso()) {
                MaximaAlert.informe(stageManager, retorno.getMensagem());
            } else {
                MaximaAlert.aviso(stageManager, retorno.getMensagem());
            }
        });

        // Reached only when call throws something other than the MaximaException cases handled
        // inside it; the message is fixed and the exception is not shown.
        service.setOnFailed((WorkerStateEvent event) -> {
            progress.close();
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível enviar o pedido por e-mail.");
        });

        service.start();
    }

    /**
     * Merges the selected sales through the service, only when at least two are selected, all
     * belong to one client and none is billed yet.
     */
    private void agrupaVendas() {
        ObservableList<VendaProduto> vendas = tabela.getSelectionModel().getSelectedItems();

        if (vendas == null || vendas.size() < 2) {
            MaximaAlert.aviso(stageManager, "Selecione ao menos dois pedidos para agrupar.");
            return;
        }

        //valida se todos pedidos são do mesmo cliente e ainda não faturados
        String mensagemErro = "";
        Long clienteId = null;
        // The client of the first sale is the reference; the loop stops at the first problem, e.g.
        // with sale 7 for client 5 and billed sale 9 for client 5, it reports sale 9 as already
        // billed.
        for (VendaProduto venda : vendas) {
            if (clienteId == null) {
                clienteId = venda.getCliente().getId();
            }
            if (!Objects.equals(clienteId, venda.getCliente().getId())) {
                mensagemErro = "Pedidos com clientes diferentes. Não pode ser agrupado.";
                break;
            }

            if (venda.isFaturado()) {
                mensagemErro = "Pedido '" + venda.getId() + "' já faturado. Não pode ser agrupado.";
                break;
            }
        }

        if (!mensagemErro.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemErro);
            return;
        }

        try {
            // The live selection list is passed to the service, and the table is reloaded only
            // after the service returns without error.
            vendaProdutoService.agrupa(vendas);

            MaximaAlert.informe(stageManager, "Vendas agrupadas com sucesso.");

            loadTabela();
        } catch (MaximaException ex) {
            Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível agrupar os pedidos.\n" + ex.getMessage());
        }

    }

    /**
     * Wires the buttons to their actions; pressing Enter in the filter field runs the same search
     * as the search button.
     */
    private void registraAcoes() {
        btnAgrupa.setOnAction((ActionEvent event) -> {
            agrupaVendas();
        });

        btnDeleteVenda.setOnAction((ActionEvent event) -> {
            deleteVenda();
        });

        btnVisualiza.setOnAction((ActionEvent event) -> {
            visualiza();
        });

        btnImprime.setOnAction((ActionEvent event) -> {
            imprime();
        });

        btnEmail.setOnAction((ActionEvent event) -> {
            email();
        });

        btnPesquisa.setOnAction((ActionEvent event) -> {
            loadTabela();
        });

        tfFiltro.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
        });
    }

    /**
     * Prints the selected sale through the service; a MaximaException is shown with its message,
     * and nothing is reloaded afterwards.
     */
    private void imprime() {
        VendaProduto vendaProduto = tabela.getSelectionModel().getSelectedItem();

        if (vendaProduto == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Selecione uma venda para imprimir.");
            return;
        }

        //imprimir pedido
        try {
            vendaProdutoService.imprimeVenda(vendaProduto);
        } catch (MaximaException ex) {
            Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Erro ao imprimir venda.\n" + ex.getMessage());
        }
    }

}
