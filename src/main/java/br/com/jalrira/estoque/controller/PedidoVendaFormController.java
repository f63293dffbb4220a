/*
 * Runs the JavaFX screen for building a sales order: a cliente, then item lines that each have a
 * produto, a vendedor, a quantity, a price and a discount, then an order-wide discount and
 * finalization. The Spring-managed controller keeps the order being edited and the current
 * cliente, vendedor and produto in fields, and every handler reads and rewrites them. Each change
 * goes through PedidoService, which returns an updated Pedido that replaces the field; then
 * inicializaItem redraws the totals, the table and the blank item-entry fields. initialize wires
 * the handlers, and inicializaPedido must run afterwards, once the view sits in a window.
 * Finalizing a PEDIDO_VENDA saves a VendaProduto, can open the faturamento dialog and the report,
 * and then resets the form for a new order.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.controller.AutorizacaoController;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.ValidacaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.controller.ValidacaoController;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDescontoException;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.TipoMovimentacao;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.report.VendaProdutoReport;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.geral.controller.VendedorPesquisaController;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * Works as a state machine over the pedido field. When it is null or has no id, nothing is
 * persisted: the first addItem creates the order, while cancel and close skip their
 * persisted-order handling. Once it has an id, the window refuses to close until the order is
 * cancelled or finalized.
 */
@Controller
public class PedidoVendaFormController extends MaximaController implements Initializable {

    /**
     * Injected lazily, so the StageManager bean is resolved on first use. It owns every alert and
     * dialog opened here, and initialize stores this controller in its stage's user data.
     */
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
    private ValidacaoService validacaoService;
    /**
     * Loaded once in initialize. It is read for the price lock here and in the quantity key
     * handler, and passed to the report. desconto() reloads the configuration instead of using
     * this copy, so the allowed discount is always current.
     */
    private Configuracao conf;

    /**
     * Set by the cliente lookups or by carregaPedido. While it is null, validaPedidoNovo blocks
     * creating an order and validaPedidoForm blocks finishing one.
     */
    private Cliente cliente;
    /**
     * Chosen per item line. inicializaItem clears it after every add, edit or delete, so each new
     * item must be given a vendedor again.
     */
    private Vendedor vendedor;
    /**
     * Chosen per item line by pesquisaProduto or the search dialog. It is cleared by
     * inicializaItem, and addItem refuses to run while it is null.
     */
    private Produto produto;
    /**
     * Replaced by a fresh list on every loadItens and bound to the table. validaPedidoForm uses
     * its emptiness to decide whether the order has any items.
     */
    private ObservableList<PedidoItem> pedidoItemList;
    /**
     * Order being edited. It is only ever replaced with the value returned by a PedidoService call
     * or a reload by id, so it always mirrors the persisted state after each operation.
     */
    private Pedido pedido;
    @FXML
    private VBox vBox;
    // Pedido
    @FXML
    private ComboBox<TipoMovimentacao> cbbTipoMovimentacao;
    @FXML
    private TextField tfDataEmissao;
    @FXML
    private TextField tfNumeroPedido;
    @FXML
    private TextField tfOrdemCompra;
    // ITEM
    // Vendedor
    @FXML
    private TextField tfVendedorPesquisa;
    @FXML
    private TextField tfVendedorNome;
    // Cliente
    @FXML
    private TextField tfClientePesquisa;
    @FXML
    private TextField tfClienteNome;
    @FXML
    private TextField tfClienteTelefone;
    @FXML
    private TextField tfClienteEndereco;
    // Produto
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
    private TextField tfDescontoP;
    @FXML
    private TextField tfTotalItem;
    // TOTALIZADORES
    @FXML
    private TextField tfValorProdutos;
    @FXML
    private TextField tfValorDesconto;
    @FXML
    private TextField tfValorServicos;
    @FXML
    private TextField tfSubtotal;
    @FXML
    private TextField tfValorTotal;
    @FXML
    private TextField tfObservacaoPedido;
    // TABELA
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
    // Botões - item
    @FXML
    private Button btnVendedorPesquisa;
    @FXML
    private Button btnClientePesquisa;
    @FXML
    private Button btnProdutoPesquisa;
    @FXML
    private Button btnProdutoAdd;
    // Botões - pedido
    @FXML
    private Button btnCancelaPedido;
    @FXML
    private Button btnFinalizaPedido;
    @FXML
    private Button btnAbrePedido;
    @FXML
    private Button btnAbreOrcamento;
    @FXML
    private Button btnDesconto;

