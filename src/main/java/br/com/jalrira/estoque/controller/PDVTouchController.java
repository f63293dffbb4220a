/*
 * Runs a touch-screen point-of-sale screen where the operator picks products from a button grid,
 * by typing a barcode or code, or through a search dialog. Each pick goes through a modal quantity
 * dialog and is then added to the current Pedido through PedidoService. After every change the
 * grid and the item table are rebuilt from the service, so the screen always reflects the stored
 * order. The current Pedido is kept in one field, and an order counts as open only when it has an
 * id. Spring and FXML build the controller and call initialize; inicializaForm must then be called
 * with the live scene before the screen is used.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.ValidacaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.controller.ValidacaoController;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.food.modelo.Comanda;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.sat.modelo.SatModelo;
import br.com.jalrira.utils.MaximaNumber;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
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
import javafx.scene.control.ScrollPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.GridPane;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.scene.text.TextAlignment;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * The same instance serves the whole screen, so pedido, conf and controleSAT persist between
 * button clicks until inicializaPedido resets the order.
 */
@Controller
public class PDVTouchController extends MaximaController implements Initializable {

    /**
     * Used as the owner for every alert and dialog opened here, and as the source of the main
     * stage.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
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

    /**
     * Stays null until inicializaForm runs; iniciaPedido reads the client from it and loadVendas
     * passes it on.
     */
    private Configuracao conf;
    /**
     * Replaced by a fresh list on every loadItens call, then handed to the table.
     */
    private ObservableList<PedidoItem> pedidoItemList;
    /**
     * The order being built. Null, or a Pedido without an id, means no order is open; addItem,
     * cancelarPedido, finalizaPedido and closeWindowEvent all use that test.
     */
    private Pedido pedido;

    @FXML
    private VBox vBox;
    @FXML
    private TextField tfValorTotal;
    @FXML
    private Pane paneCategorias;
    @FXML
    private ScrollPane touch;
    @FXML
    private TableView<PedidoItem> tabelaTouch;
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
    private Button btnFinalizar;
    @FXML
    private Button btnCancelaPedido;
    @FXML
    private Button btnCancelarItem;
    @FXML
    private Button btnAbrirComanda;
    @FXML
    private Button btnPedidos;
    @FXML
    private Button btnProduto;
    @FXML
    private TextField tfProduto;
    
