/*
 * Runs the order-entry screen, where a seller and a client are picked, products are added line by
 * line, and the order is then closed as a sale, a quote or a return. JavaFX calls initialize to
 * wire icons, key handlers, table columns and masks. The inicializa hook loads the configuration
 * and the optional SAT device, and inicializaPedido resets the screen for each new order. The
 * fields pedido, cliente, vendedor and produto hold the screen's state: the order is created by
 * the service on the first added item, and it is re-read from the services after each change so
 * that totals and the item table come from the stored data. A key filter installed by atalhos maps
 * function keys to closing, printing, discount and fiscal-coupon actions, with the coupon sent
 * either through SAT or as an NFC-e.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.ValidacaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.controller.PrincipalController;
import br.com.jalrira.controller.ValidacaoController;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDescontoException;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.DevolucaoTipo;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoFechamentoTipo;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.TipoMovimentacao;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.service.DevolucaoService;
import br.com.jalrira.estoque.service.OrcamentoService;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.fiscal.controller.CPFFormController;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.geral.controller.VendedorPesquisaController;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.nfce.controller.NFCeController;
import br.com.jalrira.nfce.controller.NFCeImportaVenda;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.nfce.modelo.NFCeDestinatario;
import br.com.jalrira.nfce.modelo.NFCeDetalhe;
import br.com.jalrira.nfce.modelo.NFCeEmitente;
import br.com.jalrira.nfce.modelo.NFCePagamento;
import br.com.jalrira.nfce.service.NFCeService;
import br.com.jalrira.sat.controller.SATController;
import br.com.jalrira.sat.controller.SatEnviaController;
import br.com.jalrira.sat.core.ControleArquivos;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.sat.modelo.SatCFe;
import br.com.jalrira.sat.modelo.SatCFeItem;
import br.com.jalrira.sat.modelo.SatCFePagamento;
import br.com.jalrira.sat.modelo.SatCFeXml;
import br.com.jalrira.sat.modelo.SatModelo;
import br.com.jalrira.sat.print.SatImpressaoController;
import br.com.jalrira.sat.service.SatCFeService;
import br.com.jalrira.sat.xml.modelo.CFe;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spring-managed controller bean; its instance is stored as the stage's user data in initialize so
 * that code holding the stage can reach it. Every action runs on the JavaFX thread and reaches the
 * database or the fiscal devices through the injected services.
 */