    /**
     * Sets the screen up once and leaves the order state alone; the owner must call
     * inicializaPedido afterwards. The configuration is loaded first because the last step reads
     * its price lock to disable the unit price field.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        conf = configuracaoService.load();
        new ValidacaoController().validaAtivacao(stageManager, configuracaoService, validacaoService);
        // Publishes this controller through the stage's user data, the same way the dialogs opened
        // below hand their controllers back to this class.
        stageManager.getStage().setUserData(this);
        carregaCombos();
        carregaIcones();
        registraAcoes();
        setColumnProperties();
        carregaMascaras();
        if (conf.getBloqueaPrecoVenda()) {
            tfPrecoUnitario.setDisable(true);
        }
    }

    /**
     * Resets the screen to a blank new order. It re-enables the type combo and the buttons that
     * abrePedidoVenda disables, and it clears the header fields and the cliente.
     */
    public void inicializaPedido() {

        cbbTipoMovimentacao.setDisable(false);
        btnCancelaPedido.setDisable(false);
        btnAbreOrcamento.setDisable(false);
        btnAbrePedido.setDisable(false);
        btnClientePesquisa.setDisable(false);
        btnVendedorPesquisa.setDisable(false);
        tfClientePesquisa.setDisable(false);

        tfOrdemCompra.setText("");
        tfObservacaoPedido.setText("");
        // Both fields are cleared before inicializaItem and loadDadosCliente run, so the totals,
        // table and cliente fields render their empty state rather than the previous order.
        cliente = null;
        pedido = null;

        inicializaItem();
        loadDadosCliente();

        // Run after loadDadosCliente, whose empty branch moves focus to the cliente search; the
        // requestFocus at the end overrides that and starts entry at the type combo.
        cbbTipoMovimentacao.getSelectionModel().select(TipoMovimentacao.PEDIDO_VENDA);
        tfDataEmissao.setText(MaximaDate.getData(LocalDate.now()));
        tfNumeroPedido.setText("NOVO PEDIDO");
        // Needs vBox to already be in a scene shown in a window, because getScene returns null
        // before that. The close handler is reinstalled on each reset and replaces the previous
        // one.
        Stage stage = (Stage) vBox.getScene().getWindow();
        stage.setOnCloseRequest(event -> closeWindowEvent(event));
        cbbTipoMovimentacao.requestFocus();
    }

    /**
     * Clears the per-line selection and redraws everything that depends on the order. With produto
     * null, loadDadosProduto restores the entry defaults: quantity 1, both discounts 0,00 and
     * focus on the product search.
     */
    private void inicializaItem() {
        produto = null;
        vendedor = null;
        loadValoresTotais();
        loadItens();
        loadDadosVendedor();
        loadDadosProduto();
    }

    /**
     * Fetches the persisted items only when the order has an id. Otherwise the table is bound to
     * an empty list, which validaPedidoForm then reports as an order without items.
     */
    private void loadItens() {
        pedidoItemList = FXCollections.observableArrayList();
        pedidoItemList.clear();
        if (pedido != null && pedido.getId() != null) {
            List<PedidoItem> list = this.pedidoService.itens(pedido);
            pedidoItemList.addAll(list);
        }
        tabela.setItems(pedidoItemList);
    }

