/*
 * Runs the point-of-sale screen. The operator scans or searches for products and builds an order
 * item by item, then hands it to a closing form that turns it into a sale. The sale can be
 * followed by a fiscal coupon (SAT or NFC-e), a printed receipt and opening the cash drawer.
 * Startup runs initialize, then inicializaPDV (a single-instance check and an optional server
 * sync), then inicializaForm, which wires the handlers and the F1–F12 shortcuts, checks the cash
 * movement and loads the SAT and scale drivers. The fields pedido, produto and conf hold the
 * current order, the product being entered and the loaded configuration; most handlers read them,
 * and inicializaPedido and inicializaItem reset them between sales.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.controller.AutorizacaoController;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.SincronizacaoErpService;
import br.com.jalrira.administrativo.service.SincronizacaoPdvService;
import br.com.jalrira.administrativo.service.ValidacaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.controller.GetCodigoController;
import br.com.jalrira.controller.GetNumeroFormController;
import br.com.jalrira.controller.GetValorFormController;
import br.com.jalrira.controller.PrincipalController;
import br.com.jalrira.controller.ValidacaoController;
import br.com.jalrira.core.ImpressoraModelo;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.core.ToledoDll;
import br.com.jalrira.core.print.ElginPrinter;
import br.com.jalrira.core.print.TancaPrinter;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Promocao;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.PromocaoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.financeiro.controller.MovimentoCaixaFechaFormController;
import br.com.jalrira.financeiro.controller.MovimentoCaixaIniciaFormController;
import br.com.jalrira.financeiro.controller.MovimentoCaixaSangriaFormController;
import br.com.jalrira.financeiro.controller.MovimentoCaixaSuprimentoFormController;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.service.CaixaService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.fiscal.controller.CPFFormController;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.javafx.formatter.ColumnQuantidadeFormatter;
import br.com.jalrira.javafx.formatter.ColumnTextFormatter;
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
import br.com.jalrira.utils.MaximaNumber;

import com.sun.jna.Native;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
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

@Controller
public class PDVFormController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ClienteService clienteService;
    @Autowired
    private CaixaService caixaService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private PedidoService pedidoService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private ValidacaoService validacaoService;
    @Autowired
    private NcmService ncmService;
    @Autowired
    private SatCFeService satCFeService;
    @Autowired
    private PromocaoService promocaoService;
    @Autowired
    private MovimentoCaixaService movimentoCaixaService;
    @Autowired
    private SincronizacaoPdvService sincronizacaoPdvService;
    @Autowired
    private SincronizacaoErpService sincronizacaoErpService;
    @Autowired
    private NFCeService nFCeService;

    /**
     * Configuration loaded in inicializaForm. Its settings steer most handlers below: the locked
     * sale price, the cancellation password, the cash-closing password, the printer model and the
     * default client.
     */
    private Configuracao conf;
    /**
     * Product currently being entered; pesquisaProduto or the search dialog sets it, and
     * inicializaItem clears it after each add, edit or delete.
     */
    private Produto produto;
    private Promocao promocao;
    /**
     * Rows shown in the table; loadItens rebuilds the list from the service after every change to
     * the order.
     */
    private ObservableList<PedidoItem> pedidoItemList;
    /**
     * Current order. A null order, or one without an id, means no sale is in progress, which is
     * the test used by closing the window, finishing, editing, cancelling and starting an order.
     */
    private Pedido pedido;

    @FXML
    private VBox vBox;
    @FXML
    private TextField tfInformacao;
    @FXML
    private TextField tfProdutoPesquisa;
    @FXML
    private TextField tfProdutoDescricao;
    @FXML
    private TextField tfQuantidade;
    @FXML
    private TextField tfValorUnitario;
    @FXML
    private TextField tfTotalItem;
    @FXML
    private TextField tfValorTotal;
    @FXML
    private TableView<PedidoItem> tabela;
    @FXML
    private TableColumn<PedidoItem, String> colProduto;
    @FXML
    private TableColumn<PedidoItem, String> colItem;
    @FXML
    private TableColumn<PedidoItem, BigDecimal> colUnitario;
    @FXML
    private TableColumn<PedidoItem, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<PedidoItem, BigDecimal> colTotalItem;
    @FXML
    private MenuItem menuItemFecharCaixa;
    @FXML
    private MenuItem menuItemSincronizar;
    @FXML
    private MenuItem menuItemSangria;
    @FXML
    private MenuItem menuItemSuprimento;
    @FXML
    private MenuItem menuItemVendas;

    /**
     * Reset to false by inicializaPedido at the start of each new order.
     */
    private Boolean atalho;
    /**
     * SAT driver wrapper. It stays null when no SAT model is configured or its DLL fails to load,
     * and loadVendas passes it to the sales window as it is.
     */
    private ControleSAT controleSAT;
    /**
     * Native scale binding loaded through JNA. It is null until inicializaBalancaToledo loads it,
     * and capturarPesoBalanca retries the load while it is still null.
     */
    private ToledoDll balancaToledo;

    /**
     * Scene passed to inicializaPDV, kept so that the asynchronous sync callback can run
     * inicializaForm later.
     */
    private Scene scene;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Checks activation first, then stores this controller as the main stage's user data so
        // that code holding only the stage can reach it.
        new ValidacaoController().validaAtivacao(stageManager, configuracaoService, validacaoService);
        stageManager.getStage().setUserData(this);
    }

    /**
     * Entry point once the view exists. Binding a fixed local port acts as a single-instance lock:
     * if another PDV already holds the port, the bind throws IOException and the process exits
     * after a warning. When the caixa_local property is "s", the form is built only after the
     * background sync succeeds; otherwise it is built at once.
     */
    public void inicializaPDV(Scene scene) {
        try {
            new ServerSocket(12357);
        } catch (IOException ex) {
            MaximaAlert.aviso(stageManager, "Sistema já encontra-se aberto.");
            System.exit(0);
        }
        this.scene = scene;
        menuItemSincronizar.setDisable(true);
        if (MaximaConfig.getInstance().getProperty("caixa_local", "n").equals("s")) {
            // The progress stage is shown without blocking, so the FX thread stays free while the
            // sync runs; the success handler closes it.
            Stage progress = new MaximaDialogFX().progress(stageManager, "Sincronizando PDV com SERVIDOR.......");
            progress.show();
            sincronizaPDV(progress);
        } else {
            inicializaForm(scene);
        }
    }

    /**
     * Runs sincronizacaoPdvService.sincronizaPDV inside a Task on a JavaFX Service background
     * thread; the success and failure handlers then run back on the FX thread. A false result is
     * turned into an exception, so every failed sync, returned or thrown, reaches setOnFailed and
     * ends the application.
     */
    private void sincronizaPDV(Stage progress) {
        Service service = new Service<MaximaResposta>() {
            protected Task<MaximaResposta> createTask() {
                return new Task<MaximaResposta>() {
                    @Override
                    protected MaximaResposta call() throws Exception {
                        System.out.println("== entrou nessa ");
                        boolean sucesso = sincronizacaoPdvService.sincronizaPDV();
                        if (!sucesso) {
                            throw new MaximaException("Falha na sincronização com o retaguarda.");
                        }
                        System.out.println("=== retornar valor");
                        return new MaximaResposta(true, "PDV Sincronizado com sucesso.");
                    }
                };
            }
        };
        service.setOnSucceeded(e -> {
            progress.close();
            MaximaResposta retorno = (MaximaResposta) service.getValue();
            if (retorno.getSucesso()) {
                MaximaAlert.informe(stageManager, "Sincronização realizada com sucesso.");
                // conf is null only before the first inicializaForm. The startup sync therefore
                // builds the form once, while a sync started later from the menu leaves the form
                // that is already built alone.
                if (conf == null) {
                    inicializaForm(scene);
                }
            } else {
                MaximaAlert.aviso(stageManager, retorno.getMensagem());
            }
        });
        // A failed sync ends the process whether it came from startup or from the menu, after a
        // warning.
        service.setOnFailed(e -> {
            MaximaAlert.aviso(stageManager, "AVISO: Falha na sincronização com o servidor.\nO sistema será encerrado.");
            System.exit(0);
        });
        service.start();
    }

    /**
     * Loads the configuration first because the handlers registered here read conf. carregaAtalhos
     * casts scene.getWindow() to Stage, so the scene must already sit on a stage.
     * validaMovimentoCaixa can block on a modal dialog before the SAT and scale drivers load, and
     * inicializaPedido runs last so the screen starts with an empty order and focus in the search
     * field.
     */
    public void inicializaForm(Scene scene) {
        conf = configuracaoService.load();
        // When the sale price is locked, the unit price field cannot be typed into. Prices then
        // come from the product or, when that price is zero, from the prompt in addItem.
        if (conf != null && conf.getBloqueaPrecoVenda()) {
            tfValorUnitario.setDisable(true);
        } else {
            tfValorUnitario.setDisable(false);
        }
        carregaCombos();
        carregaIcones();
        registraAcoes();
        setColumnProperties();
        carregaMascaras();
        carregaAtalhos(scene);
        validaMovimentoCaixa();
        inicializaSAT();
        inicializaBalanca();
        inicializaPedido();
    }

    /**
     * Makes sure a cash movement is open for the caixa_id from the properties file. If none is
     * open, it shows the opening form modally and checks again. If there is still none, the whole
     * form is disabled so no sale can start. An open movement from an earlier day only produces a
     * warning.
     */
    private void validaMovimentoCaixa() {
        String caixaIdTxt = MaximaConfig.getInstance().getProperty("caixa_id");
        // Unlike the other readers of caixa_id, this one has no default, so a missing key stops
        // the check here with a warning.
        if (caixaIdTxt == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Caixa não configurado no arquivo properties.");
            return;
        }
        Long caixaId = Long.parseLong(caixaIdTxt);
        MovimentoCaixa movimentoCaixa = movimentoCaixaService.getCaixaAberto(caixaId);
        if (movimentoCaixa == null) {
            try {
                Stage abreMovimentoCaixaForm = new MaximaDialogFX().
                        createWindowForm(stageManager, "/fxml/financeiro/movimentoCaixa/AbrirCaixaForm.fxml", "Abertura de Movimento de Caixa");
                MovimentoCaixaIniciaFormController controller = (MovimentoCaixaIniciaFormController) abreMovimentoCaixaForm.getUserData();
                controller.inicializa(null);
                abreMovimentoCaixaForm.showAndWait();
            } catch (IOException ex) {
                Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo: ABERTURA DE MOVIMENTO DE CAIXA.");
                System.exit(0);
            }
            // The query is repeated because the opening form may have been closed without opening
            // a movement.
            movimentoCaixa = movimentoCaixaService.getCaixaAberto(caixaId);
            if (movimentoCaixa == null) {
                vBox.setDisable(true);
                MaximaAlert.aviso(stageManager, "AVISO: Nenhum movimento de caixa aberto.");
            }
        } else {
            // Only the date part of the opening timestamp is compared. For example, a movement
            // opened yesterday at 23:50 and checked today at 00:10 triggers the warning.
            if (movimentoCaixa.getDataAbertura().toLocalDate().isBefore(LocalDate.now())) {
                MaximaAlert.aviso(stageManager, "AVISO: Movimento de caixa não fechado do dia anterior.");
            }
        }
    }

    /**
     * The scale driver is loaded only when the scale port is non-empty; inicializaBalancaToledo
     * validates the port format.
     */
    private void inicializaBalanca() {
        String porta = MaximaConfig.getBalancaPorta();
        if (porta.isEmpty()) {
            return;
        }
        inicializaBalancaToledo();
    }

    /**
     * Reads the SAT model name from the "sat" property, where an empty value means no SAT. An
     * unknown name, or a DLL that fails to load, is only reported: controleSAT stays null and the
     * PDV stays usable without SAT.
     */
    private void inicializaSAT() {
        String sat = MaximaConfig.getInstance().getProperty("sat", "");
        if (sat == null || sat.isEmpty()) {
            return;
        }
        // SatModelo.get maps the configured text to a model and returns null when nothing matches,
        // which is handled just below.
        SatModelo satModelo = SatModelo.get(sat);
        if (satModelo == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Modelo de SAT não configurado no sistema.");
            return;
        }
        System.out.println("== MODELO SAT: " + satModelo);
        try {
            loadSAT(satModelo);
        } catch (MaximaException ex) {
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * UnsatisfiedLinkError is an Error, not an Exception, so it is caught explicitly and wrapped
     * in a MaximaException that names the model, which inicializaSAT then shows.
     */
    private void loadSAT(SatModelo satModelo) throws MaximaException {
        try {
            controleSAT = new ControleSAT(satModelo.getDll());
        } catch (UnsatisfiedLinkError e) {
            Logger.getLogger(PDVFormController.class.getSimpleName()).log(Level.SEVERE, null, e);
            throw new MaximaException("AVISO: Falha ao carregar DLL do equipamento SAT: " + satModelo.toString() + ".");
        }
    }

    /**
     * Resets the state for a new sale: drops the order and its item list, then clears the entry
     * fields and the table through inicializaItem.
     */
    public void inicializaPedido() {
        atalho = false;
        pedido = null;
        pedidoItemList = null;
        inicializaItem();
    }

    /**
     * Clears the product being entered and refreshes the entry fields and the table from the
     * current pedido. It runs after every add, edit or delete so the screen matches what the
     * service returned.
     */
    private void inicializaItem() {
        produto = null;
        promocao = null;
        loadDadosProduto();
        loadItens();
    }

    /**
     * PropertyValueFactory reads each cell through the getter with the given name on PedidoItem,
     * so a renamed getter leaves that column empty. The quantity column shows the already
     * formatted quantity text, while the price columns get raw values that the cell factories
     * format.
     */
    private void setColumnProperties() {
        colProduto.setCellValueFactory(new PropertyValueFactory<PedidoItem, String>("descricaoCompleta"));
        colItem.setCellValueFactory(new PropertyValueFactory<PedidoItem, String>("numItem"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<PedidoItem, BigDecimal>("quantidadeFormatada"));
        colUnitario.setCellValueFactory(new PropertyValueFactory<PedidoItem, BigDecimal>("precoUnitario"));
        colTotalItem.setCellValueFactory(new PropertyValueFactory<PedidoItem, BigDecimal>("precoTotal"));

        ColumnTextFormatter textFormatter = new ColumnTextFormatter();
        ColumnNumberFormatter valorFormatter = new ColumnNumberFormatter();
        ColumnQuantidadeFormatter quantidadeFormatter = new ColumnQuantidadeFormatter();
        // Quantity cells use a larger font; one number formatter instance is shared by both price
        // columns.
        quantidadeFormatter.setFontSize(32);
        valorFormatter.setFonte(true);

        colProduto.setCellFactory(textFormatter);
        colQuantidade.setCellFactory(quantidadeFormatter);
        colUnitario.setCellFactory(valorFormatter);
        colTotalItem.setCellFactory(valorFormatter);
    }

    /**
     * F6: reprints the last sale through the service; a failure only shows its message.
     */
    private void imprimeUltimaVenda() {
        try {
            vendaProdutoService.imprimeUltimaVenda();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Builds the table's right-click menu. Remove passes null so that deleteItem uses the selected
     * row.
     */
    private ContextMenu getTableMenu() {
        ContextMenu cm = new ContextMenu();
        MenuItem menuEdita = new MenuItem("Editar Item");
        menuEdita.setOnAction(evt -> {
            editaItem();
        });
        cm.getItems().add(menuEdita);

        MenuItem menuRemove = new MenuItem("Remover Item");
        menuRemove.setOnAction(evt -> {
            deleteItem(null);
        });
        cm.getItems().add(menuRemove);
        return cm;
    }

    private void carregaIcones() {
    }

    private void carregaCombos() {
    }

    /**
     * Resolves the typed code to a product in this order: barcode, then internal code (accepted
     * only when exactly one product matches), then the scale-label layouts below, and finally the
     * search dialog if nothing matched. An empty field just clears the item. For a matched scale
     * label, the quantity field is filled with a weight derived from the label price before
     * loadDadosProduto shows it.
     */
    private void pesquisaProduto() {
        String produtoCodigo = tfProdutoPesquisa.getText().trim();
        if (produtoCodigo.isEmpty()) {
            produto = null;
            promocao = null;
            loadDadosProduto();
            return;
        }
        produto = produtoService.getByCodigoBarras(produtoCodigo);
        if (produto == null) {
            List<Produto> produtos = produtoService.getByCodigoInterno(produtoCodigo);
            // Several products sharing one internal code count as no match here, which leaves the
            // choice to the search dialog.
            if (produtos != null && produtos.size() == 1) {
                produto = produtos.get(0);
            }
        }

        // etiqueta de balança: 13 dígitos iniciados em 2, com código do produto e preço total
        if (produto == null && produtoCodigo.length() == 13 && produtoCodigo.substring(0, 1).equals("2")) {
            // Example: the label 2001500123458 gives the code 0015 from positions 1–4, and the
            // price digits 00123 and 45 from positions 5–9 and 10–11, so precoTotal is 123.45. The
            // last digit is not read.
            String codigoProduto = produtoCodigo.substring(1, 5);
            System.out.println("=== Codigo produto balança: " + codigoProduto);
            //pega preço
            String precoTotal1 = produtoCodigo.substring(5, 10);
            String precoTotal2 = produtoCodigo.substring(10, 12);
            BigDecimal precoTotal = new BigDecimal(precoTotal1 + "." + precoTotal2);
            System.out.println("== Preco Etqueta: " + precoTotal);

            // In this first layout, the four-digit code is looked up as a barcode.
            produto = produtoService.getByCodigoBarras(codigoProduto);
            if (produto != null) {
                if (produto.getPrecoVenda().compareTo(BigDecimal.ZERO) > 0) {
                    // Quantity is the label's total price divided by the unit price, rounded
                    // half-up to three decimals: for example 123.45 / 24.69 = 5.000, and 10.00 /
                    // 3.00 = 3.333. A unit price of zero or less cannot be divided, so a quantity
                    // of 1 is used instead.
                    BigDecimal quantidade = precoTotal.divide(produto.getPrecoVenda(), 3, RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP);
                    tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
                } else {
                    BigDecimal quantidade = BigDecimal.ONE.setScale(3, RoundingMode.HALF_UP);
                    tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
                }
            } else {
                // <-- teste 1 -->

                codigoProduto = produtoCodigo.substring(3, 7);

                // Second layout: for 2001500123458 the code is positions 3–6 (1500), looked up as
                // an internal code, and the price uses the three integer digits 123 plus 45,
                // giving 123.45.
                precoTotal1 = produtoCodigo.substring(7, 10);
                precoTotal2 = produtoCodigo.substring(10, 12);
                precoTotal = new BigDecimal(precoTotal1 + "." + precoTotal2);
                List<Produto> produtos = produtoService.getByCodigoInterno(codigoProduto);
                if (produtos != null && produtos.size() == 1) {
                    produto = produtos.get(0);
                }
                if (produto != null) {
                    if (produto.getPrecoVenda().compareTo(BigDecimal.ZERO) > 0) {
                        BigDecimal quantidade = precoTotal.divide(produto.getPrecoVenda(), 3, RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP);
                        tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
                    } else {
                        BigDecimal quantidade = BigDecimal.ONE.setScale(3, RoundingMode.HALF_UP);
                        tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
                    }
                } else {
                    // <-- teste 2 -->
                    codigoProduto = produtoCodigo.substring(4, 7);
                    // Third layout: positions 4–6 (500) are taken as the internal code, and the
                    // price computed for the second layout is reused.
                    produtos = produtoService.getByCodigoInterno(codigoProduto);
                    if (produtos != null && produtos.size() == 1) {
                        produto = produtos.get(0);
                    }
                    if (produto != null) {
                        if (produto.getPrecoVenda().compareTo(BigDecimal.ZERO) > 0) {
                            BigDecimal quantidade = precoTotal.divide(produto.getPrecoVenda(), 3, RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP);
                            tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
                        } else {
                            BigDecimal quantidade = BigDecimal.ONE.setScale(3, RoundingMode.HALF_UP);
                            tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
                        }
                    }
                }
            }
        }

        // A label whose code matched nothing in any layout also ends in the search dialog,
        // prefilled with the full label text.
        if (produto != null) {
            loadDadosProduto();
        } else {
            pesquisaProdutoForm();
        }
    }

    /**
     * Opens the product search prefilled with the typed text and waits. Whatever the dialog
     * returns becomes the current product; when it returns null, loadDadosProduto clears the entry
     * fields for a new search.
     */
    private void pesquisaProdutoForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfProdutoPesquisa.getText().trim());
            stage.showAndWait();
            produto = controller.getProdutoSelecionado();
            loadDadosProduto();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ProdutoPesquisa.fxml'");
        }
    }

    /**
     * With a product, the search field is overwritten with the product's code. This lets
     * selecionaProduto see that the field already matches and skip a second lookup; for example, a
     * scanned scale label is replaced by the product code. The description shows the quantity
     * times the name in upper case, and focus moves to quantity. Without a product, the
     * description and price are cleared only when no order is open, quantity resets to 1 and focus
     * returns to the search field.
     */
    private void loadDadosProduto() {
        if (produto != null) {
            tfProdutoPesquisa.setText(produto.getCodigo());
            tfProdutoDescricao.setText(MaximaNumber.quantidadeToString(MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText())) + "  X  " + produto.getNome().toUpperCase());
            tfValorUnitario.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
            // The total is recalculated after the price is written, so it uses the new product's
            // price with the quantity already in the field, for example a weight set from a scale
            // label.
            calculaTotalItem();
            tfQuantidade.requestFocus();
            tfQuantidade.selectAll();
        } else {
            if (pedido == null || pedido.getId() == null) {
                tfProdutoDescricao.setText("");
                tfValorUnitario.setText("");
            }
            calculaTotalItem();
            tfQuantidade.setText("1");
            tfProdutoPesquisa.setText("");
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
        }
    }

    /**
     * Builds a fresh list on each call and, for a persisted order, fills it from
     * pedidoService.itens. The total shown is the one stored on the order, not a sum of the rows.
     * The table then scrolls to the last row so the newest item is visible; with an empty list the
     * index passed is -1.
     */
    private void loadItens() {
        pedidoItemList = FXCollections.observableArrayList();
        pedidoItemList.clear();
        if (pedido != null && pedido.getId() != null) {
            pedidoItemList.addAll(pedidoService.itens(pedido));
            tfValorTotal.setText(MaximaNumber.bigDecimalToString(pedido.getTotal(), 2));
        } else {
            tfValorTotal.setText("0,00");
        }
        tabela.setItems(pedidoItemList);
        tabela.scrollTo(pedidoItemList.size() - 1);
    }

    /**
     * Item total is unit price × quantity, rounded half-even to cents: 1.99 × 3.333 = 6.63267
     * becomes 6.63, and 0.125 × 1 becomes 0.12. A missing, zero or negative quantity, or an
     * unreadable price, leaves the total blank instead of showing zero.
     */
    private void calculaTotalItem() {
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (quantidade != null && quantidade.compareTo(BigDecimal.ZERO) > 0) {
            BigDecimal valorUnitario = MaximaNumber.moneyToBigDecimal(tfValorUnitario.getText());
            if (valorUnitario == null) {
                tfTotalItem.setText("");
                return;
            }
            BigDecimal totalItem = valorUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
            tfTotalItem.setText(MaximaNumber.bigDecimalToString(totalItem, 2));
        } else {
            tfTotalItem.setText("");
        }
    }

    private void carregaMascaras() {
    }

    /**
     * Consuming the close request keeps the window open. Closing is refused while an order is in
     * progress; otherwise the operator must answer yes.
     */
    private void closeWindowEvent(WindowEvent event) {
        if (pedido != null && pedido.getId() != null) {
            MaximaAlert.aviso(stageManager, "Existe um pedido em andamento. Cancele o pedido para encerrar o sistema.");
            event.consume();
        } else if (!MaximaAlert.SIM_NAO(stageManager, "Deseja finalizar o sistema?")) {
            event.consume();
        }
    }

    /**
     * Handles Enter in the search field. A lookup runs only when the field text differs from the
     * current product's code, so pressing Enter on a product that is already loaded does not
     * search again. With a locked sale price the item is added at once, using the quantity already
     * in the field; otherwise focus moves to quantity so the price can be set next.
     */
    private void selecionaProduto() {
        String codigoPesquisa = tfProdutoPesquisa.getText();
        if (codigoPesquisa == null || codigoPesquisa.isEmpty()) {
            produto = null;
        } else if (produto == null || !produto.getCodigo().equals(codigoPesquisa.trim())) {
            pesquisaProduto();
        }
        if (produto != null) {
            if (conf.getBloqueaPrecoVenda()) {
                addItem();
            } else {
                tfQuantidade.selectAll();
                tfQuantidade.requestFocus();
            }
        }
    }

    /**
     * Wires the keyboard flow of the entry fields. With an editable price it is search → quantity
     * → unit price → add; with a locked price the search field adds the item directly. Totals are
     * recalculated on key release, after the field's text has changed.
     */
    private void registraAcoes() {
        tfProdutoPesquisa.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (oldVal) {
            }
        });

        tfProdutoPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                selecionaProduto();
            }
        });
        tfQuantidade.setOnKeyReleased(event -> {
            if (!conf.getBloqueaPrecoVenda()) {
                calculaTotalItem();
            }
        });
        // Enter in quantity with a locked price goes back to the search field, where the next
        // Enter adds the item; otherwise it moves to the price field.
        tfQuantidade.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (conf.getBloqueaPrecoVenda()) {
                    tfProdutoPesquisa.requestFocus();
                    tfProdutoPesquisa.selectAll();
                } else {
                    tfValorUnitario.requestFocus();
                    tfValorUnitario.selectAll();
                }
            }
        });

        tfValorUnitario.setOnKeyReleased(event -> {
            calculaTotalItem();
        });

        // Enter in the price field is the add step of the editable-price flow.
        tfValorUnitario.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                addItem();
            }
        });

        // Delete removes the selected row, subject to the cancellation password check in
        // deleteItem.
        tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteItem(null);
            }
        });
        tabela.setContextMenu(getTableMenu());

        menuItemFecharCaixa.setOnAction(evt -> {
            fecharCaixa();
        });

        // Manual sync reuses the startup routine. Since conf is already loaded the form is not
        // rebuilt, but a failed sync still ends the application.
        menuItemSincronizar.setOnAction(evt -> {
            Stage progress = new MaximaDialogFX().progress(stageManager, "Sincronizando PDV com SERVIDOR.......");
            progress.show();
            sincronizaPDV(progress);
        });
        menuItemSangria.setOnAction(evt -> {
            sangriaCaixa();
        });
        menuItemSuprimento.setOnAction(evt -> {
            suprimentoCaixa();
        });
        // The Vendas menu item opens the same recent-sales window as F11.
        menuItemVendas.setOnAction(evt -> {
            loadVendas();
        });
    }

    /**
     * F3 target: focuses and selects quantity so that typing replaces the old value.
     */
    private void setQuantidade() {
        tfQuantidade.requestFocus();
        tfQuantidade.selectAll();
    }

    /**
     * Registers the close handler and the F1–F12 accelerators on the scene, so each key works
     * whatever control has focus. F1 either finishes the order or reads the scale, depending on
     * MaximaConfig.getF1(); F5 finishes the order.
     */
    private void carregaAtalhos(Scene scene) {
        // The cast requires the scene to already be attached to a Stage.
        Stage stage = (Stage) scene.getWindow();
        stage.setOnCloseRequest(event -> {
            closeWindowEvent(event);
        });

        KeyCodeCombination combination = new KeyCodeCombination(KeyCode.F1);
        Runnable rnF1 = () -> {
            if (MaximaConfig.getF1()) {
                finalizaPedido();
            } else {
                capturarPesoBalanca();
            }
        };
        scene.getAccelerators().put(combination, rnF1);

        KeyCodeCombination combination1 = new KeyCodeCombination(KeyCode.F2);
        Runnable rnF2 = () -> {
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
        };
        scene.getAccelerators().put(combination1, rnF2);
        KeyCodeCombination combination2 = new KeyCodeCombination(KeyCode.F3);
        Runnable rnF3 = () -> {
            setQuantidade();
        };
        scene.getAccelerators().put(combination2, rnF3);

        KeyCodeCombination combination3 = new KeyCodeCombination(KeyCode.F4);
        Runnable rnF4 = () -> {
            editaItem();
        };
        scene.getAccelerators().put(combination3, rnF4);

        KeyCodeCombination combination4 = new KeyCodeCombination(KeyCode.F5);
        Runnable rnF5 = () -> {
            finalizaPedido();
        };
        scene.getAccelerators().put(combination4, rnF5);

        KeyCodeCombination combination5 = new KeyCodeCombination(KeyCode.F6);
        Runnable rnF6 = () -> {
            imprimeUltimaVenda();
        };
        scene.getAccelerators().put(combination5, rnF6);

        KeyCodeCombination combination6 = new KeyCodeCombination(KeyCode.F7);
        Runnable rnF7 = () -> {
            consultaPreco();
        };
        scene.getAccelerators().put(combination6, rnF7);

        KeyCodeCombination combination7 = new KeyCodeCombination(KeyCode.F8);
        Runnable rnF8 = () -> {
            abreGaveta();
        };
        scene.getAccelerators().put(combination7, rnF8);

        KeyCodeCombination combination8 = new KeyCodeCombination(KeyCode.F9);
        Runnable rnF9 = () -> {
            cancelaItem();
        };
        scene.getAccelerators().put(combination8, rnF9);

        KeyCodeCombination combination9 = new KeyCodeCombination(KeyCode.F10);
        Runnable rnF10 = () -> {
            cancelaPedido();
        };
        scene.getAccelerators().put(combination9, rnF10);

        KeyCodeCombination combination10 = new KeyCodeCombination(KeyCode.F11);
        Runnable rnF11 = () -> {
            loadVendas();
        };
        scene.getAccelerators().put(combination10, rnF11);

        KeyCodeCombination combination11 = new KeyCodeCombination(KeyCode.F12);
        Runnable rnF12 = () -> {
            emiteCupomUltimaVenda();
        };
        scene.getAccelerators().put(combination11, rnF12);
    }

    /**
     * Parses the configured COM port number and loads the native scale library through JNA.
     * DeterminaUmStopBit is called before AbrePorta, and AbrePorta returns 1 on success. Any load
     * failure, including a missing library (UnsatisfiedLinkError), is only reported, and the PDV
     * keeps running without the scale.
     */
    private void inicializaBalancaToledo() {
        String portaBalanca = MaximaConfig.getBalancaPorta();
        if (portaBalanca == null || portaBalanca.isEmpty()) {
            return;
        }
        Integer portaCom = null;
        try {
            // A non-numeric port, such as "COM3", fails the parse and stops here with a message
            // before any native call.
            portaCom = Integer.parseInt(portaBalanca);
        } catch (NumberFormatException numberFormatException) {
            MaximaAlert.aviso(stageManager, "A porta da balança deve ser um NÚMERO inteiro.");
            return;
        }

        try {
            balancaToledo = (ToledoDll) Native.loadLibrary("P05", ToledoDll.class);
            System.out.println("=== balanca toledo: " + balancaToledo);
            balancaToledo.DeterminaUmStopBit();
            int retorno = balancaToledo.AbrePorta(portaCom, 0, 1, 0);
            System.out.println("Retorno abre porta: " + retorno);
            if (retorno != 1) {
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir porta de comunicação com a balança.");
            }
        } catch (Exception | UnsatisfiedLinkError e) {
            MaximaAlert.aviso(stageManager, "Ocorreu um ao carregar a dll para balança.");
        }
    }

    /**
     * Reads the weight into a six-byte buffer, converts it with
     * MaximaNumber.convertStringToNumberToledo and writes it to quantity. Focus then goes to the
     * search field so the next scanned product is added with that weight. The driver is loaded
     * lazily if startup did not load it; a return value other than 1 is reported and leaves
     * quantity unchanged.
     */
    private void capturarPesoBalanca() {
        System.out.println("--- capturar peso balança ---");
        if (balancaToledo == null) {
            inicializaBalancaToledo();
        }
        if (balancaToledo == null) {

            return;
        }
        byte[] peso = new byte[6];
        String local = "C:\\Maxima\\";
        int ret = balancaToledo.PegaPeso(0, peso, local);
        System.out.println("Retorno Pega Peso: " + ret);
        if (ret != 1) {
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao capturar peso da balança.");
            return;
        }
        // new String(byte[]) decodes with the platform default charset.
        BigDecimal quantidade = MaximaNumber.convertStringToNumberToledo(new String(peso));
        tfQuantidade.setText(MaximaNumber.quantidadeToString(quantidade));
        tfProdutoPesquisa.requestFocus();
    }

    /**
     * Creates the order for the default client from the configuration, dated today. It refuses
     * while another persisted order is open; addItem calls it only when none is.
     */
    private void iniciaPedido() throws MaximaException {
        if (pedido != null && pedido.getId() != null) {
            MaximaAlert.aviso(stageManager, "AVISO: Existe um pedido em andamento.\nNão é possível iniciar outro pedido.");
            return;
        }
        pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
    }

    /**
     * Validates the product and quantity, creates the order on the first item, and adds the item
     * through the service, which returns the updated order. Zero is rejected, but a negative
     * quantity passes and is sent with isTroca true; for example, a quantity of -1 is added as an
     * exchange line.
     */
    private void addItem() {
        if (produto == null && promocao == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Informe um produto para adicionar o item.");
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
            return;
        }

        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) == 0) {
            MaximaAlert.aviso(stageManager, "AVISO: Informe uma quantidade válida (Deve ser um número maior que zero).");
            tfQuantidade.requestFocus();
            tfQuantidade.selectAll();
            return;
        }
        // The order is created lazily, so an empty order is never persisted just by loading a
        // product.
        if (pedido == null || pedido.getId() == null) {
            try {
                iniciaPedido();
            } catch (MaximaException ex) {
                Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
                return;
            }
        }
        BigDecimal valorUnitario = MaximaNumber.moneyToBigDecimal(tfValorUnitario.getText());

        // With a locked price, a blank price field or a price of zero or less makes the operator
        // type the price in a dialog.
        if (conf.getBloqueaPrecoVenda() && (valorUnitario == null || valorUnitario.compareTo(BigDecimal.ZERO) <= 0)) {
            valorUnitario = getValorUnitario();
        }

        BigDecimal desconto = BigDecimal.ZERO;
        String observacao = "";
        try {
            boolean isTroca = quantidade.compareTo(BigDecimal.ZERO) < 0;
            // The returned order replaces the field so that its id and total stay current;
            // inicializaItem then reloads the table from it.
            pedido = pedidoService.addItem(pedido, null, produto, quantidade, valorUnitario, desconto, observacao, false, isTroca);
            inicializaItem();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Edits the selected row or, when none is selected, asks for the item number. After the edit
     * dialog closes, the order is reloaded by id so that the rows and total reflect whatever the
     * dialog saved.
     */
    private void editaItem() {
        if (pedido == null || pedido.getId() == null) {
            return;
        }
        PedidoItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            Long numeroItem;
            try {
                Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/GetNumeroForm.fxml", "Informe o número do Item");
                GetNumeroFormController controller = (GetNumeroFormController) form.getUserData();
                form.showAndWait();
                numeroItem = controller.getNumero();
            } catch (IOException ex) {
                Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não é possível excluir item.");
                return;
            }
            if (numeroItem == null) {
                return;
            }
            // Looks the item up by its number within the current order; a number with no match
            // falls through to the "not found" warning.
            item = pedidoService.getPorNumeroItem(numeroItem.intValue(), pedido);
        }
        if (item == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Item não encontrado.");
            return;
        }
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/PedidoItemEditaForm.fxml", "Edição de produto");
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
     * Removes the given item, or the selected row when none is given; nothing happens when neither
     * exists. If a cancellation password is configured, the operator must be authorized first. The
     * service returns the updated order, which replaces the field before the screen reloads.
     */
    private void deleteItem(PedidoItem item) {

        if (item == null) {
            item = tabela.getSelectionModel().getSelectedItem();
            if (item == null) {
                return;
            }
        }
        if (conf.getCancelamentoSenha() != null && !conf.getCancelamentoSenha().isEmpty()) {
            boolean autorizado = new AutorizacaoController().solicitarCancelamento(stageManager, (Stage) vBox.getScene().getWindow());
            if (!autorizado) {
                MaximaAlert.aviso(stageManager, "AVISO: Solicitação NÃO AUTORIZADA.");
                return;
            }
        }
        try {
            pedido = pedidoService.deleteItem(item);
            inicializaItem();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Requires a persisted order with items and a total that is not negative, which can happen
     * when negative-quantity items outweigh the rest. The closing form is initialized in order
     * (inicializa, its shortcuts, then the order) before it is shown modally. On success the
     * drawer opens, then a fiscal coupon or a receipt follows, and the screen resets for a new
     * sale. On cancel the order is reloaded so any changes saved from the form appear.
     */
    private void finalizaPedido() {
        if (pedido == null || pedido.getId() == null) {
            MaximaAlert.aviso(stageManager, "Nenhum pedido inicializado.");
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
            return;
        }
        if (pedidoItemList == null || pedidoItemList.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Nenhum produto adicionado no pedido.");
            return;
        }
        if (pedido.getTotal().compareTo(BigDecimal.ZERO) < 0) {
            MaximaAlert.aviso(stageManager, "Não é permitido finalizar um pedido com valor negativo.");
            return;
        }

        try {
            Stage formFechamento = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/PDVFechamentoForm.fxml", "FINALIZAR PEDIDO");
            PDVFechamentoFormController controller = (PDVFechamentoFormController) formFechamento.getUserData();
            controller.inicializa();
            controller.carregaAtalhos();
            controller.inicializaFechamento(pedido);
            formFechamento.showAndWait();

            if (controller.getSucesso()) {
                VendaProduto vendaProduto = controller.getVendaProduto();
                abreGaveta();
                // The fiscal coupon is issued when the sat_emitir property is "s" or the closing
                // form asked for it. emiteCupomUltimaVenda then picks SAT or NFC-e by the
                // configured coupon type, so this flag also leads to NFC-e.
                Boolean emitirSat = MaximaConfig.getInstance().getProperty("sat_emitir", "n").equalsIgnoreCase("s");
                if (!emitirSat) {
                    if (controller.isEmitirCupom()) {
                        emitirSat = true;
                    }
                }
                if (emitirSat) {
                    emiteCupomUltimaVenda();
                } else {
                    // Without a coupon, the receipt prints directly when the PDV is set to print
                    // directly; otherwise it prints only after the operator answers yes.
                    if (!MaximaConfig.pdvImprimeDireto()) {
                        if (MaximaAlert.SIM_NAO(stageManager, "Deseja imprimir o comprovante de venda?")) {
                            imprimeVenda(vendaProduto);
                        }
                    } else {
                        imprimeVenda(vendaProduto);
                    }
                }
                inicializaPedido();
            } else {
                pedido = pedidoService.getById(pedido.getId());
                inicializaItem();
            }
        } catch (IOException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o form de fechamento de pedido.\n" + ex.getMessage());
        }
    }

    /**
     * Print failures are only reported; they do not stop the reset for the next sale.
     */
    private void imprimeVenda(VendaProduto vendaProduto) {
        try {
            vendaProdutoService.imprimeVenda(vendaProduto);
        } catch (MaximaException ex) {
            Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Pedido não impressora. \nFalha na comunicação com a impressão.");
        }
    }

    /**
     * F10: asks for the cancellation password when one is configured, otherwise for a yes/no
     * confirmation. It then cancels through the service and resets the screen; on failure the
     * current order stays on screen.
     */
    private void cancelaPedido() {
        if (pedido == null || pedido.getId() == null) {
            return;
        }
        if (conf.getCancelamentoSenha() != null && !conf.getCancelamentoSenha().isEmpty()) {
            boolean autorizado = new AutorizacaoController().solicitarCancelamento(stageManager, (Stage) vBox.getScene().getWindow());
            if (!autorizado) {
                MaximaAlert.aviso(stageManager, "AVISO: Solicitação NÃO AUTORIZADA.");
                return;
            }
        } else {
            if (!MaximaAlert.SIM_NAO(stageManager, "Deseja cancelar o pedido em andamento?")) {
                return;
            }
        }
        try {
            pedidoService.cancela(pedido);
            inicializaPedido();
            MaximaAlert.informe(stageManager, "Pedido cancelado com sucesso.");
        } catch (MaximaException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * F11: opens the recent-sales window with the SAT driver and the configuration. controleSAT
     * can be null when no SAT is set up.
     */
    private void loadVendas() {
        try {
            Stage stage = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/VendaProdutoPDV.fxml", "Pedidos Recentes");
            VendaProdutoPDVController controller = (VendaProdutoPDVController) stage.getUserData();
            controller.inicializa(controleSAT, conf);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de vendas.\n" + ex.getMessage());
        }
    }

    /**
     * F12, also reached after closing a sale. Works on the newest sale of the open cash movement
     * for caixa_id (default 1). It refuses the sale unless it is invoiced and not deleted, and
     * unless it has no SAT or NFC-e coupon yet, so this path does not issue a second coupon. It
     * then asks for the customer document and name, and picks SAT when the coupon type is "sat" in
     * any case, or NFC-e otherwise.
     */
    private void emiteCupomUltimaVenda() {
        System.out.println("************** 0" + LocalDateTime.now());
        Long caixaId = Long.valueOf(MaximaConfig.getInstance().getProperty("caixa_id", "1"));
        MovimentoCaixa movimentoCaixa = movimentoCaixaService.getCaixaAberto(caixaId);
        if (movimentoCaixa == null) {
            MaximaAlert.aviso(stageManager, "Nenhum movimento de caixa aberto.");
            return;
        }
        VendaProduto ultimaVenda = vendaProdutoService.getUltimaMovimentoCaixa(movimentoCaixa.getId());
        if (ultimaVenda == null) {
            MaximaAlert.aviso(stageManager, "Nenhuma venda encontrada.");
            return;
        }
        System.out.println("************** 1" + LocalDateTime.now());

        if (!ultimaVenda.isFaturado()) {
            MaximaAlert.aviso(stageManager, "AVISO: Pedido não faturado. Não pode ser emitido cupom fiscal.");
            return;
        }
        if (ultimaVenda.isExcluida()) {
            MaximaAlert.aviso(stageManager, "AVISO: Pedido excluído. Não pode ser emitido cupom fiscal.");
            return;
        }
        // A sale that already has either coupon type is rejected, whichever type is configured
        // now.
        if (ultimaVenda.getSatCFe() != null || ultimaVenda.getNfce() != null) {
            MaximaAlert.aviso(stageManager, "Cupom fiscal já emitido para a venda selecioanda. Não é permitido a operação.");
            return;
        }

        String nome, cpf;
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/fiscal/CPFForm.fxml", "CPF ou CNPJ");
            CPFFormController controller = (CPFFormController) stage.getUserData();
            controller.inicializa();
            stage.showAndWait();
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
    }

    /**
     * Builds the NFC-e from the sale's items and payments through NFCeImportaVenda and saves it
     * with nFCeService.salva, which returns the stored note. On any exception, the note held in
     * nfce is deleted and the variable is cleared, so nothing is printed. That note is either the
     * header built by getNFCe or the saved one. Only a note whose status is AUTORIZADA is printed;
     * print errors are reported separately.
     */
    private void emiteCupomNFCe(VendaProduto ultimaVenda, String cpf, String nome) {
        NFCeCabecalho nfce = null;
        try {
            System.out.println("************** 2" + LocalDateTime.now());
            List<VendaProdutoItem> list = vendaProdutoService.listItens(ultimaVenda);
            List<VendaProdutoFaturamento> faturamentos = vendaProdutoService.listaFaturamentos(ultimaVenda);
            NFCeImportaVenda nFCeImportaVenda = new NFCeImportaVenda(conf, nFCeService);
            // nfce is assigned before saving, so a failure inside salva still leaves a header here
            // for the cleanup below to delete.
            nfce = nFCeImportaVenda.getNFCe(ultimaVenda, list);
            NFCeEmitente emitente = nFCeImportaVenda.getEmitente();
            NFCeDestinatario destinatario = nFCeImportaVenda.getDestinatario(cpf, nome);
            List<NFCeDetalhe> itens = nFCeImportaVenda.getItensNFe(ultimaVenda, list, ncmService);
            List<NFCePagamento> pagamentos = nFCeImportaVenda.pagamentos(faturamentos);
            System.out.println("************** 3" + LocalDateTime.now());
            nfce = nFCeService.salva(nfce, emitente, destinatario, itens, pagamentos, ultimaVenda, conf);
            System.out.println("************** 4" + LocalDateTime.now());

        } catch (MaximaException ex) {
            Logger.getLogger(PDVVendedorFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao gerar Cupom Fiscal Consumidor");
            if (nfce != null) {
                try {
                    nFCeService.delete(nfce);
                } catch (MaximaException ex1) {
                    Logger.getLogger(PDVVendedorFormController.class.getName()).log(Level.SEVERE, null, ex1);
                }
                nfce = null;
            }
        } catch (Exception ex) {
            Logger.getLogger(PDVVendedorFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao validar o xml do Cupom Fiscal Consumidor");
            if (nfce != null) {
                try {
                    nFCeService.delete(nfce);
                } catch (MaximaException ex1) {
                    Logger.getLogger(PDVVendedorFormController.class.getName()).log(Level.SEVERE, null, ex1);
                }
                nfce = null;
            }
        }
        // A note saved with any status other than AUTORIZADA stays stored but is not printed.
        if (nfce != null && nfce.getStatusNota().equals(NFeStatus.AUTORIZADA)) {
            try {
                System.out.println("************** imp 1" + LocalDateTime.now());
                nFCeService.imprime(nfce, conf);
                System.out.println("************** imp 2" + LocalDateTime.now());
            } catch (MaximaException ex) {
                Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Cupom Fiscal Não Impresso.\n" + ex.getMessage());
            }
        }
    }

    /**
     * Converts the sale into SAT request XML, sends it through the SAT driver and turns the
     * response into the coupon file bytes. The stored coupon is then read back from
     * C:/Maxima/ultimoCupom.xml and parsed. satCFeService splits it into header, items and
     * payments and saves them against the sale. A failure at any point up to saving aborts without
     * printing; a print failure afterwards is reported as "issued but not printed".
     */
    private void emiteCupomSAT(VendaProduto ultimaVenda, String cpf, String nome) {
        byte[] arquivoCupom = null;
        SatCFe satCFe;
        try {
            // The caixa_id property (default "1") is passed into the request XML along with the
            // customer document and name.
            String xmlEnvio = SatEnviaController.convertVendaProdutoToXmlCupom(ncmService, ultimaVenda, vendaProdutoService.listItens(ultimaVenda), vendaProdutoService.listaFaturamentos(ultimaVenda), conf, MaximaConfig.getInstance().getProperty("caixa_id", "1"), cpf, nome);
            String xmlCupomEmitido = new SATController(controleSAT, conf).emiteCupom(xmlEnvio);
            arquivoCupom = SatEnviaController.tratarResultadoVenda(xmlCupomEmitido, conf);
            SatCFeXml satCFeXml = new SatCFeXml();
            // When the result handling yields no bytes, the XML record is saved without a file
            // attached.
            if (arquivoCupom != null) {
                satCFeXml.setArquivo(arquivoCupom);
            }
            String xmlCupom = ControleArquivos.lerBytesArquivo("C:/Maxima/ultimoCupom.xml");
            DocumentBuilderFactory dbf;
            dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // These two features stop the parser from resolving external general and parameter
            // entities while reading the coupon XML.
            dbf.setFeature("http://xml.org/sax/features/external-general-entities", false);
            dbf.setFeature("http://xml.org/sax/features/external-parameter-entities", false);
            DocumentBuilder db;
            db = dbf.newDocumentBuilder();
            ByteArrayInputStream is = new ByteArrayInputStream(xmlCupom.getBytes(StandardCharsets.UTF_8));
            Document doc = db.parse(is);
            NodeList raizes = doc.getChildNodes();
            // The document's first child is taken as the coupon root and wrapped in CFe, which the
            // service extractors read.
            Node raiz = raizes.item(0);
            CFe xmlCFe = new CFe(raiz);
            satCFe = satCFeService.getSatCfeXmlCupom(xmlCFe);
            List<SatCFeItem> itens = satCFeService.getSatCfeItemXmlCupom(xmlCFe);
            List<SatCFePagamento> parcelas = satCFeService.getSatCfePagamento(xmlCFe);
            satCFe = satCFeService.salvaCupom(satCFe, itens, parcelas, satCFeXml, ultimaVenda);
        } catch (Exception ex) {
            Logger.getLogger(VendaProdutoPDVController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao emitir cupom fiscal.\n" + ex.getMessage());
            return;
        }
        // Printing is kept separate so that a printer failure does not hide the fact that the
        // coupon was already issued and saved.
        try {
            SatImpressaoController.imprimeCupom(arquivoCupom, conf, satCFe);
        } catch (Exception ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Cupom fiscal emitido com sucesso.\nAVISO:Falha ao imprimir cupom fiscal.");
        }
    }

    /**
     * Requires authorization when a cash-closing password is set, and requires an open cash
     * movement. After the closing form reports success, the application exits. caixa_id defaults
     * to 1 here, unlike validaMovimentoCaixa, which warns when it is missing.
     */
    private void fecharCaixa() {
        if (!conf.getSenhaFechamentoCaixa().isEmpty()) {
            boolean autorizado = new AutorizacaoController().solicitarFechamentoCaixa(stageManager, (Stage) vBox.getScene().getWindow());
            if (!autorizado) {
                MaximaAlert.aviso(stageManager, "AVISO: Solicitação NÃO AUTORIZADA.");
                return;
            }
        }
        try {
            Long caixaId = Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1"));
            MovimentoCaixa movimentoCaixa = movimentoCaixaService.getCaixaAberto(caixaId);
            if (movimentoCaixa == null) {
                MaximaAlert.aviso(stageManager, "Nenhum movimento de caixa aberto.");
                return;
            }
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/movimentoCaixa/FecharCaixaForm.fxml", "Fechamento de Caixa");
            MovimentoCaixaFechaFormController controller = (MovimentoCaixaFechaFormController) stage.getUserData();
            // The closing form receives the caixa record found by the same caixa_id, not the
            // movement found above.
            controller.inicializa(caixaService.find(Long.valueOf(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1")))));
            stage.showAndWait();
            if (controller.isSucesso()) {
                System.exit(0);
            }
        } catch (IOException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form de fechamento de caixa.");
        }
    }

    /**
     * Opens the drawer only when pdv_gaveta is "s" in any case, using the printer model from conf.
     * For Elgin it calls acionaGaveta; for Tanca it adds the drawer command and then calls
     * finaliza. Other models do nothing, and errors are only reported.
     */
    private void abreGaveta() {
        boolean acionarGaveta = MaximaConfig.getInstance().getProperty("pdv_gaveta", "n").equalsIgnoreCase("s");
        if (!acionarGaveta) {
            return;
        }
        if (conf.getImpressoraModelo().equals(ImpressoraModelo.ELGIN)) {
            try {
                ElginPrinter printer = new ElginPrinter();
                printer.acionaGaveta();
            } catch (MaximaException ex) {
                Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Falha ao abrir gaveta com impressora elgin.");
            }
        }
        if (conf.getImpressoraModelo().equals(ImpressoraModelo.TANCA)) {
            try {
                TancaPrinter tancaPrinter = new TancaPrinter(conf);
                tancaPrinter.adicionaGaveta();
                tancaPrinter.finaliza();
            } catch (MaximaValidacaoException ex) {
                Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Falha ao abrir gaveta com impressora tanca.");
            }
        }
    }

    /**
     * F9: asks for the item number and deletes that item through deleteItem, so the cancellation
     * password check applies here as well.
     */
    private void cancelaItem() {
        if (pedido == null || pedido.getId() == null) {
            return;
        }
        Long numeroItem;
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/GetNumeroForm.fxml", "Informe o número do Item");
            GetNumeroFormController controller = (GetNumeroFormController) form.getUserData();
            form.showAndWait();
            numeroItem = controller.getNumero();
        } catch (IOException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não é possível excluir item.");
            return;
        }
        if (numeroItem == null) {
            return;
        }
        PedidoItem item = pedidoService.getPorNumeroItem(numeroItem.intValue(), pedido);
        if (item == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Item não encontrado.");
            return;
        }
        deleteItem(item);
    }

    /**
     * Prompts for a unit price and returns whatever the dialog gives, or zero when the dialog
     * cannot be loaded; in that case addItem sends zero as the price.
     */
    private BigDecimal getValorUnitario() {
        BigDecimal valorUnitario = BigDecimal.ZERO;
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/GetValorForm.fxml", "Informe o valor unitário");
            GetValorFormController controller = (GetValorFormController) form.getUserData();
            form.showAndWait();
            valorUnitario = controller.getValor();
        } catch (IOException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
        }
        return valorUnitario;
    }

    /**
     * Sangria is guarded by the cash-closing password rather than the cancellation one, then opens
     * the sangria form modally; a load error only warns.
     */
    private void sangriaCaixa() {

        //validacao de senha para fecahmento de caixa
        if (!conf.getSenhaFechamentoCaixa().isEmpty()) {
            boolean autorizado = new AutorizacaoController().solicitarFechamentoCaixa(stageManager, (Stage) vBox.getScene().getWindow());
            if (!autorizado) {
                MaximaAlert.aviso(stageManager, "AVISO: Solicitação NÃO AUTORIZADA.");
                return;
            }
        }
        try {
            Stage sangriaForm = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/financeiro/movimentoCaixa/SangriaForm.fxml", "SANGRIA");
            MovimentoCaixaSangriaFormController controller = (MovimentoCaixaSangriaFormController) sangriaForm.getUserData();
            controller.inicializa(null);
            sangriaForm.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não é possível eftuar sangria.");
        }
    }

    /**
     * Uses the same password rule as sangria, then opens the supplement form modally; a load error
     * only warns.
     */
    private void suprimentoCaixa() {
        //validacao de senha para fecahmento de caixa
        if (!conf.getSenhaFechamentoCaixa().isEmpty()) {
            boolean autorizado = new AutorizacaoController().solicitarFechamentoCaixa(stageManager, (Stage) vBox.getScene().getWindow());
            if (!autorizado) {
                MaximaAlert.aviso(stageManager, "AVISO: Solicitação NÃO AUTORIZADA.");
                return;
            }
        }
        try {
            Stage sangriaForm = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/financeiro/movimentoCaixa/SuprimentoForm.fxml", "SUPRIMENTO");
            MovimentoCaixaSuprimentoFormController controller = (MovimentoCaixaSuprimentoFormController) sangriaForm.getUserData();
            controller.inicializa(null);
            sangriaForm.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não é possível eftuar suprimento.");
        }
    }

    /**
     * F7 price check: looks the code up by barcode only and shows the product's name and price.
     * The local produto shadows the field, so the item being entered is left untouched.
     */
    private void consultaPreco() {
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/GetCodigo.fxml", "Consulta Produto");
            GetCodigoController controller = (GetCodigoController) form.getUserData();
            form.showAndWait();
            String codigo = controller.getCodigo();
            if (codigo == null || codigo.isEmpty()) {
                return;
            }
            Produto produto = produtoService.getByCodigoBarras(codigo);
            if (produto == null) {
                MaximaAlert.aviso(stageManager, "Produto não cadastrado!!!");
                return;
            }
            MaximaAlert.informePreco(stageManager, produto.getNome().toUpperCase(), "R$ " + MaximaNumber.formataNumero(produto.getPrecoVenda()));
        } catch (IOException ex) {
            Logger.getLogger(PDVFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ops, falha ao consultar preço do produto.");
        }
    }
}