    /**
     * Re-entry guard for the F1 shortcut. inicializaPedido sets it to false, and it must not be
     * null when the key filter unboxes it.
     */
    private Boolean atalho;
    /**
     * Stays null when no SAT model is configured or its native library fails to load; it is passed
     * on as is to the sales window.
     */
    private ControleSAT controleSAT;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Activation is validated before any controls are wired.
        new ValidacaoController().validaAtivacao(stageManager, configuracaoService, validacaoService);
        // Stores this controller as the main stage's user data, the same way each dialog here
        // exposes its controller through getUserData.
        stageManager.getStage().setUserData(this);
        carregaCombos();
        carregaIcones();
        registraAcoes();
        setColumnProperties();
        carregaMascaras();
    }

    /**
     * Needs the scene to be attached to a window, because the window is taken from vBox. conf is
     * loaded before inicializaPedido so that a first addItem can start an order with the
     * configured client.
     */
    public void inicializaForm(Scene scene) {
        conf = configuracaoService.load();
        Stage form = (Stage) vBox.getScene().getWindow();
        form.setMaximized(true);
        form.setResizable(true);
        vBox.setStyle("-fx-background-image: url('images/bg_azul.png');-fx-background-repeat: stretch;-fx-background-position: center center;");
        // Installs the close handler and the F1 filter on the window that owns the given scene.
        carregaAtalhos(scene);
        inicializaSAT();
        inicializaPedido();
    }

    /**
     * An empty "sat" property disables SAT without any message. An unknown model name or a failed
     * library load only shows a warning, so the PDV keeps working without SAT.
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
        try {
            loadSAT(satModelo);
        } catch (MaximaException ex) {
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Loading the native library throws UnsatisfiedLinkError, an Error rather than an Exception.
     * It is caught and converted into a MaximaException that names the model, which inicializaSAT
     * can then show.
     */
    private void loadSAT(SatModelo satModelo) throws MaximaException {
        try {
            controleSAT = new ControleSAT(satModelo.getDll());
        } catch (UnsatisfiedLinkError e) {
            throw new MaximaException("AVISO: Falha ao carregar DLL do equipamento SAT: " + satModelo.toString() + ".");
        }
    }
    
    /**
     * Drops the reference to the current order without touching it in the service; callers cancel
     * or finalize it first. With pedido null, loadItens shows an empty table and "0,00".
     */
    public void inicializaPedido(){
        atalho = false;
        pedido = null;
        this.pedidoItemList = null;
        inicializaItem();
        loadItens();
    }

    /**
     * Brings the grid back to its top level: the category grid when "touch_categoria" is "s",
     * otherwise every product. It then reloads the table and clears and focuses the code field for
     * the next scan.
     */
    private void inicializaItem() {
        if (MaximaConfig.getInstance().getProperty("touch_categoria", "n").equalsIgnoreCase("s")){
            listaCategorias();
        }else{
            listaProdutos(null);
        }
        loadItens();
        tfProduto.setText("");
        tfProduto.requestFocus();
    }
    
    /**
     * The dialog is modal, so its values are read only after showAndWait returns. A null quantity
     * means the operator closed it without confirming, and nothing is added. The unit price and
     * the brinde flag are passed to addItem as returned.
     */
    private void getQuantidade(Produto produto){
        BigDecimal quantidade = null;
        BigDecimal valorUnitario = null;
        Boolean brinde = false;
        try {
            Stage formQuantidade = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/PDVTouchQuantidade.fxml", "PRODUTO");
            PDVTouchQuantidadeController controller = (PDVTouchQuantidadeController) formQuantidade.getUserData();
            controller.inicializa(produto);
            formQuantidade.showAndWait();
            quantidade = controller.getQuantidade();
            valorUnitario = controller.getValorUnitario();
            brinde = controller.getBrinde();
        } catch (IOException ex) {
            Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível abrir form de quantidade.");
            return;
        }
        
        if (quantidade != null){
            addItem(produto, quantidade, valorUnitario, brinde);
            inicializaItem();
        }
    }

    /**
     * Opens the product list dialog for one category. A selected product continues into the
     * quantity dialog; a null selection ends here.
     */
    private void produtos(CategoriaProduto categoriaProduto) {
        try {
            Stage formProdutos = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/PDVTouchProdutos.fxml", "Produtos");
            PDVTouchProdutosController controller = (PDVTouchProdutosController) formProdutos.getUserData();
            controller.inicializa(categoriaProduto);
            formProdutos.showAndWait();
            Produto produto = controller.getProduto();
            if (produto != null) {
                getQuantidade(produto);
            }
        } catch (IOException ex) {
            Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível abrir lista de produtos.");
        }
    }

    /**
     * Lays out buttons four per row, with columns 1 to 4 and rows counted from 1. With a category,
     * VOLTAR takes cell (1,1) first. For five products that gives row 1 as VOLTAR plus columns 2,
     * 3 and 4, and row 2 as columns 1 and 2.
     */
    private void listaProdutos(CategoriaProduto categoria) {
        int linha = 1;
        int coluna = 1;
        int largura = 131;
        int altura = 60;

        GridPane gridPane = new GridPane();
        gridPane.setHgap(5);
        gridPane.setVgap(5);

        // Replaced in both branches below; it only gives the variable a starting value.
        List<Produto> produtos = new ArrayList();

        if (categoria == null) {
            produtos = produtoService.getListaOrdenada();
        } else {
            // With a category, only that category's products are listed, and a VOLTAR button leads
            // back to the category grid.
            produtos = produtoService.lista(categoria, null);
            Button btn = new Button("VOLTAR");
            btn.setTextAlignment(TextAlignment.CENTER);
            btn.wrapTextProperty().setValue(true);
            btn.setPrefWidth(largura);
            btn.setPrefHeight(altura);
            btn.setFont(Font.font(12.0));
            btn.setOnAction((evt) -> {
                listaCategorias();
            });

            gridPane.add(btn, coluna, linha);

            coluna++;
        }

        for (Produto prod : produtos) {
            Button btn = new Button(prod.getNome().toUpperCase());
            btn.setTextAlignment(TextAlignment.CENTER);
            btn.wrapTextProperty().setValue(true);
            btn.setPrefWidth(largura);
            btn.setPrefHeight(altura);
            btn.setFont(Font.font(12.0));
            // Stock colouring is on unless "touch_validar_estoque" is set to something other than
            // "s". Stock above zero and above the minimum shows blue; above zero but at or below
            // the minimum shows orange (stock 3 with minimum 5); zero or negative shows red. The
            // button stays clickable in every case.
            if (MaximaConfig.getInstance().getProperty("touch_validar_estoque", "s").equalsIgnoreCase("s")) {
                if (prod.getEstoqueAtual().compareTo(BigDecimal.ZERO) > 0) {
                    if (prod.getEstoqueAtual().compareTo(prod.getEstoqueMinimo()) > 0) {
                        btn.getStyleClass().add("btn-rich-blue");
                    } else {
                        btn.getStyleClass().add("btn-rich-orange");
                    }
                } else {
                    btn.getStyleClass().add("btn-rich-red-produto");
                }
            } else {
                btn.getStyleClass().add("btn-rich-blue");
            }
            btn.setOnAction((evt) -> {
                getQuantidade(prod);
            });

            gridPane.add(btn, coluna, linha);

            coluna++;
            // Wraps after column 4: the index moves to 5, resets to 1, and the row advances.
            if (coluna > 4) {
                coluna = 1;
                linha++;
            }
        }

        // Replaces the whole scroll pane content, so earlier buttons and their handlers are
        // discarded on each redraw.
        this.touch.setContent(gridPane);
    }

    /**
     * Lists every category returned by an empty search. It uses the same four-column layout as
     * listaProdutos, with a larger font and no back button. Clicking a category swaps in its
     * product grid.
     */
    private void listaCategorias() {
        List<CategoriaProduto> categorias = categoriaProdutoService.pesquisa("");
        int linha = 1;
        int coluna = 1;
        int largura = 131;
        int altura = 60;

        GridPane gridPane = new GridPane();
        gridPane.setHgap(5);
        gridPane.setVgap(5);

        for (CategoriaProduto cat : categorias) {
            Button btn = new Button(cat.getNome().toUpperCase());
            btn.wrapTextProperty().setValue(true);
            btn.setPrefWidth(largura);
            btn.setPrefHeight(altura);
            btn.setFont(Font.font(18.0));
            btn.getStyleClass().add("btn-rich-blue");
            btn.setOnAction((evt) -> {
                listaProdutos(cat);
            });
            
            gridPane.add(btn, coluna, linha);

            coluna++;
            if (coluna > 4) {
                coluna = 1;
                linha++;
            }
        }

        this.touch.setContent(gridPane);
    }

    /**
     * PropertyValueFactory looks up PedidoItem getters by these property names at render time, so
     * renaming a getter leaves the column empty instead of failing to compile.
     */
    private void setColumnProperties() {
        colProduto.setCellValueFactory(new PropertyValueFactory<>("descricaoCompleta"));
        colItem.setCellValueFactory(new PropertyValueFactory<>("numItem"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidadeFormatada"));
        colUnitario.setCellValueFactory(new PropertyValueFactory<>("precoUnitario"));
        colTotalItem.setCellValueFactory(new PropertyValueFactory<>("precoTotal"));

        //Alterando a forma que a celula é exibida
        colQuantidade.setCellFactory(new ColumnNumberFormatter());
        colUnitario.setCellFactory(new ColumnNumberFormatter());
        colTotalItem.setCellFactory(new ColumnNumberFormatter());
    }

    /**
     * Colours come from stylesheet classes; only the search button gets an icon graphic.
     */
    private void carregaIcones() {
        btnFinalizar.getStyleClass().add("btn-green");
        btnCancelaPedido.getStyleClass().add("btn-rich-red");
        btnCancelarItem.getStyleClass().add("btn-rich-red");
        btnAbrirComanda.getStyleClass().add("btn-green-14");
        btnPedidos.getStyleClass().add("btn-green-14");
        btnProduto.setGraphic(new MaximaIcone().icone_pesquisa_48());
    }

    private void carregaCombos() {
    }

    /**
     * The table always shows the service's stored items and total, never a locally kept copy. The
     * total is formatted with two decimals.
     */
    private void loadItens() {
        pedidoItemList = FXCollections.observableArrayList();
        pedidoItemList.clear();
        if (pedido == null || pedido.getId() == null) {
            this.tfValorTotal.setText("0,00");
        } else {
            pedidoItemList.addAll(pedidoService.itens(pedido));
            tfValorTotal.setText(MaximaNumber.bigDecimalToString(pedido.getTotal(),2));
        }
        tabelaTouch.setItems(pedidoItemList);
        // Scrolls to the last row so the item just added stays visible.
        tabelaTouch.scrollTo(pedidoItemList.size() - 1);
    }

    private void carregaMascaras() {
    }

    /**
     * Every button and key action is routed to one method, so each flow can be followed from its
     * handler.
     */
    private void registraAcoes() {
        btnPedidos.setOnAction((evt) -> {
            loadVendas();
        });
        btnAbrirComanda.setOnAction((evt) -> {
            abreComanda();
        });
        btnFinalizar.setOnAction((evt) -> {
            finalizaPedido();
        });
        btnCancelaPedido.setOnAction((evt) -> {
            cancelarPedido();
        });
        btnCancelarItem.setOnAction((evt) -> {
            cancelarItem();
        });
        tfProduto.setOnKeyPressed((evt) -> {
            // Enter on an empty field does nothing. Otherwise a direct code match goes straight to
            // the quantity dialog, and a miss falls back to the search form.
            if (evt.getCode() == KeyCode.ENTER) {
                if (tfProduto.getText() == null || tfProduto.getText().isEmpty()){
                    return;
                }
                Produto produto = pesquisaProduto();
                if (produto != null){
                    getQuantidade(produto);
                }
            }
        });
        // Skips the code lookup and opens the search form with whatever text is in the field.
        btnProduto.setOnAction((evt) -> {
            Produto produto = pesquisaProdutoForm();
            if (produto != null) {
                getQuantidade(produto);
            }
        });
    }

    /**
     * Passes the SAT control and the configuration to the recent-sales window; controleSAT may be
     * null there.
     */
    private void loadVendas() {
        try {
            Stage stage = new MaximaDialogFX().createWindowUndecaredForm_(stageManager,(Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/VendaProdutoPDV.fxml", "Pedidos Recentes");
            VendaProdutoPDVController controller = (VendaProdutoPDVController) stage.getUserData();
            controller.inicializa(controleSAT, conf);
            stage.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir janela de vendas.\n" + ex.getMessage());
        }
    }

    /**
     * A null comanda means the dialog was closed without a choice. When the service finds no open
     * order for the comanda, a warning is shown and the current order is kept. Otherwise the
     * comanda's order becomes the current one and the screen is redrawn from it.
     */
    private void abreComanda() {
        Comanda comanda;
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/PDVTouchComandas.fxml", "");
            PDVTouchComandasController controller = (PDVTouchComandasController) form.getUserData();
            form.showAndWait();
            comanda = controller.getComanda();
        } catch (IOException ex) {
            Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir as comandas.\n" + ex.getMessage());
            return;
        }
        if (comanda == null) {
            return;
        }
        Pedido pedidoComanda = pedidoService.getByComanda(comanda);
        if (pedidoComanda == null){
            MaximaAlert.aviso(stageManager, "Pedido não encontrado ou já finalizado.");
            return;
        }
        pedido = pedidoComanda;
        inicializaItem();
    }

    /**
     * Needs a selected table row. The service returns the updated order, which replaces the field.
     * On failure the field is kept, and the screen is redrawn in both cases.
     */
    private void cancelarItem() {
        PedidoItem item = tabelaTouch.getSelectionModel().getSelectedItem();
        if (item == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Selecione um item para cancelar.");
            return;
        }
        try {
            this.pedido = pedidoService.deleteItem(item);
        } catch (MaximaException ex) {
            Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Erro ao cancelar item.\n" + ex.getMessage());
        }
        inicializaItem();
    }

    /**
     * With no stored order there is nothing to cancel in the service, so the screen is just reset.
     * A stored order needs a yes answer first, and the screen resets only after the service cancel
     * succeeds.
     */
    private void cancelarPedido() {
        if (pedido == null || pedido.getId() == null) {
            inicializaPedido();
            return;
        }
        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja cancelar o pedido em andamento?")) {
            return;
        }
        try {
            pedidoService.cancela(pedido);
            inicializaPedido();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Ocorreu um erro ao cancelar o pedido.");
        }
    }

    /**
     * The first item starts a new order, so the operator never starts one by hand. If starting
     * fails the item is dropped and only logged. A null unit price is sent as zero.
     */
    private void addItem(Produto produto, BigDecimal quantidade, BigDecimal valorUnitario, Boolean brinde) {
        if (pedido == null || pedido.getId() == null) {
            try {
                iniciaPedido();
            } catch (MaximaException ex) {
                Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
                return;
            }
        }
        if (valorUnitario == null) {
            valorUnitario = BigDecimal.ZERO;
        }
        try {
            this.pedido = pedidoService.addItem(pedido, null, produto, quantidade, valorUnitario, BigDecimal.ZERO, "", brinde, false);
            // Redraws after a successful add; on failure the order field is left unchanged.
            inicializaItem();
        } catch (MaximaException ex) {
            Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Refuses with a warning when an order is already open. Otherwise it creates one for the
     * configured client with today's date, so conf must already be loaded.
     */
    private void iniciaPedido() throws MaximaException {
        if (this.pedido != null && this.pedido.getId() != null) {
            MaximaAlert.aviso(stageManager, "AVISO: Existe um pedido em andamento.\nNão é possível iniciar outro pedido.");
            return;
        }
        this.pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
    }

    /**
     * An order whose total is exactly zero is closed without billing or the closing dialog. Its
     * receipt is printed, and the screen is reset even if printing fails, since the sale is
     * already recorded. Any other total goes through the closing dialog.
     */
    private void finalizaPedido() {
        if (this.pedido == null || this.pedido.getId() == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Nenhum pedido iniciado.");
            return;
        }
        
        if (this.pedido.getTotal().compareTo(BigDecimal.ZERO)==0) {
            VendaProduto vendaProduto = null;
            try {
                vendaProduto = vendaProdutoService.fechamentoSemFaturamento(this.pedido, null);
            } catch (MaximaException ex) {
                Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Erro ao finalizar pedido.\n" + ex.getMessage());
                return;
            }
            if (vendaProduto != null){
                try {
                    vendaProdutoService.imprimeVenda(vendaProduto);
                } catch (MaximaException ex) {
                    Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
                    MaximaAlert.aviso(stageManager, "Venda realizada com sucesso.\nAVISO: Erro ao imprimir comprovante de venda.\n" + ex.getMessage());
                }
            }
            inicializaPedido();
            return;
        }
        
        try {
            Stage formFechamento = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) touch.getScene().getWindow(), "/fxml/estoque/vendaProduto/PDVTouchFechamento.fxml", "FECHAMENTO");
            PDVTouchFechamentoController controller = (PDVTouchFechamentoController) formFechamento.getUserData();
            controller.inicializa(this.pedido);
            formFechamento.showAndWait();
            // The screen is reset only when the closing dialog reports completion. Closing the
            // dialog early keeps the order open for more items.
            if (controller.isFinalizado()) {
                inicializaPedido();
            }
        } catch (IOException ex) {
            Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível abrir form de fechamento.");
        }
    }

    /**
     * Consuming the event cancels the close. With no open order the operator confirms the exit;
     * with an open order closing is always blocked until the order is cancelled or finalized.
     */
    private void closeWindowEvent(WindowEvent event) {
        if (this.pedido == null || this.pedido.getId() == null) {
            if (!MaximaAlert.SIM_NAO(stageManager, "Deseja finalizar o sistema?")) {
                event.consume();
            }
            return;
        }
        MaximaAlert.aviso(stageManager, "Existe um pedido em andamento. Cancele o pedido para encerrar o sistema.");
        event.consume();
    }
    
    /**
     * The filter sits on the stage, so F1 is seen before the focused control handles it. atalho
     * stays true while the modal dialog is open, which keeps a second F1 from opening another one.
     */
    private void carregaAtalhos(Scene scene){
        Stage stage = (Stage) scene.getWindow();
        stage.setOnCloseRequest((evt) -> {
            closeWindowEvent(evt);
        });
        // F1 abre o servidor de API do aplicativo
        stage.addEventFilter(KeyEvent.KEY_PRESSED, (evt) -> {
            if (!atalho) {
                if (evt.getCode() == KeyCode.F1) {
                    atalho = true;
                    servidorApiForm();
                    atalho = false;
                }
            }
        });
    }
    
    private void servidorApiForm() {
        try {
            Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/estoque/vendaProduto/PDVTouchServidorApi.fxml", "");
            form.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(PDVTouchController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo de SERVIDOR API Aplicativo");
        }
    }
    
    /**
     * Tries the barcode first, then the internal code. An internal code is accepted only when it
     * matches exactly one product; for example, two products sharing code "12" lead to the search
     * form instead.
     */
    private Produto pesquisaProduto() {
        String produtoCodigo = tfProduto.getText().trim();
        if (produtoCodigo.isEmpty()) {
            return null;
        }
        Produto produto = produtoService.getByCodigoBarras(produtoCodigo);
        if (produto == null){
            List<Produto> produtos = produtoService.getByCodigoInterno(produtoCodigo);
            if (produtos != null && produtos.size() == 1){
                produto = produtos.get(0);
            }
        }
        if (produto != null){
            return produto;
        }
        return pesquisaProdutoForm();
    }
    
    /**
     * The search form opens prefilled with the typed text and returns the chosen product. It
     * returns null when nothing is chosen or the FXML cannot be loaded, and callers treat null as
     * cancel.
     */
    private Produto pesquisaProdutoForm(){
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfProduto.getText().trim());
            stage.showAndWait();
            return controller.getProdutoSelecionado();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ProdutoPesquisa.fxml'");
            return null;
        }
    }

}
