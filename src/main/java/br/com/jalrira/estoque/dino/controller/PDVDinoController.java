/*
 * Runs the JavaFX point-of-sale screen: it builds one sales order item by item through
 * PedidoService, then either hands it to a delivery person or sends it to the payment form. The
 * fields pedido, cliente, produto and pedidoItemList hold the order on screen. A pedido with a
 * non-null id means an order is in progress, and that check decides whether items can be added,
 * the window can close, or a delivery order can be reopened. After FXML loading calls initialize,
 * inicializaPDV must be called with the scene, because that step loads the configuration, wires
 * every handler and function key, checks the cash register and clears the order. Each order change
 * replaces pedido with the object the service returns, and loadItens reads its totals from there.
 */
package br.com.jalrira.estoque.dino.controller;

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
import br.com.jalrira.delivery.modelo.Entregador;
import br.com.jalrira.estoque.controller.PDVFechamentoFormController;
import br.com.jalrira.estoque.controller.PDVGetItemFormController;
import br.com.jalrira.estoque.controller.PedidoItemEditaFormController;
import br.com.jalrira.estoque.controller.PedidoVendaConstrucaoFormController;
import br.com.jalrira.estoque.controller.ProdutoPesquisaController;
import br.com.jalrira.estoque.controller.VendaProdutoPDVController;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoFechamentoTipo;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Promocao;
import br.com.jalrira.estoque.modelo.TipoMovimentacao;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.service.DevolucaoService;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.financeiro.controller.MovimentoCaixaIniciaFormController;
import br.com.jalrira.financeiro.controller.MovimentoCaixaSangriaFormController;
import br.com.jalrira.financeiro.controller.MovimentoCaixaSuprimentoFormController;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.service.CaixaService;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.javafx.formatter.ColumnQuantidadeFormatter;
import br.com.jalrira.nfce.service.NFCeService;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.sat.modelo.SatModelo;
import br.com.jalrira.sat.service.SatCFeService;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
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
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * One controller object keeps the state of the single order being entered, so every handler below
 * reads and replaces the same fields.
 */