@Controller
public class PedidoVendaConstrucaoFormController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ClienteService clienteService;
    @Autowired
    private VendedorService vendedorService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private PedidoService pedidoService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private SatCFeService satCFeService;
    @Autowired
    private ValidacaoService validacaoService;
    @Autowired
    private OrcamentoService orcamentoService;
    @Autowired
    private DevolucaoService devolucaoService;
    @Autowired
    private NFCeService nFCeService;
    @Autowired
    private NcmService ncmService;

    /**
     * Loaded in inicializa and read later by the quantity key handler, the discount lock, the
     * sales windows and both coupon paths; those code paths need inicializa to have run first.
     */
    private Configuracao conf;
    /**
     * Client chosen for the order; null means none chosen. validaPedidoNovo and validaPedidoForm
     * both refuse to go on while it is null.
     */
    private Cliente cliente;
    /**
     * Seller chosen for the order; loadDadosVendedor shows it only while it is active.
     */
    private Vendedor vendedor;
    /**
     * Product picked for the next line; inicializaItem sets it back to null after every change to
     * the order.
     */
    private Produto produto;
    /**
     * Rebuilt as a new list by every loadItens call and bound to the table. validaPedidoForm reads
     * it to require at least one item, and finalizaDevolucao walks it to check the sign of each
     * quantity.
     */
    private ObservableList<PedidoItem> pedidoItemList;
    /**
     * Null or without an id until the first item is added. An order with an id counts as in
     * progress: cancelaPedido then asks for confirmation, and closeWindowEvent blocks closing the
     * window.
     */
    private Pedido pedido;
    /**
     * Stays null when no SAT model is configured or its native library fails to load; it is passed
     * as-is to the sales windows and to SATController.
     */
    private ControleSAT controleSAT;

    @FXML
    private VBox vBox;
    @FXML
    private MenuItem mnImprimeUltimaVenda;
    @FXML
    private MenuItem mnListaVendas;
    @FXML
    private MenuItem mnImprimeUltimoCupom;
    @FXML
    private ComboBox<TipoMovimentacao> cbbTipoMovimentacao;
    @FXML
    private TextField tfDataEmissao;
    @FXML
    private TextField tfNumeroPedido;
    @FXML
    private TextField tfOrdemCompra;
    @FXML
    private TextField tfVendedorPesquisa;
    @FXML
    private TextField tfVendedorNome;
    @FXML
    private TextField tfClientePesquisa;
    @FXML
    private TextField tfClienteNome;
    @FXML
    private TextField tfClienteTelefone;
    @FXML
    private TextField tfClienteEndereco;
    @FXML
    private TextField tfProdutoPesquisa;
    @FXML
    private TextField tfProdutoNome;
    @FXML
    private TextField tfObservacao;
    @FXML
    private TextField tfQuantidade;
    @FXML
    private TextField tfPrecoUnitario;
    @FXML
    private TextField tfDesconto;
    @FXML
    private TextField tfTotalItem;
    @FXML
    private TextField tfValorProdutos;
    @FXML
    private TextField tfValorDesconto;
    @FXML
    private TextField tfValorFrete;
    @FXML
    private TextField tfValorTotal;
    @FXML
    private TextField tfObservacaoPedido;
    @FXML
    private TableView<PedidoItem> tabela;
    @FXML
    private TableColumn<PedidoItem, String> colProduto;
    @FXML
    private TableColumn<PedidoItem, String> colCodigo;
    @FXML
    private TableColumn<PedidoItem, String> colItem;
    @FXML
    private TableColumn<PedidoItem, BigDecimal> colUnitario;
    @FXML
    private TableColumn<PedidoItem, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<PedidoItem, BigDecimal> colDesconto;
    @FXML
    private TableColumn<PedidoItem, BigDecimal> colTotalItem;
    @FXML
    private Button btnVendedorPesquisa;
    @FXML
    private Button btnClientePesquisa;
    @FXML
    private Button btnProdutoPesquisa;
    @FXML
    private Button btnProdutoAdd;
    @FXML
    private Button btnCancelaPedido;
    @FXML
    private Button btnFinalizaPedido;
    @FXML
    private Button btnAbrePedido;
    @FXML
    private Button btnAbreOrcamento;
    
    /**
     * Guard for the shortcut filter in atalhos. Actions run only while it is false; each action
     * sets it to true first and back to false afterwards. inicializaPedido sets its first value.
     */
    private Boolean atalho;

    /**
     * The calls run in a set order: the activation check first, then the stage's user data, then
     * icons, handlers, columns and masks. The handlers only store lambdas here, so the
     * configuration they read must be loaded by inicializa before the user presses any key.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        new ValidacaoController().validaAtivacao(stageManager, configuracaoService, validacaoService);

        stageManager.getStage().setUserData(this);
        carregaIcones();
        registraAcoes();
        setColumnProperties();
        carregaMascaras();
    }

    /**
     * Loads the configuration, so it has to run before any handler that reads conf. When price
     * lock is on, the unit price field is disabled; nothing in this class enables it again, and
     * the quantity handler then jumps straight to the discount field.
     */
    @Override
    public void inicializa() {
        conf = configuracaoService.load();

        if (conf.getBloqueaPrecoVenda()) {
            tfPrecoUnitario.setDisable(true);
        }

        carregaCombos();
        inicializaSAT();
    }

    /**
     * Reads the "sat" property from the local configuration. An empty value means no SAT device,
     * and controleSAT stays null without any warning. An unknown model name or a library that
     * fails to load shows a warning, but startup goes on, so the screen still works without the
     * device.
     */
    private void inicializaSAT() {
        String sat = MaximaConfig.getInstance().getProperty("sat", "");
        if (sat == null || sat.isEmpty()) {
            return;
        }

        SatModelo satModelo = SatModelo.get(sat);

        if (satModelo == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Modelo de SAT não configurado no sistema.");
            return;
        }

        System.out.println("== MODELO SAT: " + satModelo);

        // LOAD SAT EQUIPAMENTO
        try {
            this.loadSAT(satModelo);
        } catch (MaximaException ex) {
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * An UnsatisfiedLinkError is an Error, not an exception. It is turned into a MaximaException
     * here so that inicializaSAT can show it as a warning instead of letting it go up through the
     * initialization code.
     */
    private void loadSAT(SatModelo satModelo) throws MaximaException {
        try {
            controleSAT = new ControleSAT(satModelo.getDll());
        } catch (UnsatisfiedLinkError ex) {
            throw new MaximaException("AVISO: Falha ao carregar DLL do equipamento SAT: " + satModelo.toString() + ".");
        }

    }

    /**
     * Public because other screens call it to start a fresh order; this class also calls it after
     * each successful close or cancel. The state fields are cleared before inicializaItem so that
     * the totals come out blank and the table empty. The view must already be in a window, because
     * the close handler is taken from the vBox's stage; setOnCloseRequest replaces any handler set
     * by an earlier call.
     */
    public void inicializaPedido() {
        atalho = false;
        
        cbbTipoMovimentacao.setDisable(false);
        btnCancelaPedido.setDisable(false);
        btnAbreOrcamento.setDisable(false);
        btnAbrePedido.setDisable(false);
        btnClientePesquisa.setDisable(false);
        btnVendedorPesquisa.setDisable(false);
        tfClientePesquisa.setDisable(false);
        tfObservacaoPedido.setText("");
        cliente = null;
        vendedor = null;
        pedido = null;
        inicializaItem();
        loadDadosCliente();
        loadDadosVendedor();
        // The configuration flag picks which movement type a new order starts with: a quote when
        // it is set, a sale otherwise.
        if (MaximaConfig.getOrcamento()) {
            cbbTipoMovimentacao.getSelectionModel().select(TipoMovimentacao.ORCAMENTO);
        } else {
            cbbTipoMovimentacao.getSelectionModel().select(TipoMovimentacao.PEDIDO_VENDA);
        }
        tfDataEmissao.setText(MaximaDate.getData(LocalDate.now()));
        tfNumeroPedido.setText("NOVO PEDIDO");
        tfOrdemCompra.setText("");

        Stage stage = (Stage) this.vBox.getScene().getWindow();

        stage.setOnCloseRequest(event -> {
            this.closeWindowEvent(event);
        });

        // The loadDados calls above move the focus to the client or seller fields; this last
        // request puts it on the movement type, the first field in the Enter-key chain.
        cbbTipoMovimentacao.requestFocus();
    }

    /**
     * Refreshes everything that depends on the order after any change to it: the product selection
     * is cleared, the totals are redrawn from pedido, the item table is reloaded and the line
     * fields go back to their defaults. With produto null, loadDadosProduto leaves the focus on
     * the product search field.
     */
    private void inicializaItem() {
        produto = null;
        loadValoresTotais();
        loadItens();
        loadDadosProduto();
    }

    /**
     * Items come only from the service, so an order without an id shows an empty table. Because
     * each call binds a new list, any code holding the previous pedidoItemList keeps a stale copy.
     */
    private void loadItens() {
        pedidoItemList = FXCollections.observableArrayList();
        pedidoItemList.clear();

        if (pedido != null && pedido.getId() != null) {
            List<PedidoItem> list = pedidoService.itens(pedido);
            pedidoItemList.addAll(list);
        }
        tabela.setItems(pedidoItemList);
    }

    /**
     * The first valid line creates the order through pedidoService.inicia, using the seller,
     * client, issue date, movement type and purchase order shown on screen. The line is then added
     * through pedidoService.addItem, which returns the updated order. A negative quantity is sent
     * as an exchange: for example "-2" makes isTroca true and "2" makes it false. On a service
     * error the focus goes back to the product search field with its text selected, so the user
     * can type over it.
     */
    private void addItem() {
        if (!validaItemForm()) {
            return;
        }

        if (pedido == null || pedido.getId() == null) {
            if (!validaPedidoNovo()) {
                return;
            }
            try {
                pedido = pedidoService.inicia(vendedor,
                        cliente,
                        MaximaDate.convertToLocalDate(tfDataEmissao.getText()),
                        cbbTipoMovimentacao.getSelectionModel().getSelectedItem(),
                        MaximaUtils.getText(tfOrdemCompra.getText()));
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
            
            // Once an order exists, opening another sale or quote is disabled so that it cannot
            // overwrite the order being built; inicializaPedido enables both buttons again.
            btnAbreOrcamento.setDisable(true);
            btnAbrePedido.setDisable(true);
        }

        try {
            BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
            boolean isTroca = (quantidade.compareTo(BigDecimal.ZERO) < 0);

            pedido = pedidoService.addItem(pedido,
                    vendedor,
                    produto,
                    quantidade,
                    MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText()),
                    MaximaNumber.moneyToBigDecimal(tfDesconto.getText()),
                    MaximaUtils.getText(tfObservacao.getText()),
                    false,
                    isTroca);

            inicializaItem();
        } catch (MaximaException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());

            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
        }
    }

    /**
     * Opens the item edit dialog as a modal window. After it closes, the order is read again by
     * id, because the dialog changes the item through its own controller and the totals here would
     * otherwise be stale. Table rows exist only when loadItens loaded them from an order with an
     * id, so pedido is set whenever an item is selected.
     */
    private void editaItem() {
        PedidoItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }

        try {
            Stage form = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/estoque/vendaProduto/PedidoItemEditaForm.fxml",
                    "Edição de produto");
            PedidoItemEditaFormController controller = (PedidoItemEditaFormController) form.getUserData();
            controller.inicializa(item);
            form.showAndWait();

            pedido = pedidoService.getById(pedido.getId());
            inicializaItem();
        } catch (IOException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o módulo: 'PedidoItemEditaForm.fxml'.");
        }
    }

    /**
     * Asks for confirmation, showing the item number. The service deletes the line and returns the
     * updated order, which replaces the field before the screen is refreshed.
     */
    private void deleteItem() {
        PedidoItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }

        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja remover o item: '" + item.getNumItem() + "' ?")) {
            return;
        }

        try {
            pedido = pedidoService.deleteItem(item);
            MaximaAlert.informe(stageManager, "Item removido com sucesso.");
            inicializaItem();
        } catch (MaximaException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Every line in a return must have a negative quantity. All offending lines are gathered into
     * one warning: for example, item 1 with 2 and item 3 with 0 give two message lines, and
     * nothing is saved. After that check, the closing dialog supplies a DevolucaoTipo; a null
     * result means the dialog closed without a choice, and the order stays open. A successful save
     * resets the screen for a new order.
     */
    private void finalizaDevolucao() {
        boolean erro = false;
        String mensagemErro = "";
        for (PedidoItem item : pedidoItemList) {
            if (item.getQuantidade().compareTo(BigDecimal.ZERO) >= 0) {
                erro = true;
                mensagemErro += "Item " + item.getNumItem() + ": Quantidade deve ser um número negativo.\n";
            }
        }

        if (erro) {
            MaximaAlert.aviso(stageManager, "AVISO: " + mensagemErro);
            return;
        }

        DevolucaoTipo devolucaoTipo;

        try {
            Stage formDevolucao = new MaximaDialogFX().createWindowUndecaredForm_(stageManager,
                    (Stage) vBox.getScene().getWindow(),
                    "/fxml/estoque/vendaProduto/DevolucaoFechamentoForm.fxml", "");
            DevolucaoFechamentoFormController controller = (DevolucaoFechamentoFormController) formDevolucao.getUserData();
            formDevolucao.showAndWait();

            devolucaoTipo = controller.getDevolucaoTipo();
        } catch (IOException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o fechamento de devolução.");
            return;
        }

        if (devolucaoTipo == null) {
            return;
        }

        try {
            devolucaoService.salva(pedido, devolucaoTipo);
            MaximaAlert.informe(stageManager, "Devolução efetuada com sucesso.");
            inicializaPedido();
        } catch (MaximaValidacaoException | MaximaException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
        }

    }

    /**
     * validaPedidoForm must pass, which requires a type, a seller, a client and at least one line.
     * The chosen type is copied onto the order, and a negative total is accepted only for
     * DEVOLUCAO: a total of -35.00 with PEDIDO_VENDA stops with a warning. The client, seller and
     * note are saved before dispatching, so they are stored whichever closing path follows.
     */
    private void finalizaPedido() {
        if (!validaPedidoForm()) {
            return;
        }

        // For orders opened through abrePedidoVenda or abreOrcamento the combo is disabled, so
        // this copies back the type that was loaded with the order.
        this.pedido.setTipoMovimentacao(cbbTipoMovimentacao.getSelectionModel().getSelectedItem());

        //VALIDA VALOR TOTAL PEDIDO X TIPO MOVIMENTACAO
        if (this.pedido.getTotal().compareTo(BigDecimal.ZERO) < 0 && !this.pedido.getTipoMovimentacao().equals(TipoMovimentacao.DEVOLUCAO)) {
            MaximaAlert.aviso(stageManager, "AVISO: Pedido deve ser do tipo: DEVOLUÇÃO.");
            return;
        }

        if (this.pedido.getTipoMovimentacao().equals(TipoMovimentacao.DEVOLUCAO)) {
            this.pedido.setDevolucao(Boolean.TRUE);
        }

        //SALVA VENDEDOR / CLIENTE / OBSERVAÇÃO
        this.pedido.setCliente(cliente);
        this.pedido.setVendedor(vendedor);
        this.pedido.setObservacao(MaximaUtils.getText(tfObservacaoPedido.getText()));
        // The service returns the stored instance, which replaces the field so that the closing
        // steps below work on the saved state.
        this.pedido = pedidoService.salva(this.pedido);

        TipoMovimentacao tipoMovimentacao = cbbTipoMovimentacao.getSelectionModel().getSelectedItem();

        // The checks below are separate ifs, but the selected type can equal only one constant, so
        // at most one closing path runs.
        if (tipoMovimentacao.equals(TipoMovimentacao.PEDIDO_VENDA)) {
            finalizaVenda(tipoMovimentacao);
        }

        if (tipoMovimentacao.equals(TipoMovimentacao.CONSIGNADO)) {
            MaximaAlert.aviso(stageManager, "Aviso: Ocorreu um erro ao salvar consignado.\nQuery no banco de dados não pode ser executada.");
            return;
        }

        if (tipoMovimentacao.equals(TipoMovimentacao.ORCAMENTO)) {
            finalizaOrcamento();
        }

        if (tipoMovimentacao.equals(TipoMovimentacao.DEVOLUCAO)) {
            finalizaDevolucao();
        }                
    }

    /**
     * Saves the order as a consignment sale. When no client is chosen it uses the default client
     * from the configuration, then offers to print and resets the screen; a service error leaves
     * the order open and shows the message.
     */
    private void finalizaConsignado() {
        try {
            VendaProduto vendaProduto = vendaProdutoService.salva(pedido,
                    (cliente == null) ? conf.getCliente() : cliente, TipoMovimentacao.CONSIGNADO);

            if (MaximaAlert.SIM_NAO(stageManager, "Consignado salvo com sucesso. Deseja imprimir?")) {
                vendaProdutoService.imprimeVenda(vendaProduto);
            }

            inicializaPedido();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVVendedorFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Falha ao finalizar a condicional.\n" + ex.getMessage());
        }
    }

    /**
     * A quote cannot carry returned goods: any non-zero return value on the order blocks it. The
     * options dialog returns null when closed, FINALIZAR to store the order as a quote with
     * optional printing, or ORCAMENTO_PARA_VENDA to hand over to finalizaVenda as a PEDIDO_VENDA.
     * On a save error the order stays on screen.
     */
    private void finalizaOrcamento() {
        if (this.pedido.getValorDevolucao().compareTo(BigDecimal.ZERO) != 0) {
            MaximaAlert.aviso(stageManager, "AVISO: Não é permitido o lançamento de devolução para ORÇAMENTO.");
            return;
        }

        PedidoFechamentoTipo fechamentoTipo = null;

        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager,
                    (Stage) this.vBox.getScene().getWindow(),
                    "/fxml/estoque/vendaProduto/OrcamentoFechamentoOpcoesForm.fxml", "");
            OrcamentoFechamentoOpcoesFormController controller = (OrcamentoFechamentoOpcoesFormController) form.getUserData();
            form.showAndWait();

            fechamentoTipo = controller.getPedidoFechamentoTipo();
        } catch (IOException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não é possível finalizar o orçamento. (Falha no software)");
            return;
        }

        if (fechamentoTipo == null) {
            return;
        }

        //FINALIZA ORÇAMENTO
        if (fechamentoTipo.equals(PedidoFechamentoTipo.FINALIZAR)) {
            try {
                Orcamento orcamento = orcamentoService.salva(pedido, cliente);
                MaximaAlert.informe(stageManager, "Orçamento realizado com sucesso.");

                if (MaximaAlert.SIM_NAO(stageManager, "Deseja imprimir o orçamento?")) {
                    orcamentoService.imprime(orcamento);
                }

                inicializaPedido();
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao salvar orçamento.\n" + ex.getMessage());
            }
        }

        //TRANSFORMA ORÇAMENTO -> PEDIDO VENDA
        if (fechamentoTipo.equals(PedidoFechamentoTipo.ORCAMENTO_PARA_VENDA)) {
            this.finalizaVenda(TipoMovimentacao.PEDIDO_VENDA);
        }
    }

    /**
     * The inner try handles the IOException from loading the options dialog; the outer one catches
     * the MaximaException from the services. FINALIZAR saves the sale directly. FATURAR opens the
     * billing form, and its controller supplies the resulting sale, which is null when the user
     * leaves without billing. The movement type passed in lets a quote be stored as a sale.
     */
    private void finalizaVenda(TipoMovimentacao tipoMovimentacao) {
        try {
            PedidoFechamentoTipo pedidoFechamentoTipo;

            try {
                Stage formOpcoes = new MaximaDialogFX().createWindowUndecaredForm_(stageManager,
                        (Stage) vBox.getScene().getWindow(),
                        "/fxml/estoque/vendaProduto/PedidoFechamentoOpcoesForm.fxml", "");
                PedidoFechamentoOpcoesFormController controller = (PedidoFechamentoOpcoesFormController) formOpcoes.getUserData();
                formOpcoes.showAndWait();

                pedidoFechamentoTipo = controller.getPedidoFechamentoTipo();
            } catch (IOException ex) {
                Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo para fechamento de pedido.");
                return;
            }

            if (pedidoFechamentoTipo == null) {
                return;
            }

            VendaProduto vendaProduto = null;

            if (pedidoFechamentoTipo.equals(PedidoFechamentoTipo.FINALIZAR)) {
                vendaProduto = vendaProdutoService.salva(pedido, cliente, tipoMovimentacao);
                MaximaAlert.informe(stageManager, "Pedido finalizado com sucesso.");
            }

            if (pedidoFechamentoTipo.equals(PedidoFechamentoTipo.FATURAR)) {
                try {
                    Stage faturamentoForm = new MaximaDialogFX().createWindowForm(stageManager,
                            "/fxml/estoque/vendaProduto/PedidoFaturamentoForm.fxml",
                            "Faturamento Pedido");
                    PedidoFaturamentoFormController controller = (PedidoFaturamentoFormController) faturamentoForm.getUserData();
                    controller.inicializaPedido(pedido);
                    faturamentoForm.showAndWait();

                    vendaProduto = controller.getVendaProduto();

                } catch (IOException ex) {
                    Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
                    MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o módulo de faturamento do pedido [ PedidoFaturamentoForm.fxml ].\n" + ex.getMessage());
                    return;
                }
            }

            // Without a sale the order is left open: it is read again because the billing form may
            // have changed it, and the screen is refreshed instead of reset.
            if (vendaProduto == null) {
                pedido = pedidoService.getById(pedido.getId());
                inicializaItem();
                return;
            }

            if (MaximaAlert.SIM_NAO(stageManager, "Deseja imprimir o pedido?")) {
                vendaProdutoService.imprimeVenda(vendaProduto);
            }

            inicializaPedido();
        } catch (MaximaException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Only an order that has been stored needs confirmation and a service cancel. A screen without
     * an order id is simply reset. If the cancel fails, the method returns before
     * inicializaPedido, so the order stays on screen.
     */
    private void cancelaPedido() {
        //CANCELA PEDIDO 
        if (this.pedido != null && this.pedido.getId() != null) {
            if (!MaximaAlert.SIM_NAO(stageManager, "Deseja cancelar o pedido em andamento?")) {
                return;
            }

            try {
                pedidoService.cancela(this.pedido);
                MaximaAlert.informe(stageManager, "Pedido cancelado com sucesso.");
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
                return;
            }
        }

        inicializaPedido();
    }

    /**
     * The user picks an existing sale. A sale with no linked order gets one from
     * pedidoService.create, and the sale is then read again so that getPedido returns it. For an
     * order that is not excluded, the type combo, cancel and open buttons are locked while the
     * client can still be changed. The number shown is the sale's id, not the order's.
     */
    private void abrePedidoVenda() {
        try {
            Stage form = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/estoque/vendaProduto/PedidoVendaAbreForm.fxml",
                    "Abrir Pedido Venda");
            PedidoVendaAbreFormController controller = (PedidoVendaAbreFormController) form.getUserData();
            controller.inicializa();
            form.showAndWait();

            VendaProduto vendaProduto = controller.getVendaProduto();
            System.out.println("*** VENDA: " + vendaProduto);

            if (vendaProduto == null) {
                return;
            }

            if (vendaProduto.getPedido() == null) {
                pedidoService.create(vendaProduto);
                vendaProduto = vendaProdutoService.getById(vendaProduto.getId());
            }

            if (!vendaProduto.getPedido().getExcluido()) {
                cbbTipoMovimentacao.setDisable(true);
                btnCancelaPedido.setDisable(true);
                btnAbreOrcamento.setDisable(true);
                btnAbrePedido.setDisable(true);
                btnClientePesquisa.setDisable(false);
                tfClientePesquisa.setDisable(false);

                carregaPedido(vendaProduto.getPedido(), vendaProduto.getId().toString());

                // The result is ignored; the call only marks missing seller, client or items with
                // the error style so the user can see what is needed before closing.
                validaPedidoForm();
                return;
            }

            MaximaAlert.aviso(stageManager, "Pedido excluído ou desativado.\nNão é possível continuar.");

        } catch (IOException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o form 'PedidoVendaAbreForm.fxml'");
        }
    }

    /**
     * Works like abrePedidoVenda, but for quotes: a quote without an order gets one created, is
     * read again, and when its order is not excluded it is loaded with the quote's id as the
     * number shown.
     */
    private void abreOrcamento() {
        try {
            Stage form = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/estoque/vendaProduto/OrcamentoAbreForm.fxml",
                    "Abrir Orçamento");
            OrcamentoAbreFormController controller = (OrcamentoAbreFormController) form.getUserData();
            controller.inicializa();
            form.showAndWait();

            Orcamento orcamento = controller.getOrcamento();
            System.out.println("=== Orçamento: " + orcamento);

            if (orcamento == null) {
                return;
            }

            if (orcamento.getPedido() == null) {
                pedidoService.create(orcamento);
                orcamento = orcamentoService.getById(orcamento.getId());
            }

            if (!orcamento.getPedido().getExcluido()) {
                cbbTipoMovimentacao.setDisable(true);
                btnCancelaPedido.setDisable(true);
                btnAbreOrcamento.setDisable(true);
                btnAbrePedido.setDisable(true);
                btnClientePesquisa.setDisable(false);
                tfClientePesquisa.setDisable(false);

                carregaPedido(orcamento.getPedido(), orcamento.getId().toString());

                validaPedidoForm();
                return;
            }

            MaximaAlert.aviso(stageManager, "Pedido excluído ou desativado.\nNão é possível continuar.");

        } catch (IOException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o form 'PedidoVendaAbreForm.fxml'");
        }
    }

    /**
     * With no order all four totals are blank; otherwise the products, freight, discount and total
     * from the stored order are shown with two decimals.
     */
    private void loadValoresTotais() {
        if (pedido == null) {
            tfValorProdutos.setText("");
            tfValorFrete.setText("");
            tfValorDesconto.setText("");
            tfValorTotal.setText("");
        } else {
            tfValorProdutos.setText(MaximaNumber.bigDecimalToString(pedido.getValorProdutos(), 2));
            tfValorFrete.setText(MaximaNumber.bigDecimalToString(pedido.getFrete(), 2));
            tfValorDesconto.setText(MaximaNumber.bigDecimalToString(pedido.getDesconto(), 2));
            tfValorTotal.setText(MaximaNumber.bigDecimalToString(pedido.getTotal(), 2));
        }
    }

    /**
     * Checks every field even after one fails, so that all bad fields get the "error" style class
     * at once. A quantity that is zero or unreadable is invalid. Negative quantities are allowed,
     * except that under DEVOLUCAO a positive one is rejected: "3" fails and "-3" passes. Price and
     * discount may be zero but not negative.
     */
    private boolean validaItemForm() {
        boolean valido = true;

        if (produto == null) {
            tfProdutoPesquisa.getStyleClass().add("error");
            tfProdutoNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfProdutoPesquisa.getStyleClass().remove("error");
            tfProdutoNome.getStyleClass().remove("error");
        }

        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());

        if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) == 0) {
            tfQuantidade.getStyleClass().add("error");
            valido = false;
        } else {
            TipoMovimentacao tipoMovimentacao = cbbTipoMovimentacao.getSelectionModel().getSelectedItem();

            if (tipoMovimentacao != null
                    && tipoMovimentacao.equals(TipoMovimentacao.DEVOLUCAO)
                    && quantidade.compareTo(BigDecimal.ZERO) > 0) {
                tfQuantidade.getStyleClass().add("error");
                valido = false;
            } else {
                tfQuantidade.getStyleClass().remove("error");
            }
        }

        BigDecimal precoUnitario = MaximaNumber.quantidadeToBigDecimal(tfPrecoUnitario.getText());

        if (precoUnitario == null || precoUnitario.compareTo(BigDecimal.ZERO) < 0) {
            tfPrecoUnitario.getStyleClass().add("error");
            valido = false;
        } else {
            tfPrecoUnitario.getStyleClass().remove("error");
        }

        BigDecimal desconto = MaximaNumber.moneyToBigDecimal(tfDesconto.getText());

        if (desconto == null || desconto.compareTo(BigDecimal.ZERO) < 0) {
            tfDesconto.getStyleClass().add("error");
            valido = false;
        } else {
            tfDesconto.getStyleClass().remove("error");
        }

        return valido;
    }

    /**
     * The combo includes a null entry, so no type being selected is possible and is flagged here.
     * Like validaItemForm, it checks every condition so that all missing fields are styled
     * together.
     */
    private boolean validaPedidoForm() {
        boolean valido = true;

        if (cbbTipoMovimentacao.getSelectionModel().getSelectedItem() == null) {
            cbbTipoMovimentacao.getStyleClass().add("error");
            valido = false;
        } else {
            cbbTipoMovimentacao.getStyleClass().remove("error");
        }

        if (vendedor == null) {
            tfVendedorPesquisa.getStyleClass().add("error");
            tfVendedorNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfVendedorPesquisa.getStyleClass().remove("error");
            tfVendedorNome.getStyleClass().remove("error");
        }

        if (cliente == null) {
            tfClientePesquisa.getStyleClass().add("error");
            tfClienteNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfClientePesquisa.getStyleClass().remove("error");
            tfClienteNome.getStyleClass().remove("error");
        }

        if (pedidoItemList == null || pedidoItemList.isEmpty()) {
            tfProdutoPesquisa.getStyleClass().add("error");
            tfProdutoNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfProdutoPesquisa.getStyleClass().remove("error");
            tfProdutoNome.getStyleClass().remove("error");
        }

        return valido;
    }

    /**
     * Before the order is created only the seller and client are needed; the movement type is read
     * from the combo when pedidoService.inicia is called.
     */
    private boolean validaPedidoNovo() {
        boolean valido = true;

        if (vendedor == null) {
            tfVendedorPesquisa.getStyleClass().add("error");
            tfVendedorNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfVendedorPesquisa.getStyleClass().remove("error");
            tfVendedorNome.getStyleClass().remove("error");
        }

        if (cliente == null) {
            tfClientePesquisa.getStyleClass().add("error");
            tfClienteNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfClientePesquisa.getStyleClass().remove("error");
            tfClienteNome.getStyleClass().remove("error");
        }

        return valido;
    }

    /**
     * A live preview only: price times quantity rounded half-even to two decimals, with the line
     * discount ignored. For example, 0,25 × 0,5 = 0.125 becomes 0.12, and 2,50 × 1,5 gives 3.75.
     * The stored line total comes from pedidoService.addItem. Unreadable input clears the field.
     */
    private void calculaTotalItem() {
        BigDecimal precoUnitario = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());

        if (precoUnitario != null && quantidade != null) {
            BigDecimal totalItem = precoUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
            tfTotalItem.setText(MaximaNumber.bigDecimalToString(totalItem, 2));
        } else {
            tfTotalItem.setText(null);
        }
    }

    /**
     * The order is read again by id, while the seller and client come from the object passed in
     * rather than from the re-read copy. numeroPedido is only shown on screen. inicializaItem then
     * loads the lines and totals of the re-read order.
     */
    private void carregaPedido(Pedido pedido, String numeroPedido) {
        System.out.println("Carregar Pedido: " + numeroPedido);

        this.pedido = pedidoService.getById(pedido.getId());
        this.vendedor = pedido.getVendedor();
        this.cliente = pedido.getCliente();

        tfDataEmissao.setText(MaximaDate.getData(pedido.getDataEmissao()));
        cbbTipoMovimentacao.getSelectionModel().select(pedido.getTipoMovimentacao());
        tfNumeroPedido.setText(numeroPedido);
        tfOrdemCompra.setText(pedido.getOrdemCompra());
        tfObservacaoPedido.setText(pedido.getObservacao());

        loadDadosVendedor();
        loadDadosCliente();
        inicializaItem();
    }

    /**
     * PropertyValueFactory looks up JavaBean getters on PedidoItem by these names, so renaming a
     * property there breaks its column without a compile error. The four numeric columns are
     * formatted by ColumnNumberFormatter.
     */
    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("descricaoCompleta"));
        colItem.setCellValueFactory(new PropertyValueFactory<>("numItem"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colUnitario.setCellValueFactory(new PropertyValueFactory<>("precoUnitario"));
        colDesconto.setCellValueFactory(new PropertyValueFactory<>("desconto"));
        colTotalItem.setCellValueFactory(new PropertyValueFactory<>("precoTotal"));

        colQuantidade.setCellFactory(new ColumnNumberFormatter());
        colUnitario.setCellFactory(new ColumnNumberFormatter());
        colDesconto.setCellFactory(new ColumnNumberFormatter());
        colTotalItem.setCellFactory(new ColumnNumberFormatter());
    }

    /**
     * Printing is left entirely to the service; its errors are shown as warnings and the order on
     * screen is untouched.
     */
    private void imprimeUltimaVenda() {
        try {
            vendaProdutoService.imprimeUltimaVenda();
        } catch (MaximaException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Prints the latest stored SAT coupon again from its saved XML bytes. Any exception from
     * printing is caught and shown, together with its message.
     */
    private void imprimeUltimoCupom() {
        SatCFe cupom = satCFeService.getUltimo();

        if (cupom == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Cupom fiscal não encontrado.");
            return;
        }

        try {
            SatImpressaoController.imprimeCupom(cupom.getXml().getArquivo(), conf, cupom);
        } catch (Exception ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível imprimir cupom fiscal.\n" + ex.getMessage());
        }
    }

    /**
     * The OS flag from the configuration chooses which recent-sales window opens. Both receive the
     * SAT control, which may be null, and the configuration, and both block until they are closed.
     */
    private void loadVendas() {
        Boolean os = MaximaConfig.getOS();

        //LOAD NOVA TELA DE VENDAS OS
        if (os) {
            try {
                Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                        "/fxml/estoque/vendaProduto/VendaProdutoOS.fxml",
                        "Pedidos Recentes");
                VendaProdutoOSController controller = (VendaProdutoOSController) stage.getUserData();
                controller.inicializa(this.controleSAT, conf);
                stage.showAndWait();
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de vendas.\n" + ex.getMessage());
            }
            //LOAD TELA DE VENDAS PDV (PADRAO)
        } else {
            try {
                Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                        "/fxml/estoque/vendaProduto/VendaProdutoPDV.fxml",
                        "Pedidos Recentes");
                VendaProdutoPDVController controller = (VendaProdutoPDVController) stage.getUserData();
                controller.inicializa(this.controleSAT, conf);
                stage.showAndWait();
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de vendas.\n" + ex.getMessage());
            }
        }
    }
    
    /**
     * Sets up the Enter-key chain: movement type, purchase order, seller, then client and product
     * through the focus moves in loadDadosVendedor and loadDadosCliente, then note, quantity,
     * price or discount, and finally Enter in the discount field adds the line. Enter in each
     * search field runs the code lookup.
     */
    private void registraAcoes() {
        
        mnListaVendas.setOnAction(evt -> {
            loadVendas();
        });
        
        mnImprimeUltimoCupom.setOnAction(event -> {
            imprimeUltimoCupom();
        });

        mnImprimeUltimaVenda.setOnAction(event -> {
            imprimeUltimaVenda();
        });

        btnFinalizaPedido.setOnAction(event -> {
            finalizaPedido();
        });

        btnCancelaPedido.setOnAction(event -> {
            cancelaPedido();
        });

        btnAbrePedido.setOnAction(event -> {
            abrePedidoVenda();
        });
        
        btnAbreOrcamento.setOnAction(evt -> {
            abreOrcamento();
        });

        tfVendedorPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaVendedor();
            }
        });

        btnVendedorPesquisa.setOnAction(event -> {
            pesquisaVendedorForm();
        });

        tfClientePesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaCliente();
            }
        });

        btnClientePesquisa.setOnAction(event -> {
            pesquisaClienteForm();
        });

        tfProdutoPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaProduto();
            }
        });

        btnProdutoPesquisa.setOnAction(event -> {
            pesquisaProdutoForm();
        });

        btnProdutoAdd.setOnAction(event -> {
            addItem();
        });

        // F2 pressed anywhere inside the layout opens the client search dialog; the stage-level
        // filter in atalhos sees the same key first.
        vBox.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.F2) {
                pesquisaClienteForm();
            }
        });

        // Delete removes the selected line, the same as the context menu entry, including the
        // confirmation prompt.
        tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteItem();
            }
        });

        tabela.setContextMenu(getTableMenu());

        cbbTipoMovimentacao.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                tfOrdemCompra.requestFocus();
                tfOrdemCompra.selectAll();
            }
        });

        tfOrdemCompra.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                tfVendedorPesquisa.requestFocus();
                tfVendedorPesquisa.selectAll();
            }
        });

        tfObservacao.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                tfQuantidade.requestFocus();
                tfQuantidade.selectAll();
            }
        });

        // Enter or Tab moves to the price, or straight to the discount when price lock is on. The
        // total preview is recalculated on the way, so it is current when the focus leaves the
        // quantity field.
        tfQuantidade.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
                if (!conf.getBloqueaPrecoVenda()) {
                    tfPrecoUnitario.requestFocus();
                    tfPrecoUnitario.selectAll();
                } else {
                    tfDesconto.requestFocus();
                    tfDesconto.selectAll();
                }
                this.calculaTotalItem();
            }
        });

        // Recalculating on key release keeps the total preview up to date while the quantity is
        // being typed, not only after Enter.
        tfQuantidade.setOnKeyReleased(event -> {
            this.calculaTotalItem();
        });

        tfPrecoUnitario.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                tfDesconto.requestFocus();
                tfDesconto.selectAll();
                this.calculaTotalItem();
            }
        });

        tfPrecoUnitario.setOnKeyReleased(event -> {
            this.calculaTotalItem();
        });

        // Enter in the discount field ends the line: addItem validates it, creates the order if
        // needed and adds the item.
        tfDesconto.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                addItem();
            }
        });

    }
    
    /**
     * Applies an order-level discount. The dialog is seeded with the current percentage, derived
     * as discount × 100 ÷ product value at two decimals: a discount of 15.00 on 120.00 gives
     * 12.50. The value the dialog returns goes to atualizaDesconto, which returns the updated
     * order. pedido must already exist, because its values are read before the dialog opens.
     */
    private void desconto() {
        try {
            Stage formDesconto = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(),
                "/fxml/estoque/vendaProduto/DescontoForm.fxml", "");
            DescontoFormController controller = (DescontoFormController) formDesconto.getUserData();
            
            BigDecimal percentual = this.pedido.getDesconto()
                    .multiply(new BigDecimal(100))
                    .divide(this.pedido.getValorProdutos(), 2, RoundingMode.HALF_EVEN);
            
            controller.inicializa(this.pedido.getValorProdutos(), percentual, this.pedido.getDesconto());
            
            formDesconto.showAndWait();
            
            BigDecimal valorDesconto = controller.getDesconto();
            this.pedido = this.pedidoService.atualizaDesconto(this.pedido, valorDesconto, false);

            inicializaItem();
            
        } catch (IOException ex) {
            Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Erro ao abrir desconto.");
        } catch (MaximaException ex) {
            Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        } catch (MaximaDescontoException ex) {
            Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }
    
    /**
     * Public so the caller can pass the scene once it is shown. An event filter on the stage sees
     * key presses before the focused control does. Each action sets atalho to true, runs, then
     * sets it back to false; the mapped keys are F2 for product search, F5 to close the order, F6
     * to print the last sale, F7 for the discount, F10 to cancel, F11 for recent sales and F12 for
     * the fiscal coupon.
     */
    public void atalhos(Scene scene) {
        Stage stage = (Stage) scene.getWindow();
        stage.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            try {
                if (!atalho) {
                    if (event.getCode() == KeyCode.F2) { //ADICIONA ITEM
                        atalho = true;
                        tfProdutoPesquisa.requestFocus();
                        tfProdutoPesquisa.selectAll();
                        atalho = false;
                    }

                    if (event.getCode() == KeyCode.F5) { //FINALIZA PEDIDO
                        atalho = true;
                        finalizaPedido();
                        atalho = false;
                    }

                    if (event.getCode() == KeyCode.F6) { //IMPRIME ÚLTIMA VENDA
                        atalho = true;
                        imprimeUltimaVenda();
                        atalho = false;
                    }

                    if (event.getCode() == KeyCode.F7) { //APLICA DESCONTO
                        atalho = true;
                        desconto();
                        atalho = false;
                    }

                    if (event.getCode() == KeyCode.F9) {
                        atalho = true;
                        atalho = false;
                    }

                    if (event.getCode() == KeyCode.F10) { //CANCELA PEDIDO
                        atalho = true;
                        cancelaPedido();
                        atalho = false;
                    }

                    if (event.getCode() == KeyCode.F11) { //LISTA PEDIDOS RECENTES
                        atalho = true;
                        loadVendas();
                        atalho = false;
                    }

                    if (event.getCode() == KeyCode.F12) { //EMITE CUMPOM DA ÚLTIMA VENDA
                        atalho = true;
                        emiteCupomUltimaVenda();
                        atalho = false;
                    }
                }
                
            } catch (Exception e) {
                atalho = false;
            }
        });
    }
    
    /**
     * Works on the latest sale of this register, whose id comes from the "caixa_id" property. The
     * sale must be billed, not excluded, and have neither a SAT nor an NFC-e coupon. A CPF or CNPJ
     * dialog closed without finishing stops the process. A coupon type of "sat", in any letter
     * case, sends the coupon through SAT; any other value sends an NFC-e.
     */
    private void emiteCupomUltimaVenda() {
        VendaProduto ultimaVenda = vendaProdutoService.getUltima(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id")));

        if (!ultimaVenda.isFaturado()) {
            MaximaAlert.aviso(stageManager, "AVISO: Pedido não faturado. Não pode ser emitido cupom fiscal.");
            return;
        }

        if (ultimaVenda.isExcluida()) {
            MaximaAlert.aviso(stageManager, "AVISO: Pedido excluído. Não pode ser emitido cupom fiscal.");
            return;
        }

        if (ultimaVenda.getSatCFe() == null && ultimaVenda.getNfce() == null) {
            String nome;
            String cpf;

            //LOAD DADOS CF ou CNPJ
            try {
                Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                        "/fxml/fiscal/CPFForm.fxml",
                        "CPF ou CNPJ");
                CPFFormController controller = (CPFFormController) stage.getUserData();
                controller.inicializa();
                stage.showAndWait();

                if (!controller.isFinalizado()) {
                    return;
                }

                nome = controller.getNome();
                cpf = controller.getCpf();
            } catch (IOException ex) {
                Logger.getLogger(VendaProdutoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de CPF ou CNPJ.");
                return;
            }

            if (MaximaConfig.getCupomTipo().equalsIgnoreCase("sat")) {
                emiteCupomSAT(ultimaVenda, cpf, nome);
            } else {
                emiteCupomNFCe(ultimaVenda, cpf, nome);
            }

        } else {
            MaximaAlert.aviso(stageManager, "Cupom fiscal já emitido para a venda selecioanda. Não é permitido a operação.");
        }
    }

    //EMITE CUPOM NFCE + IMPRIME CUPOM
    private void emiteCupomNFCe(VendaProduto ultimaVenda, String cpf, String nome) {
        // NFCeImportaVenda turns the sale, its lines and its billing entries into the header,
        // issuer, recipient, items and payments. The note is saved, and after a pause its status
        // is queried. On any failure, a note already created is deleted and the reference cleared,
        // so the printing step is skipped. Only a note whose status is AUTORIZADA is printed.
        NFCeCabecalho nfce = null;
        try {
            List<VendaProdutoItem> list = vendaProdutoService.listItens(ultimaVenda);
            List<VendaProdutoFaturamento> faturamentos = vendaProdutoService.listaFaturamentos(ultimaVenda);

            //IMPORTA DADOS DA VENDA
            NFCeImportaVenda nFCeImportaVenda = new NFCeImportaVenda(conf, nFCeService);
            nfce = nFCeImportaVenda.getNFCe(ultimaVenda, list);
            NFCeEmitente emitente = nFCeImportaVenda.getEmitente();
            NFCeDestinatario destinatario = nFCeImportaVenda.getDestinatario(cpf, nome);
            List<NFCeDetalhe> itens = nFCeImportaVenda.getItensNFe(ultimaVenda, list, ncmService);
            List<NFCePagamento> pagamentos = nFCeImportaVenda.pagamentos(faturamentos);

            //SALVA NOTA FISCAL
            nfce = nFCeService.salva(nfce, emitente, destinatario, itens, pagamentos, ultimaVenda, conf);

            // A fixed three-second pause before the status query; it blocks the calling thread,
            // which here is the JavaFX thread, so the screen does not respond meanwhile.
            Thread.sleep(3000L);

            //VALIDA STATUS
            nfce = nFCeService.consultaStatus(nfce);

        } catch (MaximaException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao gerar Cupom Fiscal Consumidor");

            // nfce is non-null only if the import step returned a note, so the delete removes
            // whatever record this run created; a failure in that delete is only logged.
            if (nfce != null) {
                try {
                    nFCeService.delete(nfce);
                } catch (MaximaException ex1) {
                    Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex1);
                }
                nfce = null;
            }

        } catch (Exception ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao validar o xml do Cupom Fiscal Consumidor");

            if (nfce != null) {
                try {
                    nFCeService.delete(nfce);
                } catch (MaximaException ex1) {
                    Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex1);
                }
                nfce = null;
            }
        }

        // A note that is rejected or still pending is not printed; its status stays as the query
        // returned it.
        if (nfce != null && nfce.getStatusNota().equals(NFeStatus.AUTORIZADA)) {
            try {
                nFCeService.imprime(nfce, conf);
            } catch (MaximaException ex) {
                Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Cupom Fiscal Não Impresso.\n" + ex.getMessage());
            }
        }
    }

    //EMITE CUPOM SAT + IMPRIME CUPOM
    private void emiteCupomSAT(VendaProduto ultimaVenda, String cpf, String nome) {
        // Builds the sale XML for the SAT device and sends it through SATController, and
        // tratarResultadoVenda turns the reply into the coupon file bytes. The emitted XML is then
        // read back from a fixed local file and parsed so the header, items and payments can be
        // stored with the raw bytes and the sale. Any failure ends the method before printing.
        byte[] arquivoCupom = null;
        SatCFe satCFe;
        try {
            String xmlEnvio = SatEnviaController.convertVendaProdutoToXmlCupom(ncmService, ultimaVenda,
                    vendaProdutoService.listItens(ultimaVenda),
                    vendaProdutoService.listaFaturamentos(ultimaVenda),
                    conf,
                    MaximaConfig.getInstance().getProperty("caixa_id", "1"),
                    cpf, nome);

            String xmlCupomEmitido = new SATController(controleSAT, conf).emiteCupom(xmlEnvio);

            arquivoCupom = SatEnviaController.tratarResultadoVenda(xmlCupomEmitido, conf);

            SatCFeXml satCFeXml = new SatCFeXml();

            // When the result gives no bytes, the stored XML record is saved without a file.
            if (arquivoCupom != null) {
                satCFeXml.setArquivo(arquivoCupom);
            }

            String xmlCupom = ControleArquivos.lerBytesArquivo("C:/Maxima/ultimoCupom.xml");

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            // Namespace awareness is turned on so that element names in the coupon XML are parsed
            // with their namespaces.
            dbf.setNamespaceAware(true);
            // O XML do cupom não usa DOCTYPE; bloqueia entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();

            ByteArrayInputStream is = new ByteArrayInputStream(xmlCupom.getBytes(StandardCharsets.UTF_8));
            Document doc = db.parse(is);

            // The first child of the document is taken as the root element; this holds only when
            // no comment or processing instruction comes before the root.
            NodeList raizes = doc.getChildNodes();
            Node raiz = raizes.item(0);

            CFe xmlCFe = new CFe(raiz);
            satCFe = satCFeService.getSatCfeXmlCupom(xmlCFe);
            List<SatCFeItem> itens = satCFeService.getSatCfeItemXmlCupom(xmlCFe);
            List<SatCFePagamento> parcelas = satCFeService.getSatCfePagamento(xmlCFe);

            // The device's reply and the parsed file are stored together and linked to the sale,
            // which is what makes emiteCupomUltimaVenda refuse a second coupon for it.
            satCFe = satCFeService.salvaCupom(satCFe, itens, parcelas, satCFeXml, ultimaVenda);
        } catch (Exception ex) {
            Logger.getLogger(VendaProdutoPDVController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao emitir cupom fiscal.\n" + ex.getMessage());
            return;
        }

        //IMPRIME CUPOM
        try {
            // A print failure after a saved coupon is reported as emitted but not printed; the
            // coupon can be printed again from the menu through imprimeUltimoCupom.
            SatImpressaoController.imprimeCupom(arquivoCupom, conf, satCFe);
        } catch (Exception ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Cupom fiscal emitido com sucesso.\nAVISO:Falha ao imprimir cupom fiscal.");
        }
    }

    /**
     * Both entries reuse editaItem and deleteItem, so the edit and remove rules are the same from
     * the menu and from the keyboard.
     */
    private ContextMenu getTableMenu() {
        ContextMenu cm = new ContextMenu();

        MenuItem menuEdita = new MenuItem("Editar Item");
        menuEdita.setOnAction(event -> {
            editaItem();
        });
        cm.getItems().add(menuEdita);

        MenuItem menuRemove = new MenuItem("Remover Item");
        menuRemove.setOnAction(event -> {
            deleteItem();
        });
        cm.getItems().add(menuRemove);

        return cm;
    }

    /**
     * The same search icon is used for the seller, client and product buttons; the add button gets
     * the new-item icon.
     */
    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnVendedorPesquisa.setGraphic(maximaIcone.getPesquisa());
        btnClientePesquisa.setGraphic(maximaIcone.getPesquisa());
        btnProdutoPesquisa.setGraphic(maximaIcone.getPesquisa());
        btnProdutoAdd.setGraphic(maximaIcone.getIconeNovo());
    }

    /**
     * A null first entry gives the combo a blank choice; validaPedidoForm flags a null selection
     * when the order is closed.
     */
    private void carregaCombos() {
        List<TipoMovimentacao> tipoMovimentacaos = new ArrayList<>();
        tipoMovimentacaos.add(null);
        tipoMovimentacaos.addAll(TipoMovimentacao.comboPedido());
        
        cbbTipoMovimentacao.setItems(FXCollections.observableArrayList(tipoMovimentacaos));
    }

    /**
     * The typed code is looked up as a barcode first, then as an internal code, where only a
     * single match is taken. Two products sharing the code "123", or no match at all, open the
     * search dialog seeded with the typed text.
     */
    private void pesquisaProduto() {
        String produtoCodigo = this.tfProdutoPesquisa.getText().trim();

        if (produtoCodigo.isEmpty()) {
            return;
        }

        //PESQUISA POR CODIGO BARRAS
        this.produto = this.produtoService.getByCodigoBarras(produtoCodigo);

        //PESQUISA POR CODIGO INTERNO
        if (this.produto == null) {
            List<Produto> produtos = this.produtoService.getByCodigoInterno(produtoCodigo);

            if (produtos != null && produtos.size() == 1) {
                this.produto = produtos.get(0);
            }
        }

        if (this.produto != null) {
            //PRODUTO ENCONTRADO
            this.loadDadosProduto();
        } else {
            //LOAD FORM PARA SELEÇÃO DE PRODUTO
            this.pesquisaProdutoForm();
        }
    }

    /**
     * A dialog closed without a choice sets produto to null, and loadDadosProduto then clears the
     * line fields.
     */
    private void pesquisaProdutoForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/estoque/produto/ProdutoPesquisa.fxml",
                    "Pesquisa de produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            controller.setValorPesquisa(this.tfProdutoPesquisa.getText().trim());
            stage.showAndWait();

            this.produto = controller.getProdutoSelecionado();
            this.loadDadosProduto();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ProdutoPesquisa.fxml'");
        }
    }

    /**
     * A found product fills in its code, its uppercased name and its sale price, then moves to the
     * note field; quantity and discount keep their current values. With no product, the line goes
     * back to quantity 1, discount 0,00 and the search field.
     */
    private void loadDadosProduto() {
        if (produto != null) {
            tfProdutoPesquisa.setText(produto.getCodigo());
            tfProdutoNome.setText(produto.getNome().toUpperCase());
            tfPrecoUnitario.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
            tfObservacao.requestFocus();
            tfObservacao.selectAll();
        } else {
            tfProdutoNome.setText("");
            tfProdutoPesquisa.setText("");
            tfObservacao.setText("");
            tfQuantidade.setText("1");
            tfPrecoUnitario.setText("");
            tfDesconto.setText("0,00");
            tfTotalItem.setText("");
            tfProdutoPesquisa.requestFocus();
        }
    }

    /**
     * Numeric input shorter than eight characters is taken as a client id: "123" loads client 123.
     * An inactive client is refused and the selection cleared. Longer input such as an
     * eleven-digit document number, or text that does not parse, goes to the search dialog
     * together with the typed value.
     */
    private void pesquisaCliente() {
        String clienteCodigo = this.tfClientePesquisa.getText().trim();

        if (clienteCodigo.isEmpty()) {
            return;
        }
        
        //PESQUISA CLIENTE POR CODIGO
        System.out.println("==== cliente size carateres: " + clienteCodigo.length());
        // The empty NumberFormatException catch lets non-numeric short input fall through to the
        // search dialog below.
        if (clienteCodigo.length() < 8) {
            try {
                Long clienteCodigoNumero = Long.valueOf(clienteCodigo);
                Cliente clientePesquisa = this.clienteService.getById(clienteCodigoNumero);
                if (clientePesquisa != null) {
                    if (clientePesquisa.getAtivo()) {
                        this.cliente = clientePesquisa;
                    } else {
                        MaximaAlert.aviso(stageManager, "AVISO: Cliente desativado. Não é possível selecionar esse cliente.");
                        this.cliente = null;
                    }
                } else {
                    this.cliente = null;
                    MaximaAlert.aviso(stageManager, "Código de cliente não encontrado.");
                    this.tfClientePesquisa.requestFocus();
                    this.tfClientePesquisa.selectAll();
                }
    
                this.loadDadosCliente();
                return;
            } catch (NumberFormatException ex) {}
        }
        
        //PESQUISA CLIENTE
        this.pesquisaClienteForm();
        
    }

    /**
     * The current client is kept when the dialog returns null. Unlike pesquisaCliente, the
     * dialog's choice is not checked here for being active.
     */
    private void pesquisaClienteForm() {
        Cliente clientePesquisa = new ClientePesquisaForm().getCliente(stageManager, this.btnClientePesquisa.getScene(), tfClientePesquisa.getText().trim());
        if (clientePesquisa != null) {
            this.cliente = clientePesquisa;
            this.loadDadosCliente();
        }
    }

    /**
     * After a client is chosen the focus moves on to product search, continuing the Enter-key
     * chain; clearing it returns the focus to the client search field.
     */
    private void loadDadosCliente() {
        if (cliente != null) {
            tfClientePesquisa.setText(cliente.getId().toString());
            tfClienteNome.setText(cliente.getNome().toUpperCase());
            tfClienteTelefone.setText(cliente.getTelefone());
            tfClienteEndereco.setText(cliente.getEnderecoCompleto());
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
        } else {
            tfClienteNome.setText("");
            tfClientePesquisa.setText("");
            tfClienteTelefone.setText("");
            tfClienteEndereco.setText("");
            tfClientePesquisa.requestFocus();
        }
    }

    /**
     * Any numeric input is taken as a seller id, with no length limit. An inactive seller is
     * ignored without a warning, and the previous seller stays set. Input that does not parse as a
     * number opens the search dialog instead.
     */
    private void pesquisaVendedor() {
        String vendedorCodigo = this.tfVendedorPesquisa.getText().trim();

        if (vendedorCodigo.isEmpty()) {
            return;
        }

        //PESQUISA VENDEDOR POR CODIGO
        try {
            Long vendedorCodigoNumero = Long.valueOf(vendedorCodigo);
            Vendedor vendedorPesquisa = this.vendedorService.load(vendedorCodigoNumero);

            if (vendedorPesquisa != null) {
                if (!vendedorPesquisa.getAtivo()) {
                    vendedorPesquisa = null;
                } else {
                    this.vendedor = vendedorPesquisa;
                }
            } else {
                this.vendedor = null;
                MaximaAlert.aviso(stageManager, "Código de vendedor não encontrado.");
                this.tfVendedorPesquisa.requestFocus();
                this.tfVendedorPesquisa.selectAll();
            }

            this.loadDadosVendedor();
        } catch (NumberFormatException ex) {
            //PESQUISA VENDEDOR
            this.pesquisaVendedorForm();
        }
    }

    /**
     * The typed text seeds the search dialog. A dialog closed without a choice leaves the current
     * seller and the fields as they were.
     */
    private void pesquisaVendedorForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/geral/vendedor/VendedorPesquisa.fxml",
                    "Pesquisa de vendedor");
            VendedorPesquisaController controller = (VendedorPesquisaController) stage.getUserData();
            controller.setValorPesquisa(this.tfVendedorPesquisa.getText().trim());
            stage.showAndWait();

            //LOAD VENDEDOR
            Vendedor vendedorPesquisa = controller.getVendedorSelecionado();
            if (vendedorPesquisa != null) {
                this.vendedor = vendedorPesquisa;
                this.loadDadosVendedor();
            }
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'VendedorPesquisa'");
        }
    }

    /**
     * A seller is shown only when active; an inactive one leaves the fields blank even though the
     * vendedor field keeps it. A shown seller moves the focus on to the client search field.
     */
    private void loadDadosVendedor() {
        if (vendedor != null && vendedor.getAtivo()) {
            tfVendedorPesquisa.setText(vendedor.getId().toString());
            tfVendedorNome.setText(vendedor.getNome().toUpperCase());
            tfClientePesquisa.requestFocus();
            tfClientePesquisa.selectAll();
        } else {
            tfVendedorNome.setText("");
            tfVendedorPesquisa.setText("");
            tfVendedorPesquisa.requestFocus();
        }
    }

    /**
     * Only price and discount get the monetary mask; quantity is free text read by
     * quantidadeToBigDecimal, which is what allows negative and fractional quantities.
     */
    private void carregaMascaras() {
        MaximaMask.monetaryField(tfPrecoUnitario);
        MaximaMask.monetaryField(tfDesconto);
    }
    
    /**
     * Consuming the event keeps the window open. An order with an id always blocks closing, and
     * otherwise the user must confirm before the program ends.
     */
    private void closeWindowEvent(WindowEvent event) {
        if (pedido != null && pedido.getId() != null) {
            MaximaAlert.aviso(stageManager, "Existe um pedido em andamento. Cancele o pedido para encerrar o sistema.");
            event.consume();
        } else {
            if (!MaximaAlert.SIM_NAO(stageManager, "Deseja finalizar o sistema?")) {
                event.consume();
            }
        }   
    }

}