    /**
     * Adds the typed line to the order, creating the order on first use. On success the entry
     * fields are reset for the next line. On a service error, focus and selection return to the
     * product search so the code can be retyped.
     */
    private void addItem() {
        if (!validaItemForm()) {
            return;
        }

        // Creation is lazy: an order is only persisted when its first item is added. It takes the
        // emission date parsed from tfDataEmissao, the selected type and the purchase-order text,
        // and needs only a cliente.
        if (pedido == null || pedido.getId() == null) {
            if (!validaPedidoNovo()) {
                return;
            }
            try {
                pedido = pedidoService.inicia(null,
                        cliente,
                        MaximaDate.convertToLocalDate(tfDataEmissao.getText()),
                        cbbTipoMovimentacao.getSelectionModel().getSelectedItem(),
                        MaximaUtils.getText(tfOrdemCompra.getText()));
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        }
        try {
            // The sign of the parsed quantity becomes the isTroca flag that is sent to the service
            // with the line.
            BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
            boolean isTroca = quantidade.compareTo(BigDecimal.ZERO) < 0;
            // The discount passed here is the absolute amount from tfDesconto; the percentage
            // field only feeds that amount through its key handler. The service returns the
            // updated order, which replaces the field.
            pedido = this.pedidoService.addItem(pedido, vendedor,
                    produto,
                    quantidade,
                    MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText()),
                    MaximaNumber.moneyToBigDecimal(tfDesconto.getText()),
                    MaximaUtils.getText(tfObservacao.getText()),
                    false,
                    isTroca);
            inicializaItem();
        } catch (MaximaException ex) {
            Logger.getLogger(PedidoVendaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
            tfProdutoPesquisa.requestFocus();
            tfProdutoPesquisa.selectAll();
        }
    }

    /**
     * Acts only on a selected row. The modal edit form receives the item. After it closes, the
     * order is re-read by id so that the totals and the table show whatever the dialog changed.
     */
    private void editaItem() {
        PedidoItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        try {
            // A missing or unreadable FXML surfaces as IOException and leaves the order untouched.
            Stage form = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/vendaProduto/PedidoItemEditaForm.fxml", "Edição de produto");
            PedidoItemEditaFormController controller = (PedidoItemEditaFormController) form.getUserData();
            controller.inicializa(item);
            form.showAndWait();
            // Atualiza listagem
            pedido = pedidoService.getById(pedido.getId());
            inicializaItem();
        } catch (IOException ex) {
            Logger.getLogger(PedidoVendaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o módulo: 'PedidoItemEditaForm.fxml'.");
        }
    }

    /**
     * Asks for confirmation using the item number, then lets the service delete the line and
     * return the recalculated order, which replaces the field before the redraw.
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
            this.pedido = pedidoService.deleteItem(item);
            MaximaAlert.informe(stageManager, "Item removido com sucesso.");
            inicializaItem();
        } catch (MaximaException ex) {
            Logger.getLogger(PedidoVendaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Validates the header, copies the type, cliente, observation and purchase-order text into the
     * order, and saves it. Only PEDIDO_VENDA goes on to create a VendaProduto, offer billing and
     * printing, and reset the form. Any other type is saved but the screen keeps the order.
     */
    private void finalizaPedido() {
        if (!validaPedidoForm()) {
            return;
        }
        pedido.setTipoMovimentacao(cbbTipoMovimentacao.getSelectionModel().getSelectedItem());
        pedido.setCliente(cliente);
        pedido.setObservacao(MaximaUtils.getText(tfObservacaoPedido.getText()));
        pedido.setOrdemCompra(MaximaUtils.getText(tfOrdemCompra.getText()));
        // Saved before the type check, so the header edits persist for every type. The returned
        // instance replaces the field and is the one handed to the faturamento dialog.
        pedido = this.pedidoService.salva(pedido);
        TipoMovimentacao tipoMovimentacao = cbbTipoMovimentacao.getSelectionModel().getSelectedItem();
        if (tipoMovimentacao.equals(TipoMovimentacao.PEDIDO_VENDA)) {
            try {
                VendaProduto vendaProduto = vendaProdutoService.salva(pedido, cliente, tipoMovimentacao);
                MaximaConfig.getInstance().getProperty("pedido_venda_faturamento", "s").equalsIgnoreCase("s");
                // A yes opens the modal billing form for the saved order. If that form cannot be
                // loaded, the method returns before printing and resetting, so the order stays on
                // screen.
                if (MaximaAlert.SIM_NAO(stageManager, "Deseja faturar o pedido?")) {
                    try {
                        Stage faturamentoForm = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/vendaProduto/PedidoFaturamentoForm.fxml", "Faturamento Pedido");
                        PedidoFaturamentoFormController controller = (PedidoFaturamentoFormController) faturamentoForm.getUserData();
                        controller.inicializaPedido(pedido);
                        faturamentoForm.showAndWait();
                    } catch (IOException ex) {
                        Logger.getLogger(PedidoVendaFormController.class.getName()).log(Level.SEVERE, null, ex);
                        MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o módulo de faturamento do pedido [ PedidoFaturamentoForm.fxml ].\n" + ex.getMessage());
                        return;
                    }
                } else {
                    MaximaAlert.informe(stageManager, "Pedido finalizado com sucesso.");
                }

                if (MaximaAlert.SIM_NAO(stageManager, "Deseja imprimir o pedido?")) {

                    // Re-read by id after the billing dialog has closed, so that the items,
                    // parcelas and faturamentos passed to the report reflect anything billing
                    // recorded.
                    vendaProduto = vendaProdutoService.getById(vendaProduto.getId());
                    List<VendaProdutoItem> itens = vendaProdutoService.listItens(vendaProduto);
                    List<ContaReceberParcela> parcelas = vendaProdutoService.listParcelas(vendaProduto);
                    List<VendaProdutoFaturamento> faturamentos = vendaProdutoService.listaFaturamentos(vendaProduto);
                    new VendaProdutoReport(conf).visualiza(vendaProduto, itens, faturamentos, parcelas, conf);
                }

                // Inicializa um novo Pedido
                inicializaPedido();

            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        }
    }

    /**
     * Only a persisted order needs confirmation and a service cancel. A failed cancel returns
     * early and keeps the order on screen. In every other case, including when nothing was
     * persisted, the form is reset.
     */
    private void cancelaPedido() {
        if (pedido != null && pedido.getId() != null) {
            if (!MaximaAlert.SIM_NAO(stageManager, "Deseja cancelar o pedido em andamento?")) {
                return;
            }
            try {
                this.pedidoService.cancela(this.pedido);
                MaximaAlert.informe(stageManager, "Pedido cancelado com sucesso.");
            } catch (MaximaException ex) {
                Logger.getLogger(PedidoVendaFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
                return;
            }
        }
        inicializaPedido();

    }

    /**
     * Lets the user pick an existing VendaProduto and loads its order for editing. A null
     * selection means the dialog was closed without a choice.
     */
    private void abrePedidoVenda() {
        try {
            Stage form = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/vendaProduto/PedidoVendaAbreForm.fxml", "Abrir Pedido Venda");
            PedidoVendaAbreFormController controller = (PedidoVendaAbreFormController) form.getUserData();
            controller.inicializa();
            form.showAndWait();

            VendaProduto vendaProduto = controller.getVendaProduto();
            System.out.println("*** VENDA: " + vendaProduto);
            if (vendaProduto == null) { // Formulário cancelado
                return;
            }
            // A sale that has no order gets one created from it. The sale is then re-read so that
            // getPedido returns the new link.
            if (vendaProduto.getPedido() == null) {
                pedidoService.create(vendaProduto);
                vendaProduto = vendaProdutoService.getById(vendaProduto.getId());
            }

            // Opened orders lock the type combo and the cancel and open buttons until
            // inicializaPedido re-enables them. The number field shows the VendaProduto id.
            if (!vendaProduto.getPedido().getExcluido()) {
                cbbTipoMovimentacao.setDisable(true);
                btnCancelaPedido.setDisable(true);
                btnAbreOrcamento.setDisable(true);
                btnAbrePedido.setDisable(true);
                btnClientePesquisa.setDisable(false);
                tfClientePesquisa.setDisable(false);
                carregaPedido(vendaProduto.getPedido(), vendaProduto.getId().toString());
                // Run right away so that a missing cliente or empty item list is highlighted as
                // soon as the order appears.
                validaPedidoForm();
            } else {
                MaximaAlert.aviso(stageManager, "Pedido excluído ou desativado.\nNão é possível continuar.");
            }
        } catch (IOException ex) {
            Logger.getLogger(PedidoVendaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o form 'PedidoVendaAbreForm.fxml'");
        }

    }

    /**
     * Blank when there is no order. Otherwise it shows five service-computed values with two
     * decimals. tfValorProdutos shows getValorPecas, while tfSubtotal shows getValorProdutos.
     */
    private void loadValoresTotais() {
        if (pedido == null) {
            tfSubtotal.setText("");
            tfValorProdutos.setText("");
            tfValorServicos.setText("");
            tfValorDesconto.setText("");
            tfValorTotal.setText("");
        } else {
            tfValorProdutos.setText(MaximaNumber.bigDecimalToString(pedido.getValorPecas(), 2));
            tfValorServicos.setText(MaximaNumber.bigDecimalToString(pedido.getValorServico(), 2));
            tfSubtotal.setText(MaximaNumber.bigDecimalToString(pedido.getValorProdutos(), 2));
            tfValorDesconto.setText(MaximaNumber.bigDecimalToString(pedido.getDesconto(), 2));
            tfValorTotal.setText(MaximaNumber.bigDecimalToString(pedido.getTotal(), 2));
        }
    }

    /**
     * Checks every field without stopping at the first failure, so all invalid fields get the
     * "error" style class at once, and each valid field has it removed. Quantity must be above
     * zero, while price and discount may be zero.
     */
    private boolean validaItemForm() {
        boolean valido = true;
        // Vendedor Pesquisa
        if (this.vendedor == null) {
            tfVendedorPesquisa.getStyleClass().add("error");
            tfVendedorNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfVendedorPesquisa.getStyleClass().remove("error");
            tfVendedorNome.getStyleClass().remove("error");
        }
        // Produto
        if (this.produto == null) {
            tfProdutoPesquisa.getStyleClass().add("error");
            tfProdutoNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfProdutoPesquisa.getStyleClass().remove("error");
            tfProdutoNome.getStyleClass().remove("error");
        }
        // Quantidade
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
            tfQuantidade.getStyleClass().add("error");
            valido = false;
        } else {
            tfQuantidade.getStyleClass().remove("error");
        }

        // Preço
        BigDecimal precoUnitario = MaximaNumber.quantidadeToBigDecimal(tfPrecoUnitario.getText());
        if (precoUnitario == null || precoUnitario.compareTo(BigDecimal.ZERO) < 0) {
            tfPrecoUnitario.getStyleClass().add("error");
            valido = false;
        } else {
            tfPrecoUnitario.getStyleClass().remove("error");
        }
        // Desconto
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
     * Requires a selected type (the blank first combo entry fails), a cliente and at least one
     * loaded item. A missing item is flagged on the product search fields, since there is no table
     * style.
     */
    private boolean validaPedidoForm() {
        boolean valido = true;
        // Tipo Movimentação
        if (cbbTipoMovimentacao.getSelectionModel().getSelectedItem() == null) {
            cbbTipoMovimentacao.getStyleClass().add("error");
            valido = false;
        } else {
            cbbTipoMovimentacao.getStyleClass().remove("error");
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
     * Starting an order needs only a cliente. The type and the date are read as they are when
     * addItem calls inicia.
     */
    private boolean validaPedidoNovo() {
        boolean valido = true;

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
     * Computes price times quantity minus the discount amount, rounded to 2 places HALF_EVEN. For
     * example, 10,00 times 3 minus 2,50 gives 27,50. A blank discount counts as zero, and a blank
     * price or quantity clears the total.
     */
    private void calculaTotalItem() {
        BigDecimal precoUnitario = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (precoUnitario == null || quantidade == null) {
            tfTotalItem.setText(null);
        } else {
            BigDecimal desconto = MaximaNumber.moneyToBigDecimal(tfDesconto.getText());
            if (desconto == null) {
                desconto = BigDecimal.ZERO;
            }
            BigDecimal totalItem = precoUnitario.multiply(quantidade).subtract(desconto).setScale(2, RoundingMode.HALF_EVEN);
            tfTotalItem.setText(MaximaNumber.bigDecimalToString(totalItem, 2));
        }
    }

    private void carregaPedido(Pedido pedido, String numeroPedido) {
        System.out.println("Carregar Pedido: " + numeroPedido);
        // Re-reads the order by id. The header fields are filled from the argument, while the
        // field holds the reloaded copy.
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
        // Runs last and clears vendedor and produto, so the vendedor set above is shown only until
        // this redraw empties the vendedor fields.
        inicializaItem();
    }

    /**
     * PropertyValueFactory finds each value by property or getter name on PedidoItem through
     * reflection, so renaming one of those members leaves its column empty without an error. The
     * four numeric columns get ColumnNumberFormatter cells.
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
     * Wires the buttons and an Enter-driven entry chain: type, purchase order, cliente;
     * observation, quantity, price (or discount when the price is locked), percent discount,
     * amount discount. Enter on the amount discount adds the line.
     */
    private void registraAcoes() {

        btnDesconto.setOnAction(event -> desconto());

        btnFinalizaPedido.setOnAction(event -> {
            finalizaPedido();
        });
        btnCancelaPedido.setOnAction(event -> cancelaPedido());
        btnAbrePedido.setOnAction(event -> abrePedidoVenda());

        tfVendedorPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaVendedor();
            }
        });
        btnVendedorPesquisa.setOnAction((event) -> {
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
        // F2 pressed anywhere under the root VBox that is not consumed by a child handler opens
        // the cliente search dialog.
        vBox.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.F2) {
                pesquisaClienteForm();
            }
        });
        // Delete in the table removes the selected row, the same action as the context menu entry.
        tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteItem();
            }
        });
        tabela.setContextMenu(getTableMenu());
        // Teclas de trocas de campo
        // Tipo Movimentacao
        cbbTipoMovimentacao.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                tfOrdemCompra.requestFocus();
                tfOrdemCompra.selectAll();
            }
        });
        // Ordem de Compra
        tfOrdemCompra.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                tfClientePesquisa.requestFocus();
                tfClientePesquisa.selectAll();
            }
        });
        // Observacao
        tfObservacao.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                tfQuantidade.requestFocus();
                tfQuantidade.selectAll();
            }
        });
        // Quantidade
        tfQuantidade.setOnKeyPressed(evt -> {
            // TAB is accepted here as well as Enter. When the price lock is on, focus skips the
            // disabled price field and goes straight to the discount.
            if ((evt.getCode() == KeyCode.ENTER) || (evt.getCode() == KeyCode.TAB)) {
                if (!conf.getBloqueaPrecoVenda()) {
                    tfPrecoUnitario.requestFocus();
                    tfPrecoUnitario.selectAll();
                } else {
                    tfDesconto.requestFocus();
                    tfDesconto.selectAll();
                }
                calculaTotalItem();
            }
        });
        // Recomputes on every key release, so the total follows the quantity as it is typed.
        tfQuantidade.setOnKeyReleased(evt -> {
            calculaTotalItem();
        });

        // Preço Unitário - teclas
        tfPrecoUnitario.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                tfDescontoP.requestFocus();
                tfDescontoP.selectAll();
                calculaTotalItem();
            }
        });
        tfPrecoUnitario.setOnKeyReleased(evt -> {
            calculaTotalItem();
        });
        // Desconto - %
        tfDescontoP.setOnKeyReleased(evt -> {
            BigDecimal precoUnitario = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());
            BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
            // A blank price or quantity resets both the total and the amount discount to 0,00
            // instead of computing.
            if (precoUnitario == null || quantidade == null) {
                tfTotalItem.setText("0,00");
                tfDesconto.setText("0,00");
            } else {
                BigDecimal totalItem = precoUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
                BigDecimal percentual = MaximaNumber.moneyToBigDecimal(tfDescontoP.getText());
                BigDecimal desconto = percentual.multiply(totalItem).divide(new BigDecimal(100), 2, RoundingMode.HALF_EVEN);
                tfDesconto.setText(MaximaNumber.bigDecimalToString(desconto, 2));
                calculaTotalItem();
            }
        });
        tfDescontoP.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                tfDesconto.requestFocus();
                tfDesconto.selectAll();
            }
        });
        // Desconto - R$
        tfDesconto.setOnKeyReleased(evt -> {
            BigDecimal precoUnitario = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());
            BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
            if (precoUnitario == null || quantidade == null) {
                tfTotalItem.setText("0,00");
                tfDescontoP.setText("0,00");
            } else {
                BigDecimal totalItem = precoUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
                if (totalItem.compareTo(BigDecimal.ZERO) == 0) {
                    return;
                }
                BigDecimal desconto = MaximaNumber.moneyToBigDecimal(tfDesconto.getText());
                BigDecimal perc = desconto.multiply(new BigDecimal(100)).divide(totalItem, 2, RoundingMode.HALF_EVEN);
                tfDescontoP.setText(MaximaNumber.bigDecimalToString(perc, 2));
            }
        });
        // Enter on the amount discount is the last step of the chain and submits the line through
        // addItem, which validates it first.
        tfDesconto.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                addItem();
            }
        });
    }

    /**
     * Builds the table's right-click menu, which offers editing and removal of the selected row
     * through the same methods as the keyboard handlers.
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
     * Assigns the shared search icon to the three lookup buttons and the "new" icon to the add
     * button.
     */
    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnVendedorPesquisa.setGraphic(maximaIcone.getPesquisa());
        btnClientePesquisa.setGraphic(maximaIcone.getPesquisa());
        btnProdutoPesquisa.setGraphic(maximaIcone.getPesquisa());
        btnProdutoAdd.setGraphic(maximaIcone.getIconeNovo());
    }

    /**
     * A null is placed before the enum values so the combo offers a blank choice. Selecting it
     * makes validaPedidoForm fail on the type.
     */
    private void carregaCombos() {
        List<TipoMovimentacao> tipoMovimentacaos = new ArrayList<>();
        tipoMovimentacaos.add(null);
        tipoMovimentacaos.addAll(Arrays.asList(TipoMovimentacao.values()));
        cbbTipoMovimentacao.setItems(FXCollections.observableArrayList(tipoMovimentacaos));
    }

    /**
     * Resolves the typed text first as a barcode, then through getByCodigoInterno. The second
     * lookup is accepted only when it returns exactly one product. No match or several matches
     * open the search dialog, prefilled with the same text.
     */
    private void pesquisaProduto() {
        String produtoCodigo = tfProdutoPesquisa.getText().trim();
        if (produtoCodigo.isEmpty()) {
            return;
        }
        // 1 - Verifica se o código é código de barras
        this.produto = this.produtoService.getByCodigoBarras(produtoCodigo);
        if (this.produto == null) {
            // 2 - Verifica se a pesquisa é um código loca ou parte do nome do produto
            List<Produto> produtos = this.produtoService.getByCodigoInterno(produtoCodigo);
            if (produtos != null && produtos.size() == 1) {
                this.produto = produtos.get(0);
            }
        }
        if (this.produto != null) {
            loadDadosProduto();
        } else {
            pesquisaProdutoForm();
        }

    }

    /**
     * Takes whatever the dialog selected, possibly null. A null makes loadDadosProduto reset the
     * item-entry fields, which discards the previous product.
     */
    private void pesquisaProdutoForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfProdutoPesquisa.getText().trim());
            stage.showAndWait();
            this.produto = controller.getProdutoSelecionado();
            loadDadosProduto();
        } catch (IOException ex) {
            // Logs under another controller's logger name; only the alert text identifies this
            // screen.
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ProdutoPesquisa.fxml'");
        }
    }

    /**
     * Fills the code, the uppercased name and the sale price, and moves focus to the vendedor
     * search. For non-service products the vendedor search text is prefilled with "1"; this only
     * sets text, and the vendedor is resolved when Enter triggers pesquisaVendedor.
     */
    private void loadDadosProduto() {
        if (produto != null) {
            this.tfProdutoPesquisa.setText(produto.getCodigo());
            this.tfProdutoNome.setText(produto.getNome().toUpperCase());
            this.tfPrecoUnitario.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
            tfVendedorPesquisa.requestFocus();
            tfVendedorPesquisa.selectAll();
            if (!this.produto.getServico()) {
                tfVendedorPesquisa.setText("1");
            }
        } else {
            tfVendedorPesquisa.setText("");
            tfProdutoNome.setText("");
            tfProdutoPesquisa.setText("");
            tfObservacao.setText("");
            tfQuantidade.setText("1");
            tfPrecoUnitario.setText("");
            tfDesconto.setText("0,00");
            tfDescontoP.setText("0,00");
            tfTotalItem.setText("");
            tfProdutoPesquisa.requestFocus();
        }

    }

    /**
     * Text shorter than 8 characters that parses as a Long is looked up by id. For example, "123"
     * becomes id 123. Longer text, or text that fails to parse, falls through to the search
     * dialog.
     */
    private void pesquisaCliente() {
        String clienteCodigo = tfClientePesquisa.getText().trim();
        if (clienteCodigo.isEmpty()) {
            return;
        }
        System.out.println("==== cliente size carateres: " + clienteCodigo.length());
        if (clienteCodigo.length() < 8) {
            try {
                Long clienteCodigoNumero = Long.valueOf(clienteCodigo);
                Cliente clientePesquisa = this.clienteService.getById(clienteCodigoNumero);
                // An unknown id clears the cliente and warns. loadDadosCliente then empties the
                // cliente fields and leaves focus on the search.
                if (clientePesquisa != null) {
                    cliente = clientePesquisa;
                } else {
                    cliente = null;
                    MaximaAlert.aviso(stageManager, "Código de cliente não encontrado.");
                    tfClientePesquisa.requestFocus();
                    tfClientePesquisa.selectAll();
                }
                loadDadosCliente();
                return;
            } catch (NumberFormatException e) {
            }
        }
        pesquisaClienteForm();
    }

    /**
     * Opens the cliente search prefilled with the typed text. A null result keeps the current
     * cliente and its fields unchanged.
     */
    private void pesquisaClienteForm() {
        Cliente clientePesquisa = new ClientePesquisaForm().getCliente(stageManager, btnClientePesquisa.getScene(), tfClientePesquisa.getText().trim());
        if (clientePesquisa != null) {
            this.cliente = clientePesquisa;
            loadDadosCliente();
        }
    }

    /**
     * Shows the cliente id as its search code, then moves focus to the product search so item
     * entry can start. The empty branch clears the four fields and focuses the cliente search.
     */
    private void loadDadosCliente() {
        if (cliente != null) {
            this.tfClientePesquisa.setText(cliente.getId().toString());
            this.tfClienteNome.setText(cliente.getNome().toUpperCase());
            this.tfClienteTelefone.setText(cliente.getTelefone());
            this.tfClienteEndereco.setText(cliente.getEnderecoCompleto());
            this.tfProdutoPesquisa.requestFocus();
            this.tfProdutoPesquisa.selectAll();
        } else {
            this.tfClienteNome.setText("");
            this.tfClientePesquisa.setText("");
            this.tfClienteTelefone.setText("");
            this.tfClienteEndereco.setText("");
            this.tfClientePesquisa.requestFocus();
        }
    }

    /**
     * Unlike pesquisaCliente, there is no length limit: any text that parses as a Long is loaded
     * by id, and anything else opens the search dialog.
     */
    private void pesquisaVendedor() {
        String vendedorCodigo = tfVendedorPesquisa.getText().trim();
        if (vendedorCodigo.isEmpty()) {
            return;
        }
        try {
            Long vendedorCodigoNumero = Long.valueOf(vendedorCodigo);
            Vendedor vendedorPesquisa = this.vendedorService.load(vendedorCodigoNumero);
            // An unknown id clears the vendedor and warns. loadDadosVendedor then blanks the
            // fields and refocuses the search.
            if (vendedorPesquisa != null) {
                vendedor = vendedorPesquisa;
            } else {
                vendedor = null;
                MaximaAlert.aviso(stageManager, "Código de vendedor não encontrado.");
                tfVendedorPesquisa.requestFocus();
                tfVendedorPesquisa.selectAll();
            }
            loadDadosVendedor();
            return;
        } catch (NumberFormatException e) {
        }
        pesquisaVendedorForm();
    }

    /**
     * Opens the vendedor search prefilled with the typed text. A null selection keeps the current
     * vendedor and leaves the fields untouched.
     */
    private void pesquisaVendedorForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/vendedor/VendedorPesquisa.fxml", "Pesquisa de vendedor");
            VendedorPesquisaController controller = (VendedorPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfVendedorPesquisa.getText().trim());
            stage.showAndWait();
            Vendedor vendedorPesquisa = controller.getVendedorSelecionado();
            if (vendedorPesquisa != null) {
                vendedor = vendedorPesquisa;
                loadDadosVendedor();
            }
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'VendedorPesquisa'");
        }
    }

    /**
     * With a vendedor, it shows the id and uppercased name and moves on to the observation field.
     * Without one, it clears both fields and refocuses the search.
     */
    private void loadDadosVendedor() {
        if (vendedor != null) {
            this.tfVendedorPesquisa.setText(vendedor.getId().toString());
            this.tfVendedorNome.setText(vendedor.getNome().toUpperCase());
            tfObservacao.requestFocus();
            tfObservacao.selectAll();
        } else {
            this.tfVendedorNome.setText("");
            tfVendedorPesquisa.setText("");
            tfVendedorPesquisa.requestFocus();
        }
    }

    /**
     * Only the price and the two discount fields get the monetary mask. The quantity field is
     * parsed by quantidadeToBigDecimal without a mask.
     */
    private void carregaMascaras() {
        MaximaMask.monetaryField(tfPrecoUnitario);
        MaximaMask.monetaryField(tfDesconto);
        MaximaMask.monetaryField(tfDescontoP);
    }

    /**
     * Consuming the event cancels the window close. A persisted order always blocks closing. With
     * no persisted order, the user must confirm before the application closes.
     */
    private void closeWindowEvent(WindowEvent event) {
        if (pedido != null && pedido.getId() != null) {
            MaximaAlert.aviso(stageManager, "Existe um pedido em andamento. Cancele o pedido para encerrar o sistema.");
            event.consume();
        } else {
            if (MaximaAlert.SIM_NAO(stageManager, "Deseja finalizar o sistema?") == false) {
                event.consume();
            }
        }
    }

    /**
     * Applies an order-wide discount amount. Does nothing before the order exists.
     */
    private void desconto() {
        if (this.pedido == null) {
            return;
        }
        try {
            Stage formDesconto = new MaximaDialogFX()
                    .createWindowUndecaredForm_(stageManager,
                            (Stage) btnDesconto.getScene().getWindow(),
                            "/fxml/estoque/vendaProduto/DescontoForm.fxml",
                            "");
            DescontoFormController controller = (DescontoFormController) formDesconto.getUserData();
            // Current discount as a percentage of getValorProdutos, used to prefill the dialog.
            // For example, 5,00 over 50,00 gives 10,00.
            BigDecimal percentual = pedido.getDesconto().multiply(new BigDecimal(100)).divide(pedido.getValorProdutos(),2, RoundingMode.HALF_EVEN);
            controller.inicializa(pedido.getValorProdutos(), percentual, pedido.getDesconto());
            formDesconto.showAndWait();

            // Recupera o valor do desconto
            BigDecimal valorDesconto = controller.getDesconto();
            // Converte o desconto em percentual sobre os produtos para verificar se está ok
            BigDecimal percentualDesconto = valorDesconto.multiply(new BigDecimal(100)).divide(pedido.getValorProdutos(), 2, RoundingMode.HALF_EVEN);

            // Carrega o desconto atual permitido
            BigDecimal descontoPermitido = configuracaoService.load().getDescontoAtualPermitido();
            // Carrega a autorização de Login - caso desconto seja superior ao permitido
            boolean permissao = false;
            // Only a strictly higher percentage asks for a login authorization. With a limit of
            // 10, 12,00 asks and 10,00 does not. The result goes to the service as permissao.
            if (percentualDesconto.compareTo(descontoPermitido) > 0) {
                permissao = new AutorizacaoController().solicitarAutorizacao(stageManager, (Stage) btnDesconto.getScene().getWindow());
            }

            // Atualiza desconto
            this.pedido = pedidoService.atualizaDesconto(pedido, valorDesconto, permissao);
            inicializaItem();

        } catch (IOException ex) {
            // All three failure paths log under another controller's logger name and only warn,
            // leaving the order and the screen as they were.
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
}