@Controller
public class PDVDinoController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private CaixaService caixaService;

    @Autowired
    private VendedorService vendedorService;

    @Autowired
    private ProdutoService produtoService;

    /**
     * Every change to the order goes through this service. Its returned Pedido replaces the pedido
     * field so totals and ids stay current.
     */
    @Autowired
    private PedidoService pedidoService;

    @Autowired
    private VendaProdutoService vendaProdutoService;

    /**
     * Loads the Configuracao used to decide whether the unit price is locked and which default
     * client to use.
     */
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
     * Read without a null check in selecionaProduto, the quantity key handlers and addItem, so
     * inicializaForm must have loaded it before the user can type.
     */
    private Configuracao conf;

    /**
     * Product currently in the entry fields, or null. selecionaProduto compares its code with the
     * search text to decide whether a new lookup is needed.
     */
    private Produto produto;

    /**
     * Cleared together with produto. addItem accepts an item when either this or produto is set.
     */
    private Promocao promocao;

    /**
     * Backing list of the table, rebuilt from the database by loadItens. finalizaVenda refuses to
     * close an order while it is null or empty.
     */
    private ObservableList<PedidoItem> pedidoItemList;

    /**
     * Null, or an unsaved object with a null id, means no order is in progress. salvaPedido
     * creates it on the first item, and inicializaPedido drops it after closing or cancelling.
     */
    private Pedido pedido;

    /**
     * Required before the first item can start an order. It is set from the client search, or from
     * the order itself after creation or reopening.
     */
    private Cliente cliente;

    @FXML
    private VBox vBox;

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
    private TextField tfValorReceber;

    @FXML
    private TextField tfCliente;

    @FXML
    private TextField tfObservacao;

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
    private Button btnProdutoPesquisa;

    @FXML
    private Button btnProdutoAdd;

    @FXML
    private Button btnFinaliza;

    @FXML
    private Button btnCancela;

    @FXML
    private Button btnProdutoLimpar;

    @FXML
    private Button btnCliente;

    @FXML
    private Button btnPedidosFinalizados;

    @FXML
    private Button btnEntregas;

    @FXML
    private Button btnTroca;

    @FXML
    private ComboBox<Vendedor> comboVendedor;

    @FXML
    private Pane paneBotoes;

    @FXML
    private Pane paneCliente;

    @FXML
    private Pane paneProduto;

    /**
     * Set to true while a function-key action runs. The key filter then starts nothing else until
     * that action, which may be waiting on a modal dialog, has returned.
     */
    private Boolean atalho;

    /**
     * Stays null when no SAT model is configured or its native library failed to load. It is
     * passed as is to the sales list window.
     */
    private ControleSAT controleSAT;

    private Scene scene;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Checks activation before the screen is set up further, using the same services as the
        // rest of the application.
        new ValidacaoController().validaAtivacao(stageManager, configuracaoService, validacaoService);
        // Stores this controller as the stage's user data, the same way the dialogs below hand
        // their controllers back to this class.
        stageManager.getStage().setUserData(this);

        // Gradient background for the whole screen, with translucent dark panels over it for the
        // buttons, client and product areas.
        vBox.setStyle("-fx-background-color: linear-gradient(to bottom right, #483D8B, #4169E1)");

        paneBotoes.setStyle("-fx-background-color: rgba(0, 0, 0, 0.4);");

        paneCliente.setStyle("-fx-background-color: rgba(0, 0, 0, 0.5);");

        paneProduto.setStyle("-fx-background-color: rgba(0, 0, 0, 0.4);");
    }

    /**
     * Entry point after the FXML is loaded. The scene must already be attached to a Stage, because
     * carregaAtalhos casts scene.getWindow() to Stage.
     */
    public void inicializaPDV(Scene scene) {
        this.scene = scene;
        inicializaForm(scene);
    }

    /**
     * The steps run in this order for a reason. Configuration comes first because later handlers
     * read conf. Columns and handlers are set before inicializaPedido fills the table.
     * validaMovimentoCaixa may block on a modal form before the order is cleared.
     */
    public void inicializaForm(Scene scene) {
        conf = configuracaoService.load();
        // With no configuration loaded, the unit price field stays editable.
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
        formataCampos();
        inicializaPedido();
        inicializaSAT();
    }

    /**
     * Loads the SAT driver named by the "sat" property. A missing or unknown model returns early
     * and leaves controleSAT null.
     */
    private void inicializaSAT() {
        SatModelo satModelo = SatModelo.get(MaximaConfig.getInstance().getProperty("sat", ""));
        if (satModelo == null) {
            return;
        }
        try {
            // A native library that cannot be loaded raises UnsatisfiedLinkError, which is an
            // Error and not an Exception, so it needs its own catch. The screen keeps working
            // without SAT.
            controleSAT = new ControleSAT(satModelo.getDll());
        } catch (UnsatisfiedLinkError e) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, e);
            MaximaAlert.aviso(stageManager, "AVISO: Falha ao carregar DLL do equipamento SAT: " + satModelo + ".");
        }
    }

    /**
     * Checks that the cash register named by "caixa_id" has an open movement. If it has none, this
     * forces the opening form first. A non-numeric property value makes parseLong throw
     * NumberFormatException out of this method.
     */
    private void validaMovimentoCaixa() {
        String caixaIdTxt = MaximaConfig.getInstance().getProperty("caixa_id");
        if (caixaIdTxt == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Caixa não configurado no arquivo properties.");
            return;
        }

        Long caixaId = Long.parseLong(caixaIdTxt);

        MovimentoCaixa movimentoCaixa = movimentoCaixaService.getCaixaAberto(caixaId);
        if (movimentoCaixa == null) {
            //Verificar se o caixa não foi aberto, obriga a pessoa abrir o caixa
            try {
                // showAndWait blocks here until the opening form closes. The register is then
                // queried again to see whether it was really opened.
                Stage abreMovimentoCaixaForm = new MaximaDialogFX().createWindowForm(stageManager,
                        "/fxml/financeiro/movimentoCaixa/AbrirCaixaForm.fxml", "Abertura de Movimento de Caixa");
                MovimentoCaixaIniciaFormController controller = (MovimentoCaixaIniciaFormController) abreMovimentoCaixaForm.getUserData();
                controller.inicializa(null);
                abreMovimentoCaixaForm.showAndWait();
            } catch (IOException ex) {
                Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo: ABERTURA DE MOVIMENTO DE CAIXA.");
                // Without the opening form the PDV cannot work, so a load failure ends the whole
                // application.
                System.exit(0);
            }

            // Após formulário de abertura, verifica novamente se o caixa foi aberto
            movimentoCaixa = movimentoCaixaService.getCaixaAberto(caixaId);
            // If the user closed the form without opening the register, the whole screen is
            // disabled and no sale can be entered.
            if (movimentoCaixa == null) {
                // Desabilita interface do caixa
                vBox.setDisable(true);
                MaximaAlert.aviso(stageManager, "AVISO: Nenhum movimento de caixa aberto.");
            }
        } else if (movimentoCaixa.getDataAbertura().toLocalDate().isBefore(LocalDate.now())) {
            //Verificar se o caixa não foi fechado do dia anterior
            MaximaAlert.aviso(stageManager, "AVISO: Movimento de caixa não fechado do dia anterior.");
        }
    }

    /**
     * Clears the screen for a new order without touching the database. It runs after an order is
     * closed, delivered or cancelled.
     */
    public void inicializaPedido() {
        atalho = false;
        // pedido must be null before the seller combo is cleared below. Otherwise the combo
        // listener would save a null seller onto the order just finished.
        pedido = null;
        cliente = null;
        pedidoItemList = null;
        comboVendedor.getSelectionModel().select(null);
        inicializaItem();
        carregaCliente();
    }

    /**
     * Shows the client as upper-case name and phone, for example "MARIA  |  9999-0000", or the
     * "FONE NÃO CADASTRADO" marker when the phone is null or empty.
     */
    private void carregaCliente() {
        if (cliente == null) {
            tfCliente.setText("");
        } else {
            // Monta texto para campo cliente
            String texto = cliente.getNome().toUpperCase();
            if (cliente.getTelefone() != null && !cliente.getTelefone().isEmpty()) {
                texto += "  |  " + cliente.getTelefone();
            } else {
                texto += "  |  FONE NÃO CADASTRADO";
            }

            tfCliente.setText(texto);
            // After a client is chosen, focus goes to the product search so the next scan lands
            // there.
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
        }
    }

    /**
     * Clears the product entry and reloads the item table and totals from the database for the
     * current order.
     */
    private void inicializaItem() {
        produto = null;
        promocao = null;
        loadDadosProduto();
        loadItens();
    }

    /**
     * PropertyValueFactory looks up PedidoItem getters by these names through reflection. Renaming
     * a getter leaves that column empty without a compile error.
     */
    private void setColumnProperties() {
        colItem.setCellValueFactory(new PropertyValueFactory<>("numItem"));
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("descricaoCompleta"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidadeFormatada"));
        colUnitario.setCellValueFactory(new PropertyValueFactory<>("precoUnitario"));
        colTotalItem.setCellValueFactory(new PropertyValueFactory<>("precoTotal"));

        // Only the numeric columns get formatters: quantity through its own formatter, and unit
        // price and line total through the shared money formatter.
        ColumnNumberFormatter valorFormatter = new ColumnNumberFormatter();
        ColumnQuantidadeFormatter quantidadeFormatter = new ColumnQuantidadeFormatter();
        colQuantidade.setCellFactory(quantidadeFormatter);
        colUnitario.setCellFactory(valorFormatter);
        colTotalItem.setCellFactory(valorFormatter);
    }

    /**
     * Reprints the last sale (F6). Failures reach the user only as the exception message.
     */
    private void imprimeUltimaVenda() {
        try {
            vendaProdutoService.imprimeUltimaVenda();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Right-click menu on the item table. Remove passes null so deleteItem works on the selected
     * row.
     */
    private ContextMenu getTableMenu() {
        ContextMenu cm = new ContextMenu();

        MenuItem menuEdita = new MenuItem("Editar Item");
        menuEdita.setOnAction((ActionEvent evt) -> {
            editaItem();
        });

        cm.getItems().add(menuEdita);

        MenuItem menuRemove = new MenuItem("Remover Item");
        menuRemove.setOnAction((ActionEvent evt) -> {
            deleteItem(null);
        });

        cm.getItems().add(menuRemove);

        return cm;
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnProdutoAdd.setGraphic(maximaIcone.adiciona_28());
        btnProdutoLimpar.setGraphic(maximaIcone.cancela_28());
        btnFinaliza.setGraphic(maximaIcone.icone_confirma_40());
        btnCancela.setGraphic(maximaIcone.icone_cancela_40());
        btnProdutoPesquisa.setGraphic(maximaIcone.pesquisa_28());
        btnCliente.setGraphic(maximaIcone.cliente_pesquisa_28());
    }

    /**
     * A null first entry lets the combo show "no seller". The combo starts on it, and
     * finalizaVenda later refuses to close while it is selected.
     */
    private void carregaCombos() {
        List<Vendedor> vendedores = new ArrayList();
        vendedores.add(null);
        vendedores.addAll(vendedorService.list());
        comboVendedor.setItems(FXCollections.observableArrayList(vendedores));
    }

    /**
     * Resolves the search text to a product in this order: barcode, then internal code, then scale
     * barcode, then the search dialog. An internal code is accepted only when exactly one product
     * matches. Empty text just clears the entry fields.
     */
    private void pesquisaProduto() {
        String produtoCodigo = tfProdutoPesquisa.getText().trim();
        if (produtoCodigo.isEmpty()) {
            produto = null;
            promocao = null;
            loadDadosProduto();
            return;
        }

        // Código de barras
        produto = produtoService.getByCodigoBarras(produtoCodigo);
        if (produto == null) {
            // Código interno
            List<Produto> produtos = produtoService.getByCodigoInterno(produtoCodigo);
            if (produtos != null && produtos.size() == 1) {
                produto = produtos.get(0);
            }
        }

        // Código de balança
        if (produto == null && produtoCodigo.length() == 13 && (produtoCodigo.substring(0, 1)).equals("2")) {
            String codigoProduto, precoTotal1, precoTotal2;
            BigDecimal precoTotal;

            // Código do produto: 4 posições
            codigoProduto = produtoCodigo.substring(1, 5);

            // Preço total item: 5 números + 2 decimais
            precoTotal1 = produtoCodigo.substring(5, 10);
            precoTotal2 = produtoCodigo.substring(10, 12);
            precoTotal = new BigDecimal(precoTotal1 + "." + precoTotal2);

            // Código de barras
            produto = produtoService.getByCodigoBarras(codigoProduto);
            if (produto != null) {
                // Quantity = total ÷ sale price, to 3 decimals HALF_UP. For example 12.50 ÷ 25.00
                // = 0.500. It is written into tfQuantidade before loadDadosProduto, so the
                // description built there shows this quantity.
                BigDecimal quantidade = precoTotal.divide(produto.getPrecoVenda(), 3, RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP);
                tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
            } else {
                // Código interno
                codigoProduto = produtoCodigo.substring(3, 7);

                // Preço total item: 3 números + 2 decimais
                precoTotal1 = produtoCodigo.substring(7, 10);
                precoTotal2 = produtoCodigo.substring(10, 12);
                precoTotal = new BigDecimal(precoTotal1 + "." + precoTotal2);

                List<Produto> produtos = produtoService.getByCodigoInterno(codigoProduto);
                if (produtos != null && produtos.size() == 1) {
                    produto = produtos.get(0);
                }

                if (produto != null) {
                    BigDecimal quantidade = precoTotal.divide(produto.getPrecoVenda(), 3, RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP);
                    tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
                } else {
                    // Código interno
                    codigoProduto = produtoCodigo.substring(4, 7);

                    produtos = produtoService.getByCodigoInterno(codigoProduto);
                    if (produtos != null && produtos.size() == 1) {
                        produto = produtos.get(0);
                    }

                    if (produto != null) {
                        BigDecimal quantidade = precoTotal.divide(produto.getPrecoVenda(), 3, RoundingMode.HALF_UP).setScale(3, RoundingMode.HALF_UP);
                        tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, 3));
                    }
                }
            }

        }

        // No lookup succeeded, so the search dialog opens, pre-filled with the typed text.
        if (produto != null) {
            loadDadosProduto();
        } else {
            // Pesquisar produto via form
            pesquisaProdutoForm();
        }
    }

    /**
     * Opens the product search pre-filled with the current text. Whatever it returns, including
     * null, goes through loadDadosProduto, which resets the entry fields when there is no product.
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
     * Fills the entry fields from produto and moves focus to quantity. With no product, it resets
     * quantity to "1" and focuses the search field. It clears description and price only when no
     * order is in progress.
     */
    private void loadDadosProduto() {
        if (produto != null) {
            tfProdutoPesquisa.setText(produto.getCodigo());
            // The description is prefixed with the quantity currently typed, so a quantity set by
            // the scale-barcode path shows up here.
            tfProdutoDescricao.setText(MaximaNumber.quantidadeToString(MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText())) + "  X  " + produto.getNome().toUpperCase());
            tfValorUnitario.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
            calculaTotalItem();
            tfQuantidade.requestFocus();
            tfQuantidade.selectAll();
        } else {
            if ((pedido == null) || (pedido.getId() == null)) {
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
     * Builds a new list on every call and takes both totals from the pedido object, not from the
     * items. pedido must therefore be the latest object returned by the service.
     */
    private void loadItens() {
        pedidoItemList = FXCollections.observableArrayList();
        pedidoItemList.clear();
        if ((pedido != null) && (pedido.getId() != null)) {
            pedidoItemList.addAll(pedidoService.itens(pedido));
            tfValorTotal.setText(MaximaNumber.bigDecimalToString(pedido.getTotal(), 2));
            tfValorReceber.setText(MaximaNumber.bigDecimalToString(pedido.getValorReceber(), 2));
        } else {
            tfValorTotal.setText("0,00");
            tfValorReceber.setText("0,00");
        }

        tabela.setItems(pedidoItemList);
        // Scrolls to, selects and focuses the last row, where a newly added item appears.
        tabela.scrollTo(pedidoItemList.size() - 1);
        tabela.getSelectionModel().select(pedidoItemList.size() - 1);
        tabela.getFocusModel().focus(pedidoItemList.size() - 1);
    }

    /**
     * Line total = unit price × quantity, rounded to 2 decimals HALF_EVEN. For example 3.99 ×
     * 1.500 = 5.985 gives 5.98. A missing, zero or negative quantity, or an unreadable price,
     * leaves the total blank.
     */
    private void calculaTotalItem() {
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if ((quantidade != null) && (quantidade.compareTo(BigDecimal.ZERO) > 0)) {
            BigDecimal valorUnitario = MaximaNumber.moneyToBigDecimal(tfValorUnitario.getText());
            if (valorUnitario == null) {
                tfTotalItem.setText("");
                return;
            }

            BigDecimal totalItem = (valorUnitario.multiply(quantidade)).setScale(2, RoundingMode.HALF_EVEN);
            tfTotalItem.setText(MaximaNumber.bigDecimalToString(totalItem, 2));
        } else {
            tfTotalItem.setText("");
        }
    }

    private void carregaMascaras() {
    }

    /**
     * Consuming the close event keeps the window open. Closing is refused while an order is in
     * progress and otherwise needs a yes to the confirmation.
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
     * Handles Enter in the search field. A new lookup runs only when the text differs from the
     * loaded product's code, so a second Enter moves on instead of searching again. With the price
     * locked, the item is added at once.
     */
    private void selecionaProduto() {
        String codigoPesquisa = tfProdutoPesquisa.getText();
        if ((codigoPesquisa == null) || (codigoPesquisa.isEmpty())) {
            produto = null;
        } else if ((produto == null) || (!produto.getCodigo().equals(codigoPesquisa.trim()))) {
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
     * Lets the user pick a client. A null result (cancelled) changes nothing. If an order already
     * exists, the client is saved onto it right away.
     */
    private void selecionaCliente() {
        Cliente clientePesquisa = new ClientePesquisaForm().getCliente(stageManager, btnCliente.getScene(), "");
        if (clientePesquisa != null) {
            cliente = clientePesquisa;
            // Vincula cliente
            if (pedido != null && pedido.getId() != null) {
                pedido.setCliente(cliente);
                pedido = pedidoService.salva(pedido);

            }
            carregaCliente();
        }
    }

    /**
     * Wires buttons, keys and listeners. It must run only once per screen, since each setOnX call
     * replaces the previous handler but addListener stacks another one.
     */
    private void registraAcoes() {
        tabela.setContextMenu(getTableMenu());

        btnCliente.setOnAction(evt -> {
            selecionaCliente();
        });

        btnProdutoPesquisa.setOnAction(evt -> {
            pesquisaProdutoForm();
        });

        btnProdutoAdd.setOnAction(evt -> {
            addItem();
        });

        btnProdutoLimpar.setOnAction(evt -> {
            inicializaItem();
        });

        btnFinaliza.setOnAction(evt -> {
            finalizaPedido();
        });

        btnCancela.setOnAction(evt -> {
            cancelaPedido();
        });

        tfProdutoPesquisa.focusedProperty().addListener((obs, oldVal, newVal) -> {
            if (oldVal) {
            }
        });

        tfProdutoPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                selecionaProduto();
            }
        });

        // The live total is recalculated only when the price is editable. With the price locked,
        // Enter adds the item immediately instead.
        tfQuantidade.setOnKeyReleased(event -> {
            if (!conf.getBloqueaPrecoVenda()) {
                calculaTotalItem();
            }
        });

        // Enter in quantity either adds the item (price locked) or moves to the price field for
        // editing.
        tfQuantidade.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                if (conf.getBloqueaPrecoVenda()) {
                    addItem();
                } else {
                    tfValorUnitario.requestFocus();
                    tfValorUnitario.selectAll();
                }
            }
        });

        tfValorUnitario.setOnKeyReleased(event -> {
            calculaTotalItem();
        });

        // Enter in the price field always tries to add the item, and addItem does the validation.
        tfValorUnitario.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                addItem();
            }
        });

        // Delete removes the selected row after confirmation.
        tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteItem(null);
            }
        });

        // A seller change is saved at once when an order exists. Before an order exists, the
        // selected seller is read later by salvaPedido.
        comboVendedor.getSelectionModel()
                .selectedItemProperty()
                .addListener((options, oldValue, newValue) -> {
                    if (pedido != null && pedido.getId() != null) {
                        pedido.setVendedor(newValue);
                        pedido = pedidoService.salva(pedido);
                    }
                });

        btnPedidosFinalizados.setOnAction(evt -> {
            listaVendas();
        });

        btnEntregas.setOnAction(evt -> {
            listaVendasEmEntrega();
        });

        btnTroca.setOnAction(evt -> {
            adicionaTroca();
        });
    }

    /**
     * Adds a returned product as an exchange line. It uses quantity -1 at the product's last cost,
     * and true goes in the same last argument addItem fills with isTroca. Like a normal item, it
     * needs a client and creates the order first if there is none.
     */
    private void adicionaTroca() {
        System.out.println("== adcionar produto troca ==");
        Produto produtoTroca = getProdutoTroca();

        System.out.println("=== produto troca: " + produtoTroca);
        if (produtoTroca == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Nenhum produto selecionado para adicionar como troca.");
            return;
        }

        if ((pedido == null) || (pedido.getId() == null)) {
            if (cliente == null) {
                MaximaAlert.aviso(stageManager, "AVISO: O campo cliente é obrigatório.");
                return;
            } else {
                try {
                    salvaPedido();
                } catch (MaximaException ex) {
                    Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
                    MaximaAlert.aviso(stageManager, ex.getMessage());
                    return;
                }
            }
        }

        try {
            // The updated order is kept and the table reloaded, so the negative line lowers the
            // order total.
            pedido = pedidoService.addItem(pedido, null, produtoTroca, new BigDecimal("-1"), produtoTroca.getUltimoCusto(), BigDecimal.ZERO, "", false, true);
            inicializaItem();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Same product search as pesquisaProdutoForm, but with product registration enabled in the
     * dialog. It returns null when nothing is chosen or the FXML cannot be loaded.
     */
    private Produto getProdutoTroca() {
        Produto produtoTroca = null;
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfProdutoPesquisa.getText().trim());
            controller.setEnableCadastrarProduto();
            stage.showAndWait();
            produtoTroca = controller.getProdutoSelecionado();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ProdutoPesquisa.fxml'");
        }

        return produtoTroca;
    }

    /**
     * F3 target: puts the cursor in quantity with its text selected so typing replaces it.
     */
    private void setQuantidade() {
        tfQuantidade.requestFocus();
        tfQuantidade.selectAll();
    }

    /**
     * Installs the close guard and the function keys. A filter on the stage sees key presses
     * before the focused control, so F1–F11 work from any field.
     */
    private void carregaAtalhos(Scene scene) {
        Stage stage = (Stage) scene.getWindow();
        stage.setOnCloseRequest(event -> {
            closeWindowEvent(event);
        });

        // Keys: F1 client, F2 product search, F3 quantity, F4 edit item, F5 finish order, F6
        // reprint last sale, F9 cancel item, F10 cancel order, F11 recent sales.
        stage.addEventFilter(KeyEvent.KEY_PRESSED, event -> {
            if (!atalho) {
                if (event.getCode() == KeyCode.F1) {
                    atalho = true;
                    selecionaCliente();
                    atalho = false;
                }
                if (event.getCode() == KeyCode.F2) {
                    atalho = true;
                    tfProdutoPesquisa.requestFocus();
                    tfProdutoPesquisa.selectAll();
                    atalho = false;
                }

                if (event.getCode() == KeyCode.F3) {
                    atalho = true;
                    setQuantidade();
                    atalho = false;
                }

                if (event.getCode() == KeyCode.F4) {
                    atalho = true;
                    editaItem();
                    atalho = false;
                }

                if (event.getCode() == KeyCode.F5) {
                    atalho = true;
                    finalizaPedido();
                    atalho = false;
                }

                if (event.getCode() == KeyCode.F6) {
                    atalho = true;
                    imprimeUltimaVenda();
                    atalho = false;
                }

                if (event.getCode() == KeyCode.F9) {
                    atalho = true;
                    cancelaItem();
                    atalho = false;
                }

                if (event.getCode() == KeyCode.F10) {
                    atalho = true;
                    System.out.println("=== F10 ===");
                    cancelaPedido();
                    atalho = false;
                }

                if (event.getCode() == KeyCode.F11) {
                    atalho = true;
                    listaVendas();
                    atalho = false;
                }
            }
        });
    }

    /**
     * Creates the order in the database using the selected seller, the chosen client or the
     * configured default client, and today's date. It refuses when an order is already in
     * progress.
     */
    private void salvaPedido() throws MaximaException {
        if (pedido != null && pedido.getId() != null) {
            MaximaAlert.aviso(stageManager, "AVISO: Existe um pedido em andamento.\nNão é possível iniciar outro pedido.");
            return;
        }

        pedido = pedidoService.inicia((Vendedor) comboVendedor.getSelectionModel().getSelectedItem(), (cliente == null ? conf.getCliente() : cliente), LocalDate.now(), null, null, true);
        // The client is taken back from the saved order so screen and database agree, including
        // when the default client was used.
        cliente = pedido.getCliente();
        carregaCliente();
    }

    /**
     * Validates in a fixed order: product, then quantity, then order creation, then price. An
     * order is created only after product and quantity are valid, so a rejected item never leaves
     * an empty order behind.
     */
    private void addItem() {
        if (produto == null && promocao == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Informe um produto para adicionar o item.");
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
            return;
        }

        // The quantity must parse and be greater than zero. Exchanges use adicionaTroca instead of
        // a negative quantity here.
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
            MaximaAlert.aviso(stageManager, "AVISO: Informe uma quantidade válida (Deve ser um número maior que zero).");
            tfQuantidade.requestFocus();
            tfQuantidade.selectAll();
            return;
        }

        // The first item starts the order, and a client is required before that can happen.
        if (pedido == null || pedido.getId() == null) {
            if (cliente == null) {
                MaximaAlert.aviso(stageManager, "AVISO: O campo cliente é obrigatório.");
                return;
            } else {
                try {
                    salvaPedido();
                } catch (MaximaException ex) {
                    Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
                    MaximaAlert.aviso(stageManager, ex.getMessage());
                    return;
                }
            }
        }

        // With the price locked, an empty or zero price field makes the user type a unit price in
        // a dialog. If that dialog fails to load, getValorUnitario returns zero.
        BigDecimal valorUnitario = MaximaNumber.moneyToBigDecimal(tfValorUnitario.getText());
        if (conf.getBloqueaPrecoVenda() && (valorUnitario == null || valorUnitario.compareTo(BigDecimal.ZERO) <= 0)) {
            valorUnitario = getValorUnitario();
        }

        BigDecimal desconto = BigDecimal.ZERO;
        String observacao = "";

        try {
            boolean isTroca = quantidade.compareTo(BigDecimal.ZERO) < 0 ? true : false;
            pedido = pedidoService.addItem(pedido, null, produto, quantidade, valorUnitario, desconto, observacao, false, isTroca);
            // After a successful add the entry fields are cleared and the table and totals reload
            // from the updated order.
            inicializaItem();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Edits the selected row or, when no row is selected, an item whose number the user types in.
     * Exchange lines cannot be edited.
     */
    private void editaItem() {
        PedidoItem item = (PedidoItem) tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            Long numeroItem;
            try {
                Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, ((Stage) vBox.getScene().getWindow()), "/fxml/GetNumeroForm.fxml", "Informe o número do Item");
                GetNumeroFormController controller = (GetNumeroFormController) form.getUserData();
                form.showAndWait();
                numeroItem = controller.getNumero();
            } catch (IOException ex) {
                Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não é possível excluir item.");
                return;
            }

            // The typed number is looked up within the current order only.
            item = pedidoService.getPorNumeroItem(numeroItem.intValue(), pedido);
            if (item == null) {
                MaximaAlert.aviso(stageManager, "AVISO: Item não encontrado.");
                return;
            }

        }

        if (item.getTroca() || item.getTrocaDino()) {
            MaximaAlert.aviso(stageManager, "Este item não pode ser editado.");
        } else {
            try {
                Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, ((Stage) vBox.getScene().getWindow()), "/fxml/estoque/vendaProduto/PedidoItemEditaForm.fxml", "Edição de produto");
                PedidoItemEditaFormController controller = (PedidoItemEditaFormController) form.getUserData();
                controller.inicializa(item);
                form.showAndWait();
                // Recarrega pedido

                pedido = pedidoService.getById(pedido.getId());
                inicializaItem();
            } catch (IOException ex) {
                Logger.getLogger(PedidoVendaConstrucaoFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o módulo: 'PedidoItemEditaForm.fxml'.");
            }
        }
    }

    /**
     * Removes the given item, or the selected row when null is passed. Nothing happens when
     * neither exists or the user declines the confirmation.
     */
    private void deleteItem(PedidoItem item) {
        if (item == null) {
            item = (PedidoItem) tabela.getSelectionModel().getSelectedItem();
            if (item == null) {
                return;
            }
        }

        // Confirma operação
        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja remover o item: " + item.getNumItem() + " ?")) {
            return;
        }

        try {
            // The service returns the order with totals updated after the removal, and that object
            // replaces pedido.
            pedido = pedidoService.deleteItem(item);
            inicializaItem();
            MaximaAlert.informe(stageManager, "Item removido com sucesso.");
        } catch (MaximaException ex) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * F5 and the finish button: without an order in progress it just warns and returns focus to
     * the search field.
     */
    private void finalizaPedido() {
        if ((pedido == null) || (pedido.getId() == null)) {
            MaximaAlert.aviso(stageManager, "Nenhum pedido inicializado.");
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
        } else {
            finalizaVenda();
        }
    }

    /**
     * Closes the order only with a seller and at least one item. It then asks whether the order
     * goes to delivery (FINALIZAR) or to payment (FATURAR). A null choice means the dialog was
     * dismissed.
     */
    private void finalizaVenda() {
        if (comboVendedor.getSelectionModel().getSelectedItem() == null) {
            MaximaAlert.aviso(stageManager, "Informe o vendedor.");
            return;
        }

        if ((pedidoItemList == null) || (pedidoItemList.isEmpty())) {
            MaximaAlert.aviso(stageManager, "Nenhum produto adicionado no pedido.");
            return;
        }

        // Grava observação
        this.pedido.setObservacao(MaximaUtils.getText(tfObservacao.getText()));
        pedidoService.salva(this.pedido);        

        try {
            Stage tipoFechamentoForm = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/dino/PDVDinoTipoFechamento.fxml", "");
            PDVDinoTipoFechamentoController controller = (PDVDinoTipoFechamentoController) tipoFechamentoForm.getUserData();
            controller.inicializa();
            tipoFechamentoForm.showAndWait();
            if (controller.getPedidoFechamentoTipo() == null) {
                return;
            }

            if (controller.getPedidoFechamentoTipo().equals(PedidoFechamentoTipo.FINALIZAR)) {
                System.out.println("== Colocar pedido em entrega");
                entrega();
            }

            if (controller.getPedidoFechamentoTipo().equals(PedidoFechamentoTipo.FATURAR)) {
                faturamento();
            }
        } catch (IOException ex) {
            // If the closing-type form cannot be loaded, the order stays open and no message is
            // shown.
            return;
        }
    }

    /**
     * Sends the order out for delivery: the user picks a delivery person, and the sale is recorded
     * as PEDIDO_VENDA with that person. Choosing none, or failing to load the list, leaves the
     * order open.
     */
    private void entrega() {
        Entregador entregador = null;
        try {
            Stage entregadorForm = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/dino/PDVDinoEntregador.fxml", "");
            PDVDinoEntregadorController controller = (PDVDinoEntregadorController) entregadorForm.getUserData();
            controller.inicializa();
            entregadorForm.showAndWait();
            entregador = controller.getEntregador();
        } catch (IOException ex) {
            MaximaAlert.aviso(stageManager, "ERRO: Falha ao carregar os entregadores.");
            return;
        }

        if (entregador == null) {
            return;
        }

        try {
            vendaProdutoService.salva(pedido, cliente, TipoMovimentacao.PEDIDO_VENDA, entregador);
            // The screen is reset only after the sale is recorded, so a service error keeps the
            // order on screen.
            inicializaPedido();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * A total of zero, for example when exchange lines offset the sale lines, closes the order
     * without payment and offers a receipt. compareTo is used, so 0.00 and 0 both count as zero.
     */
    private void faturamento() {
        if (pedido.getTotal().compareTo(BigDecimal.ZERO) == 0) {
            try {
                VendaProduto venda = vendaProdutoService.fechamentoSemFaturamento(pedido, cliente);                
                
                if (MaximaAlert.SIM_NAO(stageManager, "Troca efetuada com sucesso. Deseja imprimir o comprovante?")) {
                    vendaProdutoService.imprimeVenda(venda);
                }
                inicializaPedido();
            } catch (MaximaException ex) {
                Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Falha ao finalizar troca.");
            }
        } else {
            try {
                // The payment form does the actual billing. Success or failure is read back from
                // its controller after it closes.
                Stage formFechamento = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/PDVFechamentoForm.fxml", "FINALIZAR PEDIDO");
                PDVFechamentoFormController controller = (PDVFechamentoFormController) formFechamento.getUserData();
                controller.inicializaFechamento(pedido);
                formFechamento.showAndWait();

                if (controller.getSucesso()) {
                    VendaProduto vendaProduto = controller.getVendaProduto();
                    // When sat_emitir is "s" no receipt is printed here. Otherwise
                    // pdvImprimeDireto decides between printing at once and asking first.
                    Boolean emitirSat = MaximaConfig.getInstance().getProperty("sat_emitir", "n").equalsIgnoreCase("s") ? true : false;
                    if (!emitirSat) {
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
                    // Recarrega pedido
                    pedido = pedidoService.getById(pedido.getId());
                    inicializaItem();
                }
            } catch (IOException ex) {
                Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o form de fechamento de pedido.\n" + ex.getMessage());
            }
        }
    }

    private void imprimeVenda(VendaProduto vendaProduto) {
        try {
            vendaProdutoService.imprimeVenda(vendaProduto);
        } catch (MaximaException ex) {
            Logger.getLogger(PDVFechamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Pedido não impressora. \nFalha na comunicação com a impressão.");
        }
    }

    /**
     * Cancels the order in progress after confirmation. For a CONDICIONAL order the question is
     * about deleting the conditional and is asked only when one exists. Otherwise the cancel goes
     * ahead without asking.
     */
    private void cancelaPedido() {
        if ((pedido == null) || (pedido.getId() == null)) {
            return;
        }

        if (pedido.getTipoMovimentacao() != null && pedido.getTipoMovimentacao().equals(TipoMovimentacao.CONDICIONAL)) {
            VendaProduto condicional = vendaProdutoService.getByPedido(pedido.getId());
            if (condicional != null) {
                if (!MaximaAlert.SIM_NAO(stageManager, "Deseja EXCLUIR a condicional?")) {
                    return;
                }
            }
        } else if (!MaximaAlert.SIM_NAO(stageManager, "Deseja cancelar o pedido em andamento?")) {
            return;
        }

        try {
            pedidoService.cancela(pedido);
            inicializaPedido();
            MaximaAlert.informe(stageManager, "Pedido cancelado com sucesso.");
        } catch (MaximaException ex) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * F11: recent sales window, given the SAT controller (possibly null) and the configuration for
     * its own actions.
     */
    private void listaVendas() {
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
     * Lets the user pick a sale that is out for delivery and reopens its order here. This is
     * refused while another order is in progress.
     */
    private void listaVendasEmEntrega() {
        VendaProduto venda = null;
        try {
            Stage stage = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/dino/PDVDinoEntregas.fxml", "Pedidos Recentes");
            PDVDinoEntregasController controller = (PDVDinoEntregasController) stage.getUserData();
            controller.inicializa(conf);
            stage.showAndWait();
            venda = controller.getVendaSelecionada();
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de vendas.\n" + ex.getMessage());
        }

        if (venda != null) {
            if (pedido != null && pedido.getId() != null) {
                MaximaAlert.aviso(stageManager, "AVISO: Existe um pedido em andamento.\nNão é possível iniciar outro pedido.");
                return;
            }
            // The order is reloaded, its status cleared and saved, and it becomes pedido before
            // the seller is selected. The combo listener then writes the seller onto this reopened
            // order.
            pedido = pedidoService.getById(venda.getPedido().getId());
            pedido.setPedidoStatus(null);
            pedido = pedidoService.salva(pedido);
            cliente = pedido.getCliente();
            comboVendedor.getSelectionModel().select(pedido.getVendedor());
            carregaCliente();
            inicializaItem();
        }
    }

    /**
     * F9: the user types a product code or an item number, the service resolves it within the
     * current order, and deleteItem asks for confirmation before removing it.
     */
    private void cancelaItem() {
        if ((pedido == null) || (pedido.getId() == null)) {
            return;
        }

        String valor;
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/PDVGetItemForm.fxml", "Pesquisar item");
            PDVGetItemFormController controller = (PDVGetItemFormController) form.getUserData();
            form.showAndWait();
            valor = controller.getRetorno();
        } catch (IOException ex) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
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

    /**
     * Asks for a unit price in a dialog. It returns zero when the dialog cannot be loaded, and
     * otherwise whatever value the dialog controller holds.
     */
    private BigDecimal getValorUnitario() {
        BigDecimal valorUnitario = BigDecimal.ZERO;
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/GetValorForm.fxml", "Informe o valor unitário");
            GetValorFormController controller = (GetValorFormController) form.getUserData();
            form.showAndWait();
            valorUnitario = controller.getValor();
        } catch (IOException ex) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
        }

        return valorUnitario;
    }

    private void sangriaCaixa() {
        try {
            Stage sangriaForm = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/financeiro/movimentoCaixa/SangriaForm.fxml", "SANGRIA");
            MovimentoCaixaSangriaFormController controller = (MovimentoCaixaSangriaFormController) sangriaForm.getUserData();
            controller.inicializa();
            sangriaForm.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não é possível eftuar sangria.");
        }
    }

    private void suprimentoCaixa() {
        try {
            Stage sangriaForm = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/financeiro/movimentoCaixa/SuprimentoForm.fxml", "SUPRIMENTO");
            MovimentoCaixaSuprimentoFormController controller = (MovimentoCaixaSuprimentoFormController) sangriaForm.getUserData();
            controller.inicializa();
            sangriaForm.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(PDVDinoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não é possível eftuar suprimento.");
        }
    }

    private void formataCampos() {
    }

}
