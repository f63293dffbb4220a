/*
 * Drives a point-of-sale screen where a seller builds an order item by item and closes it as a
 * sale, an exchange, a return or a consignment ("condicional"), with an optional fiscal receipt
 * issued through a SAT device or as an NFC-e. Startup goes through inicializaPDV, which may first
 * sync with the back office on a background JavaFX Service, and then inicializaForm, which loads
 * the configuration, wires buttons, keys and function-key accelerators, checks the cash-register
 * session and loads the SAT native library. The fields pedido, cliente, produto, promocao and
 * pedidoItemList hold the screen state that every handler reads and rewrites. An order counts as
 * in progress only once pedido has a database id, and that id is created lazily when the first
 * item is added. Most operations open a modal form with showAndWait, read the result from its
 * controller, then reload the order through PedidoService and reset the item fields.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.SincronizacaoPdvService;
import br.com.jalrira.administrativo.service.ValidacaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.controller.GetNumeroFormController;
import br.com.jalrira.controller.GetValorFormController;
import br.com.jalrira.controller.PrincipalController;
import br.com.jalrira.controller.ValidacaoController;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.core.print.ElginPrinter;
import br.com.jalrira.estoque.modelo.DevolucaoTipo;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Promocao;
import br.com.jalrira.estoque.modelo.TipoMovimentacao;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.service.DevolucaoService;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.ProdutoService;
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
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.javafx.formatter.ColumnQuantidadeFormatter;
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
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Spring-managed controller. initialize runs when the FXML is loaded, but the screen is usable
 * only after inicializaPDV is called with a scene that is already shown in its Stage, because
 * carregaAtalhos casts scene.getWindow() to Stage.
 */
@Controller
public class PDVVendedorFormController extends MaximaController implements Initializable {

    /**
     * Injected lazily, so the stage manager is resolved on first use rather than when this
     * controller bean is created.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private CaixaService caixaService;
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
    private ValidacaoService validacaoService;
    @Autowired
    private NcmService ncmService;
    @Autowired
    private SatCFeService satCFeService;
    @Autowired
    private DevolucaoService devolucaoService;
    @Autowired
    private MovimentoCaixaService movimentoCaixaService;
    @Autowired
    private SincronizacaoPdvService sincronizacaoPdvService;
    @Autowired
    private NFCeService nFCeService;

    /**
     * Loaded by inicializaForm. addItem, selecionaProduto and the quantity key handlers call
     * getBloqueaPrecoVenda on it when an event fires, so they rely on inicializaForm having run
     * first.
     */
    private Configuracao conf;
    /**
     * Product currently entered in the item fields; null means no item is being typed.
     * pesquisaProduto or the search form sets it, and inicializaItem clears it.
     */
    private Produto produto;
    /**
     * Cleared together with produto by inicializaItem and pesquisaProduto; addItem accepts an item
     * when either one is non-null.
     */
    private Promocao promocao;
    /**
     * Rows shown in the table. loadItens rebuilds it as a new list from PedidoService on every
     * reset, so it mirrors the stored order rather than being edited in place.
     */
    private ObservableList<PedidoItem> pedidoItemList;
    /**
     * Order being built. It counts as in progress only when it is non-null and has an id; addItem
     * creates it on the first item and inicializaPedido sets it back to null.
     */
    private Pedido pedido;
    /**
     * Customer for the current or next order. When it is null, salvaPedido uses the configured
     * default customer and then copies the order's customer back here.
     */
    private Cliente cliente;

    @FXML
    private VBox vBox;
    @FXML
    private TextField tfProdutoPesquisa, tfProdutoDescricao, tfQuantidade, tfValorUnitario, tfTotalItem, tfValorTotal, tfCliente;

    @FXML
    private TableView<PedidoItem> tabela;
    @FXML
    private TableColumn<PedidoItem, String> colProduto;
    @FXML
    private TableColumn<PedidoItem, String> colItem;
    @FXML
    private TableColumn<PedidoItem, String> colCodigo;
    @FXML
    private TableColumn<PedidoItem, BigDecimal> colUnitario;
    @FXML
    private TableColumn<PedidoItem, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<PedidoItem, BigDecimal> colTotalItem;

    @FXML
    private Button btnProdutoPesquisa, btnProdutoAdd, btnFinaliza, btnCancela, btnProdutoLimpar, btnCliente;

    @FXML
    private ImageView imageLogo;
    /**
     * Order type. It includes a null entry, which finalizaPedido treats the same as PEDIDO_VENDA.
     */
    @FXML
    private ComboBox<TipoMovimentacao> comboTipoPedido;
    /**
     * Seller selection. A listener added in registraAcoes writes each change straight to an order
     * that is in progress.
     */
    @FXML
    private ComboBox<Vendedor> comboVendedor;
    @FXML
    private Button btnPedidos, btnCondicionais;

    private Boolean atalho;
    /**
     * Native SAT handle created by loadSAT. It stays null when no SAT model is configured or the
     * library fails to load, and it is passed as is to the sales and consignment lists.
     */
    private ControleSAT controleSAT;
    /**
     * Kept so that the sync callback can call inicializaForm later with the same scene.
     */
    private Scene scene;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Activation is checked first. The controller is then stored as the stage's user data, the
        // same pattern this class uses to reach other forms' controllers through getUserData.
        new ValidacaoController().validaAtivacao(stageManager, configuracaoService, validacaoService);
        stageManager.getStage().setUserData(this);
    }

    public void inicializaPDV(Scene scene) {
        this.scene = scene;
        // When caixa_local is s, form setup is deferred: sincronizaPDV calls inicializaForm only
        // after the background sync succeeds, and the return stops it from running before that.
        if (MaximaConfig.getInstance().getProperty("caixa_local", "n").equals("s")) {
            //sincroniza o pdv com o servidor
            Stage progress = new MaximaDialogFX().progress(stageManager, "Sincronizando PDV com SERVIDOR.......");
            progress.show();
            sincronizaPDV(progress);
            return;
        }
        // When syncing is off, the form is set up immediately.
        inicializaForm(scene);
    }

    private void sincronizaPDV(Stage progress) {
        // The sync runs inside a JavaFX Service, so the blocking call stays off the UI thread
        // while the progress window shows. The succeeded and failed handlers run back on the FX
        // thread.
        Service<MaximaResposta> service = new Service<MaximaResposta>() {
            @Override
            protected Task<MaximaResposta> createTask() {
                return new Task<MaximaResposta>() {
                    @Override
                    protected MaximaResposta call() throws Exception {
                        System.out.println("== entrou nessa ");
                        boolean sucesso = sincronizacaoPdvService.sincronizaPDV();
                        // A false result is turned into an exception so the Service ends in the
                        // failed state and takes the onFailed path instead of onSucceeded.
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
            // The progress window is closed in this handler. On the failed path it stays open
            // until the process exits.
            progress.close();
            MaximaResposta retorno = service.getValue();
            if (retorno.getSucesso()) {
                MaximaAlert.informe(stageManager, "Sincronização realizada com sucesso.");
                inicializaForm(scene);
            } else {
                MaximaAlert.aviso(stageManager, retorno.getMensagem());
            }
        });
        service.setOnFailed(e -> {
            // On any failure, including the false result above, the warning is shown and then the
            // JVM exits with status 0, so the form is never set up.
            MaximaAlert.aviso(stageManager, "AVISO: Falha na sincronização com o servidor.\nO sistema será encerrado.");
            System.exit(0);
        });
        // start runs createTask's work on a background thread and returns at once, so
        // inicializaPDV returns before the sync finishes.
        service.start();
    }

    public void inicializaForm(Scene scene) {
        System.out.println("==== INICILIZA FORM ====");
        // Reloaded on each call. When the configuration locks sale prices, the unit-price field is
        // disabled and the price comes from the product or from the getValorUnitario prompt in
        // addItem.
        this.conf = configuracaoService.load();

        if ((conf != null) && (conf.getBloqueaPrecoVenda())) {
            tfValorUnitario.setDisable(true);
        } else {
            tfValorUnitario.setDisable(false);
        }
        // Order matters here. The combos must be filled before inicializaPedido selects
        // PEDIDO_VENDA and a null seller, carregaAtalhos needs the scene already attached to a
        // Stage, and validaMovimentoCaixa may block on a modal form before the order is
        // initialised.
        carregaCombos();
        carregaIcones();
        registraAcoes();
        setColumnProperties();
        carregaMascaras();
        carregaAtalhos(scene);
        validaMovimentoCaixa();
        inicializaSAT();
        formataCampos();
        inicializaPedido();
    }

    private void validaMovimentoCaixa() {
        // caixa_id identifies this till. Without it the session check is skipped entirely and the
        // screen stays enabled.
        String caixaIdTxt = MaximaConfig.getInstance().getProperty("caixa_id");
        if (caixaIdTxt == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Caixa não configurado no arquivo properties.");
            return;
        }
        // A non-numeric caixa_id makes parseLong throw NumberFormatException, and this method does
        // not catch it.
        Long caixaId = Long.parseLong(caixaIdTxt);
        MovimentoCaixa movimentoCaixa = movimentoCaixaService.getCaixaAberto(caixaId);
        if (movimentoCaixa == null) {
            try {
                // When no session is open, the opening form is shown modally and the service is
                // asked again afterwards, because the user may have closed the form without
                // opening a session.
                Stage abreMovimentoCaixaForm = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/movimentoCaixa/AbrirCaixaForm.fxml", "Abertura de Movimento de Caixa");
                MovimentoCaixaIniciaFormController controller = (MovimentoCaixaIniciaFormController) abreMovimentoCaixaForm.getUserData();
                controller.inicializa(null);
                abreMovimentoCaixaForm.showAndWait();
            } catch (IOException ex) {
                Logger.getLogger(PDVVendedorFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo: ABERTURA DE MOVIMENTO DE CAIXA.");
                // If the opening form cannot be loaded, the application exits after the error is
                // shown.
                System.exit(0);
            }
            movimentoCaixa = movimentoCaixaService.getCaixaAberto(caixaId);
            if (movimentoCaixa == null) {
                // If there is still no open session after the form, the whole VBox is disabled so
                // no order can be entered through its controls.
                vBox.setDisable(true);
                MaximaAlert.aviso(stageManager, "AVISO: Nenhum movimento de caixa aberto.");
            }
        } else if (movimentoCaixa.getDataAbertura().toLocalDate().isBefore(LocalDate.now())) {
            MaximaAlert.aviso(stageManager, "AVISO: Movimento de caixa não fechado do dia anterior.");
        }
    }

    private void inicializaSAT() {
        // An empty sat property means no SAT is used, and controleSAT stays null.
        String sat = MaximaConfig.getInstance().getProperty("sat", "");
        if ((sat == null) || (sat.isEmpty())) {
            return;
        }
        // SatModelo.get maps the configured name to a model. An unknown name returns null and
        // produces only a warning.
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

    private void loadSAT(SatModelo satModelo) throws MaximaException {
        try {
            // Loading the model's native library can fail with UnsatisfiedLinkError, which is an
            // Error rather than an Exception. It is therefore caught explicitly and rethrown as a
            // MaximaException for inicializaSAT to display.
            controleSAT = new ControleSAT(satModelo.getDll());
        } catch (UnsatisfiedLinkError e) {
            throw new MaximaException("AVISO: Falha ao carregar DLL do equipamento SAT: " + satModelo.toString() + ".");
        }
    }

    public void inicializaPedido() {
        // Resets all order state. pedido is set to null before the seller combo is cleared, so the
        // seller listener in registraAcoes sees no order in progress and does not save anything.
        atalho = false;
        pedido = null;
        cliente = null;
        pedidoItemList = null;
        comboTipoPedido.getSelectionModel().select(TipoMovimentacao.PEDIDO_VENDA);
        comboVendedor.getSelectionModel().select(null);
        // inicializaItem rebuilds the table from the now empty order, which shows a 0,00 total,
        // and carregaCliente blanks the customer field.
        inicializaItem();
        carregaCliente();
    }

    private void carregaCliente() {
        if (cliente == null) {
            tfCliente.setText("");
        } else {
            // The text is the upper-case name, two spaces, a bar, two spaces, and then the phone
            // or a not-registered notice. For example, name abc with phone 5555 shows "ABC  |
            // 5555".
            String texto = cliente.getNome().toUpperCase();
            if ((cliente.getTelefone() != null) && (!cliente.getTelefone().isEmpty())) {
                texto += "  |  " + cliente.getTelefone();
            } else {
                texto += "  |  FONE NÃO CADASTRADO";
            }
            tfCliente.setText(texto);
            // Focus returns to product search only when a customer is set; clearing the customer
            // leaves focus where it was.
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
        }
    }

    private void inicializaItem() {
        // Clears the entered item, then refreshes both the item fields and the item table from the
        // stored order.
        produto = null;
        promocao = null;
        loadDadosProduto();
        loadItens();
    }

    private void setColumnProperties() {
        // Each column reads a PedidoItem getter by property name; for example, quantidadeFormatada
        // maps to getQuantidadeFormatada. A misspelt name leaves the column empty instead of
        // failing.
        colItem.setCellValueFactory(new PropertyValueFactory<>("numItem"));
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("descricaoCompleta"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidadeFormatada"));
        colUnitario.setCellValueFactory(new PropertyValueFactory<>("precoUnitario"));
        colTotalItem.setCellValueFactory(new PropertyValueFactory<>("precoTotal"));
        // The unit price and total columns share one number formatter instance, while quantity
        // uses its own formatter.
        ColumnNumberFormatter valorFormatter = new ColumnNumberFormatter();
        ColumnQuantidadeFormatter quantidadeFormatter = new ColumnQuantidadeFormatter();
        colQuantidade.setCellFactory(quantidadeFormatter);
        colUnitario.setCellFactory(valorFormatter);
        colTotalItem.setCellFactory(valorFormatter);
    }

    private void imprimeUltimaVenda() {
        try {
            // F6 handler. It reprints the last sale through the service, and any failure only
            // shows the message.
            vendaProdutoService.imprimeUltimaVenda();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVVendedorFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private ContextMenu getTableMenu() {
        // Context menu for the table. "Remove" passes null, so deleteItem uses the selected row.
        ContextMenu cm = new ContextMenu();
        MenuItem menuEdita = new MenuItem("Editar Item");
        menuEdita.setOnAction((event) -> {
            editaItem();
        });
        cm.getItems().add(menuEdita);

        MenuItem menuRemove = new MenuItem("Remover Item");
        menuRemove.setOnAction((event) -> {
            deleteItem(null);
        });
        cm.getItems().add(menuRemove);
        return cm;
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnProdutoAdd.setGraphic(maximaIcone.icone_add_48());
        btnProdutoLimpar.setGraphic(maximaIcone.icone_delete_48());
        btnFinaliza.setGraphic(maximaIcone.icone_confirma_40());
        btnCancela.setGraphic(maximaIcone.icone_cancela_40());
        btnProdutoPesquisa.setGraphic(maximaIcone.icone_pesquisa_48());
        btnCliente.setGraphic(maximaIcone.icone_usuario_48());
        btnPedidos.setGraphic(maximaIcone.cart_28());
        btnCondicionais.setGraphic(maximaIcone.cesta_28());
        Image logo = new Image(getClass().getResourceAsStream("/icones/logo_texto_220.png"));
        imageLogo.setImage(logo);
    }

    private void carregaCombos() {
        List<TipoMovimentacao> tipoMovimentacaos = new ArrayList<>();
        // A leading null entry lets the user choose no type or no seller. finalizaPedido treats a
        // null type as a sale, and salvaPedido passes a null seller through to the service.
        tipoMovimentacaos.add(null);
        tipoMovimentacaos.addAll(TipoMovimentacao.comboPDV());
        comboTipoPedido.setItems(FXCollections.observableArrayList(tipoMovimentacaos));

        List<Vendedor> vendedores = new ArrayList<>();
        vendedores.add(null);
        vendedores.addAll(vendedorService.list());
        comboVendedor.setItems(FXCollections.observableArrayList(vendedores));
    }

    private void pesquisaProduto() {
        // Resolves the typed code to a product in steps: the full code as a barcode, then as an
        // internal code with exactly one match, then as a scale label. If all of these fail, the
        // search form opens with the typed text.
        String produtoCodigo = tfProdutoPesquisa.getText().trim();
        // Empty search text clears the item and resets the fields instead of opening the search
        // form.
        if (produtoCodigo.isEmpty()) {
            produto = null;
            promocao = null;
            loadDadosProduto();
            return;
        }
        //Caso ache o produto pelo código de barras
        produto = produtoService.getByCodigoBarras(produtoCodigo);
        // The barcode lookup on the trimmed text runs first; the steps below run only while no
        // product has been found.
        if (produto == null) {
            // When several products share an internal code, this step counts as no match and the
            // search falls through to the next step.
            List<Produto> produtos = produtoService.getByCodigoInterno(produtoCodigo);
            if ((produtos != null) && (produtos.size() == 1)) {
                produto = produtos.get(0);
            }
        }
        //verifica uma leitura via balança
        if ((produto == null) && (produtoCodigo.length() == 13)
                && (produtoCodigo.substring(0, 1).equals("2"))) {
            // Scale label: 13 characters starting with 2. The first layout reads the product code
            // from positions 1-4, the whole part of the price from 5-9 and the cents from 10-11;
            // the last character is not read. For example, 2123400012509 gives code 1234 and price
            // 12.50.
            String codigoProduto = produtoCodigo.substring(1, 5);
            String precoTotal1 = produtoCodigo.substring(5, 10);
            String precoTotal2 = produtoCodigo.substring(10, 12);
            // The decimal is built from text, so 00012 and 50 become "00012.50", which BigDecimal
            // reads as 12.50. A non-digit in those positions makes the constructor throw
            // NumberFormatException.
            BigDecimal precoTotal = new BigDecimal(precoTotal1 + "." + precoTotal2);
            produto = produtoService.getByCodigoBarras(codigoProduto);
            if (produto != null) {
                // Weight is the label price divided by the unit sale price, rounded half-up to
                // three decimals; for example, 12.50 / 25.00 = 0.500. The result overwrites the
                // quantity field, and a zero sale price makes divide throw ArithmeticException.
                BigDecimal quantidade = precoTotal.divide(produto.getPrecoVenda(), 3, RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP);
                tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
            } else {
                //tentar com 4 primeiros digitos do código do produto
                codigoProduto = produtoCodigo.substring(3, 7);
                // Second layout: a four-character internal code at positions 3-6, three whole
                // price digits at 7-9 and cents at 10-11. For 2123400012509 this gives code 3400
                // and price 012.50, which is 12.50.
                precoTotal1 = produtoCodigo.substring(7, 10);
                precoTotal2 = produtoCodigo.substring(10, 12);
                precoTotal = new BigDecimal(precoTotal1 + "." + precoTotal2);
                // This code is looked up only as an internal code, again requiring exactly one
                // match.
                List<Produto> produtos = produtoService.getByCodigoInterno(codigoProduto);
                if ((produtos != null) && (produtos.size() == 1)) {
                    produto = produtos.get(0);
                }
                if (produto != null) {
                    BigDecimal quantidade = precoTotal.divide(produto.getPrecoVenda(), 3, RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP);
                    tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
                } else {
                    //tentar com 3 primeiros digitos do código do produto
                    codigoProduto = produtoCodigo.substring(4, 7);
                    // Third layout: a three-character internal code at positions 4-6 (400 in the
                    // example), reusing the price parsed for the second layout.
                    produtos = produtoService.getByCodigoInterno(codigoProduto);
                    if ((produtos != null) && (produtos.size() == 1)) {
                        produto = produtos.get(0);
                    }
                    if (produto != null) {
                        BigDecimal quantidade = precoTotal.divide(produto.getPrecoVenda(), 3, RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP);
                        tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
                    }
                }
            }
        }

        // Whichever step found the product, its data fills the fields; only a complete miss opens
        // the search dialog.
        if (produto != null) {
            loadDadosProduto();
        } else {
            pesquisaProdutoForm();
        }
    }

    private void pesquisaProdutoForm() {
        try {
            // Opens the product search modally, prefilled with the typed text. Whatever the dialog
            // returns, including null, becomes the current product.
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

    private void loadDadosProduto() {
        // When a product is set, its code replaces the search text and the description is prefixed
        // with the current quantity. The unit price is the sale price, or preco2 when the customer
        // uses price table 2.
        if (produto != null) {
            tfProdutoPesquisa.setText(produto.getCodigo());
            // The quantity text is parsed and re-formatted so the label matches the number addItem
            // will use; after a scale read it shows the computed weight.
            tfProdutoDescricao.setText(MaximaNumber.quantidadeToString(MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText())) + "  X  " + produto.getNome().toUpperCase());
            tfValorUnitario.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
            if ((cliente != null) && (cliente.getTabela2())) {
                tfValorUnitario.setText(MaximaNumber.bigDecimalToString(produto.getPreco2(), 2));
            }
            calculaTotalItem();
            // Focus moves to quantity so the operator can confirm or change it.
            tfQuantidade.requestFocus();
            tfQuantidade.selectAll();
        } else {
            // With no product, the description and price are blanked only when no order has been
            // saved yet.
            if ((pedido == null) || (pedido.getId() == null)) {
                tfProdutoDescricao.setText("");
                tfValorUnitario.setText("");
            }
            calculaTotalItem();
            // Quantity defaults back to 1, and focus returns to the search field for the next
            // scan.
            tfQuantidade.setText("1");
            tfProdutoPesquisa.setText("");
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
        }
    }

    private void loadItens() {
        // A fresh list is bound on each call, so the table always shows what PedidoService returns
        // for the saved order; nothing is cached between reloads.
        pedidoItemList = FXCollections.observableArrayList();
        pedidoItemList.clear();
        if ((pedido != null) && (pedido.getId() != null)) {
            pedidoItemList.addAll(pedidoService.itens(pedido));
            // The grand total comes from the order record, not from summing the list.
            tfValorTotal.setText(MaximaNumber.bigDecimalToString(pedido.getTotal(), 2));
        } else {
            tfValorTotal.setText("0,00");
        }
        tabela.setItems(pedidoItemList);
        // Scrolls to the last row so the newest item stays visible.
        tabela.scrollTo(pedidoItemList.size() - 1);
    }

    private void calculaTotalItem() {
        // The displayed total is quantity times unit price at two decimals with HALF_EVEN
        // rounding; for example, 3 x 1.335 = 4.005 becomes 4.00. A zero, negative or unparsable
        // quantity, or an unparsable price, blanks the total.
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if ((quantidade == null) || (quantidade.compareTo(BigDecimal.ZERO) <= 0)) {
            tfTotalItem.setText("");
            return;
        }
        BigDecimal valorUnitario = MaximaNumber.moneyToBigDecimal(tfValorUnitario.getText());
        if (valorUnitario == null) {
            tfTotalItem.setText("");
            return;
        }
        BigDecimal totalItem = valorUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
        tfTotalItem.setText(MaximaNumber.bigDecimalToString(totalItem, 2));
    }

    private void carregaMascaras() {
    }

    private void closeWindowEvent(WindowEvent event) {
        // Closing the window is vetoed by consuming the event while an order is in progress;
        // otherwise the user must confirm before the window closes.
        if ((pedido != null) && (pedido.getId() != null)) {
            MaximaAlert.aviso(stageManager, "Existe um pedido em andamento. Cancele o pedido para encerrar o sistema.");
            event.consume();
        } else {
            if (!MaximaAlert.SIM_NAO(stageManager, "Deseja finalizar o sistema?")) {
                event.consume();
            }
        }
    }

    private void selecionaProduto() {
        // Enter in the search field runs a new search only when the text differs from the current
        // product's code, so pressing Enter again on a loaded product skips the lookup.
        String codigoPesquisa = tfProdutoPesquisa.getText();
        // Null or empty text clears the product, so nothing is added.
        if ((codigoPesquisa == null) || (codigoPesquisa.isEmpty())) {
            produto = null;
        } else if ((produto == null) || (!produto.getCodigo().equals(codigoPesquisa.trim()))) {
            pesquisaProduto();
        }
        if (produto != null) {
            // With locked prices, the item is added at once using the quantity already in the
            // field; otherwise focus moves to quantity for confirmation.
            if (conf.getBloqueaPrecoVenda()) {
                addItem();
            } else {
                tfQuantidade.selectAll();
                tfQuantidade.requestFocus();
            }
        }

    }

    private void selecionaCliente() {
        // Opens the customer search. A null result, as when the search is cancelled, keeps the
        // current customer.
        Cliente clientePesquisa = new ClientePesquisaForm().getCliente(stageManager, btnCliente.getScene(), "");
        if (clientePesquisa != null) {
            cliente = clientePesquisa;
            // For an order already saved, the new customer is stored immediately and the returned
            // entity replaces pedido.
            if ((pedido != null) && (pedido.getId() != null)) {
                pedido.setCliente(cliente);
                pedido = pedidoService.salva(pedido);
            }
            carregaCliente();
        }
    }

    private void registraAcoes() {
        // Buttons and keys here call the same methods as the F-key accelerators, and all of them
        // act on the shared state fields.
        tabela.setContextMenu(getTableMenu());
        btnCondicionais.setOnAction(evt -> listaCondicionais());
        btnPedidos.setOnAction(evt -> listaVendas());
        btnCliente.setOnAction(evt -> selecionaCliente());
        btnProdutoPesquisa.setOnAction(evt -> pesquisaProdutoForm());
        btnProdutoAdd.setOnAction(evt -> addItem());
        btnProdutoLimpar.setOnAction(evt -> inicializaItem());
        btnFinaliza.setOnAction(evt -> finalizaPedido());
        btnCancela.setOnAction(evt -> cancelaPedido());
        tfProdutoPesquisa.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (oldVal) {
            }
        });
        tfProdutoPesquisa.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                selecionaProduto();
            }
        });
        // Quantity changes trigger a live recalculation only when the price is editable; with
        // locked prices, the total is refreshed when the product loads.
        tfQuantidade.setOnKeyReleased((KeyEvent event) -> {
            if (!conf.getBloqueaPrecoVenda()) {
                calculaTotalItem();
            }
        });
        // Enter on quantity adds the item at once when prices are locked, since the price field is
        // disabled. Otherwise it moves to the price field, where Enter adds the item.
        tfQuantidade.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (conf.getBloqueaPrecoVenda()) {
                    addItem();
                } else {
                    tfValorUnitario.requestFocus();
                    tfValorUnitario.selectAll();
                }
            }
        });
        tfValorUnitario.setOnKeyReleased((event) -> {
            calculaTotalItem();
        });
        tfValorUnitario.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                addItem();
            }
        });
        // The Delete key on the table removes the selected row after confirmation.
        tabela.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteItem(null);
            }
        });
        // Seller changes are saved at once on an order in progress. With no order, the choice is
        // only read later by salvaPedido.
        comboVendedor.getSelectionModel().selectedItemProperty().addListener((observable, oldValue, newValue) -> {
            if ((pedido != null) && (pedido.getId() != null)) {
                pedido.setVendedor(newValue);
                pedido = pedidoService.salva(pedido);
            }
        });
    }

    private void setQuantidade() {
        tfQuantidade.requestFocus();
        tfQuantidade.selectAll();
    }

    private void carregaAtalhos(Scene scene) {
        System.out.println("== CARREGA ATALHOS ==");
        // scene.getWindow() is null until the scene is placed in a window, so this method needs
        // the scene already set on its Stage.
        Stage stage = (Stage) scene.getWindow();
        stage.setOnCloseRequest(event -> {
            closeWindowEvent(event);
        });

        // Accelerators belong to the scene, so they fire whichever control has focus: F1 customer,
        // F2 search field, F3 quantity, F4 edit item, F5 finish, F6 reprint, F8 drawer, F9 remove
        // by code or number, F10 cancel order, F11 recent sales, F12 fiscal receipt.
        KeyCodeCombination combination = new KeyCodeCombination(KeyCode.F1);
        Runnable rnF1 = () -> {
            selecionaCliente();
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

        KeyCodeCombination combination6 = new KeyCodeCombination(KeyCode.F8);
        Runnable rnF8 = () -> {
            abreGaveta();
        };
        scene.getAccelerators().put(combination6, rnF8);

        KeyCodeCombination combination7 = new KeyCodeCombination(KeyCode.F9);
        Runnable rnF9 = () -> {
            cancelaItem();
        };
        scene.getAccelerators().put(combination7, rnF9);

        KeyCodeCombination combination8 = new KeyCodeCombination(KeyCode.F10);
        Runnable rnF10 = () -> {
            cancelaPedido();
        };
        scene.getAccelerators().put(combination8, rnF10);

        KeyCodeCombination combination9 = new KeyCodeCombination(KeyCode.F11);
        Runnable rnF11 = () -> {
            listaVendas();
        };
        scene.getAccelerators().put(combination9, rnF11);
        
        KeyCodeCombination combination10 = new KeyCodeCombination(KeyCode.F12);
        Runnable rnF12 = () -> {
            emiteCupomUltimaVenda();
        };
        scene.getAccelerators().put(combination10, rnF12);

    }

    private void salvaPedido() throws MaximaException {
        // Refuses to start a second order while one is saved. addItem calls this only when no
        // order is in progress, so this check acts as a guard.
        if ((pedido != null) && (pedido.getId() != null)) {
            MaximaAlert.aviso(stageManager, "AVISO: Existe um pedido em andamento.\nNão é possível iniciar outro pedido.");
            return;
        }
        // Creates the order with the selected seller, today's date, and either the chosen customer
        // or the configured default. It then adopts the stored customer so the field shows whom
        // the order belongs to.
        pedido = pedidoService.inicia((Vendedor) comboVendedor.getSelectionModel().getSelectedItem(), cliente == null ? conf.getCliente() : cliente, LocalDate.now(), null, null);
        cliente = pedido.getCliente();
        carregaCliente();
    }

    private void addItem() {
        // An item needs a product before anything else is checked.
        if ((produto == null) && (promocao == null)) {
            MaximaAlert.aviso(stageManager, "AVISO: Informe um produto para adicionar o item.");
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
            return;
        }
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        // A zero or unreadable quantity is rejected, but negative quantities pass and are recorded
        // as exchange items (isTroca); a negative total later sends the order to the return flow.
        if ((quantidade == null) || (quantidade.compareTo(BigDecimal.ZERO) == 0)) {
            MaximaAlert.aviso(stageManager, "AVISO: Informe uma quantidade válida (Deve ser um número maior que zero).");
            tfQuantidade.requestFocus();
            tfQuantidade.selectAll();
            return;
        } else if ((pedido == null) || (pedido.getId() == null)) {
            //INSERINDO PRIMEIRO ITEM DO PEDIDO
            try {
                // The order is created here, on the first item, so a screen left without items has
                // no order record.
                salvaPedido();
            } catch (MaximaException ex) {
                Logger.getLogger(PDVVendedorFormController.class
                        .getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
                return;
            }
        }
        BigDecimal valorUnitario = MaximaNumber.moneyToBigDecimal(tfValorUnitario.getText());
        // With locked prices and a missing or non-positive unit price, the operator is prompted
        // for a price. If that prompt cannot open, getValorUnitario returns zero.
        if (((conf.getBloqueaPrecoVenda()) && ((valorUnitario == null) || (valorUnitario.compareTo(BigDecimal.ZERO) <= 0)))) {
            valorUnitario = getValorUnitario();
        }

        // Items added from this screen always get a zero discount and an empty note.
        BigDecimal desconto = BigDecimal.ZERO;
        String observacao = "";

        try {
            boolean isTroca = (quantidade.compareTo(BigDecimal.ZERO) < 0);
            // The service returns the updated order, which replaces pedido; the item fields are
            // then reset and the table reloads.
            pedido = pedidoService.addItem(pedido, null, produto, quantidade, valorUnitario, desconto, observacao, false, isTroca);
            inicializaItem();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            // On failure, the typed item stays in the fields so it can be corrected.
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private void editaItem() {
        // Edits the selected row, or asks for an item number when nothing is selected.
        PedidoItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            Long numeroItem;
            try {
                Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(),
                        "/fxml/GetNumeroForm.fxml", "Informe o número do Item");
                GetNumeroFormController controller = (GetNumeroFormController) form.getUserData();
                form.showAndWait();
                numeroItem = controller.getNumero();
            } catch (IOException ex) {
                Logger.getLogger(PDVVendedorFormController.class
                        .getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não é possível excluir item.");
                return;
            }
            // The number is looked up within pedido, so an order must be in progress for this
            // path.
            item = pedidoService.getPorNumeroItem(numeroItem.intValue(), pedido);
            if (item == null) {
                MaximaAlert.aviso(stageManager, "AVISO: Item não encontrado.");
                return;
            }
        }

        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(),
                    "/fxml/estoque/vendaProduto/PedidoItemEditaForm.fxml", "Edição de produto");
            PedidoItemEditaFormController controller = (PedidoItemEditaFormController) form.getUserData();
            controller.inicializa(item);
            form.showAndWait();
            // After the form closes, the order is reloaded by id so totals reflect any change made
            // there, and the item view is refreshed.
            pedido = pedidoService.getById(pedido.getId());
            inicializaItem();
        } catch (IOException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o módulo: 'PedidoItemEditaForm.fxml'.");
        }
    }

    private void deleteItem(PedidoItem item) {
        // A null argument means the table selection is used; with no selection the call does
        // nothing.
        if (item == null) {
            item = tabela.getSelectionModel().getSelectedItem();
            if (item == null) {
                return;
            }
        }
        // Every removal asks for confirmation, including removals that come through cancelaItem.
        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja remover o item: " + item.getNumItem() + " ?")) {
            return;
        }
        try {
            // The service returns the updated order, which replaces pedido.
            pedido = pedidoService.deleteItem(item);
            inicializaItem();
            MaximaAlert.informe(stageManager, "Item removido com sucesso.");
        } catch (MaximaException ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private void finalizaPedido() {
        if ((pedido != null) && (pedido.getId() != null)) {
            // Dispatches on the order type: null or PEDIDO_VENDA goes to the sale path and
            // CONDICIONAL to the consignment path; any other type does nothing.
            TipoMovimentacao tipoMovimentacao = comboTipoPedido.getSelectionModel().getSelectedItem();
            if (tipoMovimentacao == null || tipoMovimentacao.equals(TipoMovimentacao.PEDIDO_VENDA)) {
                finalizaVenda();
            } else if (tipoMovimentacao.equals(TipoMovimentacao.CONDICIONAL)) {
                finalizaCondicional();
            }
        } else {
            MaximaAlert.aviso(stageManager, "Nenhum pedido inicializado.");
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
        }
    }

    private void finalizaDevolucao() {
        // A return is accepted only when every line has a negative quantity. The item numbers of
        // all lines that break this rule are gathered into one message.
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

        //inicializa form fechamento de devolução
        DevolucaoTipo devolucaoTipo;
        try {
            // The closing form supplies how the return is settled. Closing it without a choice
            // gives null, and the order is left untouched.
            Stage formDevolucao = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(),
                    "/fxml/estoque/vendaProduto/DevolucaoFechamentoForm.fxml", "");
            DevolucaoFechamentoFormController controller = (DevolucaoFechamentoFormController) formDevolucao.getUserData();
            formDevolucao.showAndWait();
            devolucaoTipo = controller.getDevolucaoTipo();
        } catch (IOException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o fechamento de devolução.");
            return;
        }

        if (devolucaoTipo == null) {
            return;
        }

        //inicia a devolução do pedido
        try {
            // On success the screen resets for a new order; a validation or service error keeps
            // the order loaded.
            devolucaoService.salva(pedido, devolucaoTipo);
            MaximaAlert.informe(stageManager, "Devolução efetuada com sucesso.");
            inicializaPedido();
        } catch (MaximaValidacaoException | MaximaException ex) {
            Logger.getLogger(PedidoVendaConstrucaoFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
        }
    }

    private void finalizaVenda() {
        // The seller is mandatory only when the configuration requires it.
        if ((MaximaConfig.pdvVendedorObrigatorio()) && (comboVendedor.getSelectionModel().getSelectedItem() == null)) {
            MaximaAlert.aviso(stageManager, "Informe o vendedor.");
            return;
        }

        if ((pedidoItemList == null) || (pedidoItemList.isEmpty())) {
            MaximaAlert.aviso(stageManager, "Nenhum produto adicionado no pedido.");
            return;
        }

        // The sign of the stored total picks the flow: below zero is a return, exactly zero is an
        // exchange with no billing, and above zero opens the payment form. For example, returning
        // an item of 30.00 and taking one of 30.00 totals 0.00 and closes without payment.
        if (pedido.getTotal().compareTo(BigDecimal.ZERO) < 0) {
            finalizaDevolucao();
            return;
        }

        if (pedido.getTotal().compareTo(BigDecimal.ZERO) == 0) {
            try {
                // The exchange is closed without payment, and the operator is offered a printed
                // receipt.
                VendaProduto venda = vendaProdutoService.fechamentoSemFaturamento(pedido, cliente);
                if (MaximaAlert.SIM_NAO(stageManager, "Troca efetuada com sucesso. Deseja imprimir o comprovante?")) {
                    vendaProdutoService.imprimeVenda(venda);
                }
                inicializaPedido();
            } catch (MaximaException ex) {
                Logger.getLogger(PDVVendedorFormController.class
                        .getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Falha ao finalizar troca.");
            }
            return;
        }

        try {
            Stage formFechamento = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(),
                    "/fxml/estoque/vendaProduto/PDVFechamentoForm.fxml", "FINALIZAR PEDIDO");
            PDVFechamentoFormController controller = (PDVFechamentoFormController) formFechamento.getUserData();
            // The payment form receives the order; after showAndWait, its controller reports
            // success and the created sale.
            controller.inicializaFechamento(pedido);
            formFechamento.showAndWait();

            if (controller.getSucesso()) {
                VendaProduto vendaProduto = controller.getVendaProduto();
                // After a paid sale the drawer opens if enabled. Then either a fiscal receipt is
                // issued, when forced by sat_emitir or chosen in the form, or the plain sale slip
                // is printed, asking first unless direct printing is configured.
                abreGaveta();
                Boolean emitirSat = MaximaConfig.getInstance().getProperty("sat_emitir", "n").equalsIgnoreCase("s");
                if ((emitirSat) || (controller.isEmitirCupom())) {
                    emiteCupomUltimaVenda();
                } else {
                    if (!MaximaConfig.pdvImprimeDireto()) {
                        if (MaximaAlert.SIM_NAO(stageManager, "Venda emitida com sucesso. Deseja imprimir o comprovante de venda?")) {
                            imprimeVenda(vendaProduto);
                        }
                    } else {
                        imprimeVenda(vendaProduto);
                    }
                }
                inicializaPedido();
            } else {
                // If payment was not completed, the order stays open and is reloaded by id so any
                // changes made in the form show.
                pedido = pedidoService.getById(pedido.getId());
                inicializaItem();
            }
        } catch (IOException ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o form de fechamento de pedido.\n" + ex.getMessage());
        }
    }

    private void finalizaCondicional() {
        // A consignment needs a real customer: no customer, or the configured default customer, is
        // refused.
        if ((cliente == null) || (cliente.getId().equals(conf.getCliente().getId()))) {
            MaximaAlert.informe(stageManager, "Selecione um cliente válido para finalizar a condicional");
            return;
        }
        if ((pedidoItemList != null) && (!pedidoItemList.isEmpty())) {
            //SALVA A CONDICIONAL E IMPRIME
            try {
                // Saves the order as a CONDICIONAL sale for the customer and offers to print it;
                // the screen resets afterwards whether or not saving succeeded.
                VendaProduto vendaProduto = vendaProdutoService.salva(pedido, cliente == null ? conf.getCliente() : cliente, TipoMovimentacao.CONDICIONAL);
                if (MaximaAlert.SIM_NAO(stageManager, "Condicional salva com sucesso. Deseja imprimir a condicional?")) {
                    imprimeVenda(vendaProduto);
                }
            } catch (MaximaException ex) {
                Logger.getLogger(PDVVendedorFormController.class
                        .getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Falha ao finalizar a condicional.\n" + ex.getMessage());
            }
            inicializaPedido();
        } else {
            //SE O PEDIDO ESTA VAZIO, PERGUNTAR SE DESEJA CANCELAR A CONDICIONAL
            VendaProduto condicional = vendaProdutoService.getByPedido(pedido.getId());
            if ((condicional != null) && (MaximaAlert.SIM_NAO(stageManager, "Deseja encerrar a condicional?"))) {
                try {
                    vendaProdutoService.delete(condicional);
                    inicializaPedido();
                } catch (MaximaException ex) {
                    Logger.getLogger(PDVVendedorFormController.class
                            .getName()).log(Level.SEVERE, null, ex);
                    MaximaAlert.aviso(stageManager, "ERRO: Não foi possível finalizar a condicional.");
                }
            }
        }
    }

    private void imprimeVenda(VendaProduto vendaProduto) {
        try {
            // Prints a sale slip. A printer failure only produces a warning and does not undo the
            // sale.
            vendaProdutoService.imprimeVenda(vendaProduto);
        } catch (MaximaException ex) {
            Logger.getLogger(PDVFechamentoFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Pedido não impressora. \nFalha na comunicação com a impressão.");
        }
    }

    private void cancelaPedido() {
        if ((pedido == null) || (pedido.getId() == null)) {
            return;
        }
        // Consignment orders ask about deletion only when a linked sale exists; without one, the
        // order is cancelled with no prompt. Other order types always ask first.
        if ((pedido.getTipoMovimentacao() != null) && (pedido.getTipoMovimentacao().equals(TipoMovimentacao.CONDICIONAL))) {
            VendaProduto condicional = vendaProdutoService.getByPedido(pedido.getId());
            if (condicional != null) {
                if (!MaximaAlert.SIM_NAO(stageManager, "Deseja EXCLUIR a condicional?")) {
                    return;
                }
            }
        } else {
            if (!MaximaAlert.SIM_NAO(stageManager, "Deseja cancelar o pedido em andamento?")) {
                return;
            }
        }
        try {
            // Cancellation goes through the service. On success the screen resets; on error the
            // order stays loaded.
            pedidoService.cancela(pedido);
            inicializaPedido();
            MaximaAlert.informe(stageManager, "Pedido cancelado com sucesso.");
        } catch (MaximaException ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private void listaCondicionais() {
        VendaProduto condicional = null;
        try {
            Stage stage = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(),
                    "/fxml/estoque/vendaProduto/CondicionalLista.fxml", "Condicionais");
            CondicionalListaController controller = (CondicionalListaController) stage.getUserData();
            // The list receives the SAT handle and the configuration, and the chosen consignment
            // is read back after the list closes.
            controller.inicializa(controleSAT, conf);
            stage.showAndWait();
            condicional = controller.getCondicional();
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de vendas.\n" + ex.getMessage());
            return;
        }

        if (condicional != null) {
            // A consignment without an order gets one created, and the sale is reloaded so
            // getPedido returns that order.
            if (condicional.getPedido() == null) {
                pedidoService.create(condicional);
                condicional = vendaProdutoService.getById(condicional.getId());
            }
            // Orders flagged as excluded are not reopened.
            if (condicional.getPedido().getExcluido()) {
                MaximaAlert.aviso(stageManager, "Pedido excluído ou desativado.\nNão é possível continuar.");
                return;
            }
            // Loads the consignment's order into the screen for further editing.
            carregaPedido(condicional.getPedido(), null);
        }

    }

    private void carregaPedido(Pedido pedido, String numeroPedido) {
        System.out.println("Carregar Pedido: " + numeroPedido);
        // this.pedido is reloaded by id first, while the seller, customer and type come from the
        // argument. Because pedido is set before the seller combo changes, the seller listener
        // saves that seller onto the loaded order.
        this.pedido = pedidoService.getById(pedido.getId());
        comboVendedor.getSelectionModel().select(pedido.getVendedor());
        cliente = pedido.getCliente();
        comboTipoPedido.getSelectionModel().select(pedido.getTipoMovimentacao());
        carregaCliente();
        inicializaItem();
    }

    private void listaVendas() {
        try {
            // Opens the recent sales list with the SAT handle and configuration; nothing on this
            // screen is reloaded after it closes.
            Stage stage = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(),
                    "/fxml/estoque/vendaProduto/VendaProdutoPDV.fxml", "Pedidos Recentes");
            VendaProdutoPDVController controller = (VendaProdutoPDVController) stage.getUserData();
            controller.inicializa(controleSAT, conf);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de vendas.\n" + ex.getMessage());
        }
    }
    
    private void emiteCupomUltimaVenda() {
        // Works on the newest sale of the till identified by caixa_id.
        VendaProduto ultimaVenda = vendaProdutoService.getUltima(Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id")));

        // A receipt is issued only for a sale that is billed, not deleted, and has neither a SAT
        // nor an NFC-e receipt yet.
        if (!ultimaVenda.isFaturado()) {
            MaximaAlert.aviso(stageManager, "AVISO: Pedido não faturado. Não pode ser emitido cupom fiscal.");
            return;
        }
        if (ultimaVenda.isExcluida()) {
            MaximaAlert.aviso(stageManager, "AVISO: Pedido excluído. Não pode ser emitido cupom fiscal.");
            return;
        }
        if ((ultimaVenda.getSatCFe() != null) || (ultimaVenda.getNfce() != null)) {
            MaximaAlert.aviso(stageManager, "Cupom fiscal já emitido para a venda selecioanda. Não é permitido a operação.");
            return;
        }

        String nome, cpf;
        try {
            // Asks for the buyer's CPF or CNPJ, prefilled from the sale's customer; closing the
            // form without finishing cancels the receipt.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/fiscal/CPFForm.fxml", "CPF ou CNPJ");
            CPFFormController controller = (CPFFormController) stage.getUserData();
            controller.inicializa();
            if ((ultimaVenda.getCliente().getCpf() != null) && (!ultimaVenda.getCliente().getCpf().isEmpty())) {
                controller.setCpf(ultimaVenda.getCliente().getCpf());
            }
            controller.setCliente(ultimaVenda.getCliente().getNome());
            stage.showAndWait();
            if (!controller.isFinalizado()) {
                return;
            }
            nome = controller.getNome();
            cpf = controller.getCpf();
        } catch (IOException ex) {
            Logger.getLogger(VendaProdutoController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de CPF ou CNPJ.");
            return;
        }

        // getCupomTipo chooses the path: "sat", in any letter case, uses the SAT device, and any
        // other value uses NFC-e.
        if (MaximaConfig.getCupomTipo().equalsIgnoreCase("sat")) {
            emiteCupomSAT(ultimaVenda, cpf, nome);
        } else {
            emiteCupomNFCe(ultimaVenda, cpf, nome);
        }
    }

    private void emiteCupomNFCe(VendaProduto ultimaVenda, String cpf, String nome) {
        // Builds the NFC-e from the sale's header, emitter, recipient (from the given CPF and
        // name), items with NCM data, and payments from the billing records, then saves everything
        // through the service. The service's result replaces nfce.
        NFCeCabecalho nfce = null;
        try {
            List<VendaProdutoItem> list = vendaProdutoService.listItens(ultimaVenda);
            List<VendaProdutoFaturamento> faturamentos = vendaProdutoService.listaFaturamentos(ultimaVenda);
            NFCeImportaVenda nFCeImportaVenda = new NFCeImportaVenda(conf, nFCeService);
            nfce = nFCeImportaVenda.getNFCe(ultimaVenda, list);
            NFCeEmitente emitente = nFCeImportaVenda.getEmitente();
            NFCeDestinatario destinatario = nFCeImportaVenda.getDestinatario(cpf, nome);
            List<NFCeDetalhe> itens = nFCeImportaVenda.getItensNFe(ultimaVenda, list, ncmService);
            List<NFCePagamento> pagamentos = nFCeImportaVenda.pagamentos(faturamentos);
            nfce = nFCeService.salva(nfce, emitente, destinatario, itens, pagamentos, ultimaVenda, conf);
        } catch (MaximaException ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao gerar Cupom Fiscal Consumidor");
            // nfce is already set once getNFCe returns, so a failure in any later step deletes it
            // through the service before continuing.
            if (nfce != null) {
                try {
                    nFCeService.delete(nfce);
                } catch (MaximaException ex1) {
                    Logger.getLogger(PDVVendedorFormController.class
                            .getName()).log(Level.SEVERE, null, ex1);
                }
                nfce = null;
            }
        } catch (Exception ex) {
            // Any other exception gets the same cleanup, with a message about validating the XML.
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao validar o xml do Cupom Fiscal Consumidor");
            if (nfce != null) {
                try {
                    nFCeService.delete(nfce);
                } catch (MaximaException ex1) {
                    Logger.getLogger(PDVVendedorFormController.class
                            .getName()).log(Level.SEVERE, null, ex1);
                }
                nfce = null;
            }
        }
        // Printing happens only for a note whose status is AUTORIZADA; otherwise the method ends
        // here after any warning above.
        if ((nfce == null) || (!nfce.getStatusNota().equals(NFeStatus.AUTORIZADA))) {
            return;
        }

        //imprimir nota;
        try {
            // A print failure is reported, but the authorised note is kept.
            nFCeService.imprime(nfce, conf);
        } catch (MaximaException ex) {
            Logger.getLogger(NFCeController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Cupom Fiscal Não Impresso.\n" + ex.getMessage());
        }
    }

    private void emiteCupomSAT(VendaProduto ultimaVenda, String cpf, String nome) {
        // Sends the sale to the SAT device and stores the returned receipt. The XML is built from
        // the sale, its items and billing, emitted through the device, and the device's answer is
        // turned into file bytes.
        byte[] arquivoCupom = null;
        SatCFe satCFe;
        try {
            String xmlEnvio = SatEnviaController.convertVendaProdutoToXmlCupom(ncmService, ultimaVenda,
                    vendaProdutoService.listItens(ultimaVenda), vendaProdutoService.listaFaturamentos(ultimaVenda),
                    conf, MaximaConfig.getInstance().getProperty("caixa_id", "1"), cpf, nome);
            // Uses the controleSAT handle loaded by inicializaSAT.
            String xmlCupomEmitido = new SATController(controleSAT, conf).emiteCupom(xmlEnvio);
            arquivoCupom = SatEnviaController.tratarResultadoVenda(xmlCupomEmitido, conf);

            SatCFeXml satCFeXml = new SatCFeXml();
            // The stored XML record gets the file bytes only when the result handling returns
            // some.
            if (arquivoCupom != null) {
                satCFeXml.setArquivo(arquivoCupom);
            }

            // The receipt is parsed from the file on disk, not from arquivoCupom. It is read as a
            // string and encoded as UTF-8 bytes for the parser.
            String xmlCupom = ControleArquivos.lerBytesArquivo("C:/Maxima/ultimoCupom.xml");
            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // impede DOCTYPE e entidades externas no xml do cupom
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            ByteArrayInputStream is = new ByteArrayInputStream(xmlCupom.getBytes(StandardCharsets.UTF_8));

            // The document's first child node is wrapped as a CFe and mapped to the receipt, its
            // items and its payments, which are saved linked to the sale.
            Document doc = db.parse(is);
            NodeList raizes = doc.getChildNodes();
            Node raiz = raizes.item(0);
            CFe xmlCFe = new CFe(raiz);
            satCFe = satCFeService.getSatCfeXmlCupom(xmlCFe);
            List<SatCFeItem> itens = satCFeService.getSatCfeItemXmlCupom(xmlCFe);
            List<SatCFePagamento> parcelas = satCFeService.getSatCfePagamento(xmlCFe);
            satCFe = satCFeService.salvaCupom(satCFe, itens, parcelas, satCFeXml, ultimaVenda);
        } catch (Exception ex) {
            // Any failure during emission or storage ends the method here, before printing, and
            // the exception message is shown.
            Logger.getLogger(VendaProdutoPDVController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao emitir cupom fiscal.\n" + ex.getMessage());
            return;
        }
        try {
            // Printing is a separate step. If it fails, the message says the receipt was emitted,
            // because it was already stored above.
            SatImpressaoController.imprimeCupom(arquivoCupom, conf, satCFe);
        } catch (Exception ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Cupom fiscal emitido com sucesso.\nAVISO:Falha ao imprimir cupom fiscal.");
        }
    }

    private void fecharCaixa() {
        try {
            // The till id defaults to 1 when caixa_id is missing.
            Long caixaId = Long.parseLong(MaximaConfig.getInstance().getProperty("caixa_id", "1"));
            MovimentoCaixa movimentoCaixa = movimentoCaixaService.getCaixaAberto(caixaId);
            if (movimentoCaixa == null) {
                MaximaAlert.aviso(stageManager, "Nenhum movimento de caixa aberto.");
                return;
            }
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/financeiro/movimentoCaixa/FecharCaixaForm.fxml", "Fechamento de Caixa");
            MovimentoCaixaFechaFormController controller = (MovimentoCaixaFechaFormController) stage.getUserData();
            controller.inicializa();
            stage.showAndWait();
            // A successful close of the cash session ends the application.
            if (controller.isSucesso()) {
                System.exit(0);
            }
        } catch (IOException ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir form de fechamento de caixa.");
        }
    }

    private void abreGaveta() {
        // Acts only when pdv_gaveta is s, in any letter case; otherwise the call does nothing, so
        // callers can invoke it unconditionally.
        boolean acionarGaveta = MaximaConfig.getInstance().getProperty("pdv_gaveta", "n").equalsIgnoreCase("s");
        if (!acionarGaveta) {
            return;
        }
        try {
            // Opens the drawer through the printer; a failure only produces a warning.
            ElginPrinter printer = new ElginPrinter();
            printer.acionaGaveta();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Falha ao abrir gaveta.");
        }
    }

    private void cancelaItem() {
        // Works only for an order in progress. It asks for a code or item number, resolves it
        // within the current order, and passes the item to deleteItem, which still asks for
        // confirmation.
        if ((pedido == null) || (pedido.getId() == null)) {
            return;
        }
        String valor;
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(),
                    "/fxml/estoque/vendaProduto/PDVGetItemForm.fxml", "Pesquisar item");
            PDVGetItemFormController controller = (PDVGetItemFormController) form.getUserData();
            form.showAndWait();
            valor = controller.getRetorno();
        } catch (IOException ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não é possível excluir item.");
            return;
        }

        PedidoItem item = pedidoService.getPorCodigoOuNumeroItem(valor, pedido);
        if (item == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Item não encontrado.");
            return;
        }
        deleteItem(item);
    }

    private BigDecimal getValorUnitario() {
        // Prompts for a unit price. The value stays zero if the form cannot be loaded; otherwise
        // the form's value is returned.
        BigDecimal valorUnitario = BigDecimal.ZERO;
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(),
                    "/fxml/GetValorForm.fxml", "Informe o valor unitário");
            GetValorFormController controller = (GetValorFormController) form.getUserData();
            form.showAndWait();
            valorUnitario = controller.getValor();
        } catch (IOException ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
        }
        return valorUnitario;
    }

    private void sangriaCaixa() {
        try {
            // Opens the cash withdrawal form modally; no result is read back from it here.
            Stage sangriaForm = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(),
                    "/fxml/financeiro/movimentoCaixa/SangriaForm.fxml", "SANGRIA");
            MovimentoCaixaSangriaFormController controller = (MovimentoCaixaSangriaFormController) sangriaForm.getUserData();
            controller.inicializa();
            sangriaForm.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não é possível eftuar sangria.");
        }
    }

    private void suprimentoCaixa() {
        try {
            // Opens the cash supply form modally; no result is read back from it here.
            Stage sangriaForm = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(),
                    "/fxml/financeiro/movimentoCaixa/SuprimentoForm.fxml", "SUPRIMENTO");
            MovimentoCaixaSuprimentoFormController controller = (MovimentoCaixaSuprimentoFormController) sangriaForm.getUserData();
            controller.inicializa();
            sangriaForm.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(PDVVendedorFormController.class
                    .getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não é possível eftuar suprimento.");
        }
    }

    private void formataCampos() {
        // Custom cells for the type dropdown: non-null entries show their toString at font size
        // 18, and the null entry gets no text set.
        comboTipoPedido.setCellFactory(new Callback<ListView<TipoMovimentacao>, ListCell<TipoMovimentacao>>() {

            @Override
            public ListCell<TipoMovimentacao> call(ListView<TipoMovimentacao> listView) {
                return new ListCell<TipoMovimentacao>() {
                    @Override
                    protected void updateItem(TipoMovimentacao item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            System.out.println("====== esta entrando aqui");
                            setText(item.toString());
                            setFont(Font.font(18));
                        }
                    }
                };
            }
        });

    }

}
