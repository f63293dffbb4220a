/*
 * Drives the JavaFX form that records a stock entry: choosing a supplier, adding product items
 * with quantity, cost and sale price, and saving the entry header with its items through the entry
 * service. initialize wires the handlers once, inicializa applies the configuration, and
 * inicializaEntrada loads an existing entry or clears the form for a new one. Shared state is the
 * supplier, the product being entered, the master item list and the visible table list. Every add
 * or delete ends in inicializaItem, which clears the product fields and rebuilds the table and
 * totals from the master list. Text listeners and key handlers keep cost, sale price, margins and
 * item total in step as the user types.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.estoque.modelo.EntradaProdutoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.EntradaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.geral.controller.FornecedorPesquisaController;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * Controlador do formulário de edição de movimentações de entrada de produtos.
 */
@Controller
public class EntradaProdutoFormController extends MaximaController implements Initializable {

    /**
     * Used as the owner for every alert and dialog; in initialize its stage also receives this
     * controller as user data.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private FornecedorService fornecedorService;

    @Autowired
    private ProdutoService produtoService;

    @Autowired
    private EntradaProdutoService entradaProdutoService;

    @Autowired
    private ConfiguracaoService configuracaoService;

    /**
     * Loaded in initialize and again in inicializa; its getEntradaAlteraValores flag decides
     * whether price and margin fields are editable and where focus goes after the quantity.
     */
    private Configuracao conf;
    /**
     * Supplier of the entry; null until a lookup succeeds, and validaPedidoForm refuses to save
     * while it is null.
     */
    private Fornecedor fornecedor;
    /**
     * Product currently being typed in; inicializaItem resets it to null after each add or delete,
     * and addItem refuses to run without it.
     */
    private Produto produto;
    /**
     * Rebuilt by every loadItens call from the items not flagged as excluded; the table is bound
     * to it and validaPedidoForm requires it to be non-empty.
     */
    private ObservableList<EntradaProdutoItem> entradaProdutoItemList;
    /**
     * Entry being edited, or null for a new one; createEntradaProduto creates it on first save and
     * reuses the same instance afterwards.
     */
    private EntradaProduto entradaProduto;
    /**
     * Master item list handed to the service on save; deleted items stay in it with excluido set
     * rather than being removed.
     */
    private List<EntradaProdutoItem> itens;

    @FXML
    private VBox vBox;
    @FXML
    private Pane painelTotal;
    @FXML
    private DatePicker tfDataEmissao;
    @FXML
    private DatePicker tfDataEntrada;
    @FXML
    private TextField tfNumeroNota;
    @FXML
    private TextField tfChaveAcessoNfe;
    @FXML
    private TextField tfFornecedorPesquisa;
    @FXML
    private TextField tfFornecedorNome;
    @FXML
    private TextField tfFornecedorTelefone;
    @FXML
    private TextField tfFornecedorEndereco;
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
    private TextField tfPrecoVenda;
    @FXML
    private TextField tfTotalItem;
    @FXML
    private TextField tfMargemCusto;
    @FXML
    private TextField tfMargemVenda;
    @FXML
    private TextField tfValorProdutos;
    @FXML
    private TextField tfValorDesconto;
    @FXML
    private TextField tfValorFrete;
    @FXML
    private TextField tfValorTotal;
    @FXML
    private TableView<EntradaProdutoItem> tabela;
    @FXML
    private TableColumn<EntradaProdutoItem, String> colProduto;
    @FXML
    private TableColumn<EntradaProdutoItem, String> colCodigo;
    @FXML
    private TableColumn<EntradaProdutoItem, String> colReferencia;
    @FXML
    private TableColumn<EntradaProdutoItem, String> colItem;
    @FXML
    private TableColumn<EntradaProdutoItem, BigDecimal> colUnitario;
    @FXML
    private TableColumn<EntradaProdutoItem, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<EntradaProdutoItem, BigDecimal> colTotalItem;
    @FXML
    private Button btnFornecedorPesquisa;
    @FXML
    private Button btnProdutoPesquisa;
    @FXML
    private Button btnProdutoAdd;
    @FXML
    private Button btnCancela;
    @FXML
    private Button btnFinaliza;

    /**
     * Inicializa com configurações básicas os componentes da tela.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        // Loading here means conf is already set when the quantity key handler reads it, even if
        // inicializa has not run yet.
        conf = configuracaoService.load();

        // Publishes this controller as the stage's user data, the same pattern this class uses to
        // reach the search dialogs' controllers through stage.getUserData().
        stageManager.getStage().setUserData(this);
        carregaCombos();
        carregaIcones();
        registraAcoes();
        setColumnProperties();
        carregaMascaras();
    }

    @Override
    public void inicializa() {
        // Reloaded so a configuration change made since initialize takes effect the next time the
        // form is prepared.
        conf = configuracaoService.load();

        // Defaults the emission date to today; inicializaEntrada overwrites it when an existing
        // entry is loaded.
        tfDataEmissao.setValue(LocalDate.now());

        // With value changes turned off, the emission date and all price and margin fields are
        // disabled, so item prices come only from what loadDadosProduto copies from the product.
        // Nothing in this method enables them again.
        if (!conf.getEntradaAlteraValores()) {
            tfDataEmissao.setDisable(true);
            tfMargemCusto.setDisable(true);
            tfMargemVenda.setDisable(true);
            tfPrecoUnitario.setDisable(true);
            tfPrecoVenda.setDisable(true);
        }
    }

    /**
     * Inicializa os dados de uma entrada a ser editada ou inclusão de uma nova
     * entrada de produtos.
     *
     * @param entrada valores iniciais para o formulário de uma entrada
     */
    public void inicializaEntrada(EntradaProduto entrada) {

        // Null means a new entry: supplier and entry are cleared and a fresh item list replaces
        // any earlier items. The emission date keeps whatever value it already had.
        if (entrada == null) {
            fornecedor = null;
            entradaProduto = null;
            itens = new ArrayList<>();
            tfDataEntrada.setValue(null);
            tfNumeroNota.setText("");
            tfChaveAcessoNfe.setText("");
        } else {
            entradaProduto = entrada;
            fornecedor = entradaProduto.getFornecedor();
            // Items of an existing entry come from the service; loadItens later hides the ones
            // whose excluido flag is set.
            itens = entradaProdutoService.listItens(entradaProduto);
            tfDataEmissao.setValue(entradaProduto.getDataEmissao());
            tfDataEntrada.setValue(entradaProduto.getDataEntrada());
            tfNumeroNota.setText(entradaProduto.getNumeroNota());
            tfChaveAcessoNfe.setText(entradaProduto.getNfeChaveAcesso());
        }

        // inicializaItem calls loadValoresTotais before loadItens, so the freight field is filled
        // before loadItens reads it to compute the total.
        inicializaItem();
        loadDadosFornecedor();

        // The view must already be inside a Stage's scene when this runs, otherwise getScene or
        // getWindow has nothing to return.
        Stage stage = (Stage) this.vBox.getScene().getWindow();
        // setOnCloseRequest replaces any earlier handler, so calling this method repeatedly keeps
        // a single close handler.
        stage.setOnCloseRequest(event -> closeWindowEvent(event));

        // Requested last so it overrides the focus moves made by loadDadosProduto and
        // loadDadosFornecedor.
        tfDataEmissao.requestFocus();
    }

    /**
     * Inicializa o formulário para inclusão de item na entrada de produtos.
     */
    private void inicializaItem() {
        // Clearing the product makes loadDadosProduto take its clearing branch and empty the item
        // fields for the next item.
        produto = null;

        loadDadosProduto();
        // loadItens runs after loadValoresTotais and overwrites the products and total fields with
        // values computed from the items, so only freight and discount keep the stored entry
        // values.
        loadValoresTotais();
        loadItens();
    }

    /**
     * Carrega na tabela os itens não excluídos da entrada de produtos e
     * atualiza os valores de produtos e total.
     */
    private void loadItens() {

        // A new list is created on each call, so the clear that follows works on an empty list;
        // the table is then rebound to it.
        entradaProdutoItemList = FXCollections.observableArrayList();

        entradaProdutoItemList.clear();
        BigDecimal valorProdutos = BigDecimal.ZERO;
        // Sums totalCusto of visible items only; e.g. items of 10.00 and 5.50 with the second
        // flagged excluded give a products value of 10.00 and one table row.
        for (EntradaProdutoItem item : itens) {
            if (!item.getExcluido()) {
                valorProdutos = valorProdutos.add(item.getTotalCusto());
                entradaProdutoItemList.add(item);
            }
        }

        tabela.setItems(entradaProdutoItemList);

        tfValorProdutos.setText(MaximaNumber.bigDecimalToString(valorProdutos, 2));

        // A blank freight field, or any text for which the parser gives null, counts as zero.
        BigDecimal valorFrete = MaximaNumber.moneyToBigDecimal(tfValorFrete.getText());
        if (valorFrete == null) {
            valorFrete = BigDecimal.ZERO;
        }

        // Total shown is products plus freight, e.g. 15.50 + 4.00 = 19.50; the discount field is
        // not part of this sum.
        tfValorTotal.setText(MaximaNumber.bigDecimalToString(valorProdutos.add(valorFrete), 2));

    }

    /**
     * Inclui um novo item de produto na entrada de produtos.
     */
    private void addItem() {

        // validaItemForm marks the bad fields with the error style; nothing is added when any
        // check fails.
        if (!validaItemForm()) {
            return;
        }

        // The item is built from the current field values; prices go through the money parser and
        // quantity through the quantity parser, and its number is the list size plus one, counting
        // excluded items too.
        itens.add(createEntradaProdutoItem(produto, MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText()),
                MaximaNumber.moneyToBigDecimal(tfPrecoVenda.getText()), MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText())));

        // Clears the product fields and refreshes table and totals so the next item can be typed.
        inicializaItem();
    }

    /**
     * Edita um item de produto presente na entrada de produtos.
     */
    private void editaItem() {
    }

    /**
     * Marca como excluído o item de produto selecionado na tabela e renumera
     * os itens restantes.
     */
    private void deleteItem() {

        // The table rows are the same objects held in itens, so a flag set while walking itens
        // also changes what the table shows.
        EntradaProdutoItem item = tabela.getSelectionModel().getSelectedItem();

        if (item == null) {
            MaximaAlert.aviso(stageManager, "Nenhum produto selecionado.");
            return;
        }

        int cont = 0;

        // Finds the first item in the master list with the same item number and flags it excluded;
        // it stays in the list so the flag is sent to the service on save.
        for (EntradaProdutoItem i : itens) {

            if (i.getNumItem().equals(item.getNumItem())) {
                i.setExcluido(Boolean.TRUE);
                break;
            }

            cont++;
        }

        // cont counts every position, excluded ones included, so each visible item gets its
        // 1-based position in itens; with three items and the second excluded, the visible numbers
        // are 1 and 3, and excluded items keep their old number.
        cont = 0;
        for (EntradaProdutoItem i : itens) {
            cont++;
            if (!i.getExcluido()) {
                i.setNumItem(cont);
            }
        }

        // Rebuilds the table and totals without the excluded item and clears the product fields.
        inicializaItem();
    }

    /**
     * Finaliza a edição da entrada. Salva todos os dados e fecha o
     * formulário.
     */
    private void finalizaEntrada() {

        // Needs emission date, supplier and at least one visible item; otherwise the fields are
        // marked and nothing is saved.
        if (!validaPedidoForm()) {
            return;
        }

        try {
            // Sends the header built from the form together with the whole master list, excluded
            // items included.
            entradaProdutoService.salva(createEntradaProduto(), itens);
            MaximaAlert.informe(stageManager, "Entrada de produto cadastrada com sucesso.");

            // The window closes only after a successful save; on MaximaException the form stays
            // open with its data intact.
            Stage form = (Stage) btnFinaliza.getScene().getWindow();
            form.close();
        } catch (MaximaException ex) {
            // Logs the failure and shows the exception's message to the user.
            Logger.getLogger(EntradaProdutoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível salvar a entrada de produtos.\n"
                    + "Causa: " + ex.getMessage());
        }
    }

    /**
     * Cancela a edição da entrada. Esvazia todos os campos.
     */
    private void cancelaEntrada() {
        // Resets the form through the new-entry path of inicializaEntrada; the window stays open.
        inicializaEntrada(null);
    }

    /**
     * Realiza o cálculo do preço de venda, a partir da margem de lucro do
     * produto em relação ao custo.
     */
    private void calculaPrecoVendaMargemCusto() {
        
        System.out.println("==== calcular preco venda ===");
        
        // Missing values count as zero, and a zero cost or zero margin returns early, leaving the
        // sale price untouched.
        BigDecimal precoUnitario = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());
        BigDecimal margemCusto = MaximaNumber.moneyToBigDecimal(tfMargemCusto.getText());

        if (precoUnitario == null) {
            precoUnitario = BigDecimal.ZERO;
        }
        if (margemCusto == null) {
            margemCusto = BigDecimal.ZERO;
        }

        if (precoUnitario.compareTo(BigDecimal.ZERO) == 0 || margemCusto.compareTo(BigDecimal.ZERO) == 0) {
            return;
        }

        BigDecimal precoVenda = BigDecimal.ZERO;

        // A negative cost or margin skips the calculation, so the sale price field is set to 0.00.
        if (margemCusto.compareTo(BigDecimal.ZERO) > 0 && precoUnitario.compareTo(BigDecimal.ZERO) > 0) {
            System.out.println("============ margem custo: " + margemCusto);
            // Sale price is cost plus cost times margin over 100, e.g. cost 10.00 and margin 30:
            // 10.00 × 30 = 300, / 100 = 3.00, giving 13.00. The division rounds to two places with
            // HALF_EVEN.
            precoVenda = precoUnitario.add(precoUnitario.multiply(margemCusto).divide(new BigDecimal("100"), 2, RoundingMode.HALF_EVEN)).setScale(2, RoundingMode.HALF_EVEN);
        }

        System.out.println("================= venda: " + precoVenda);
        // Setting this text fires the sale price text listener, which recomputes the margin over
        // sale price.
        tfPrecoVenda.setText(MaximaNumber.bigDecimalToString(precoVenda, 2));
    }

    /**
     * Calcula a margem de lucro percentual que um produto agrega ao seu custo,
     * a partir da diferença entre o preço de venda e o custo.
     */
    private void calculaMargemCusto() {

        // Margin over cost is (sale − cost) / cost × 100; e.g. cost 10.00 and sale 13.00 give 3.00
        // / 10.00 = 0.3000, then 30.00. The division keeps four places, so the margin resolves to
        // 0.01 percent. Missing or non-positive prices give 0.00.
        BigDecimal precoCusto = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());
        BigDecimal precoVenda = MaximaNumber.moneyToBigDecimal(tfPrecoVenda.getText());
        BigDecimal margemCusto = BigDecimal.ZERO;

        if (precoCusto != null && precoCusto.compareTo(BigDecimal.ZERO) > 0
                && precoVenda != null && precoVenda.compareTo(BigDecimal.ZERO) > 0) {

            margemCusto = precoVenda.subtract(precoCusto)
                    .divide(precoCusto, 4, RoundingMode.HALF_EVEN)
                    .multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_EVEN);

            // Setting this text fires the margin-over-cost text listener, which only recomputes
            // the margin over sale price, not the sale price, so the two calculations do not call
            // each other in a loop.
            tfMargemCusto.setText(MaximaNumber.bigDecimalToString(margemCusto, 2));
        } else {
            tfMargemCusto.setText(MaximaNumber.bigDecimalToString(margemCusto, 2));
        }
    }

    /**
     * Realiza o cálculo percentual da margem de lucro de um item, através dos
     * valores informados no formulário: custo, venda.
     */
    private void calculaMargemVenda() {

        // Margin over sale price is (sale − cost) / sale × 100; e.g. cost 10.00 and sale 13.00
        // give 3.00 / 13.00 = 0.2308, then 23.08. Missing or non-positive prices give 0.00.
        BigDecimal precoCusto = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());
        BigDecimal precoVenda = MaximaNumber.moneyToBigDecimal(tfPrecoVenda.getText());
        BigDecimal margemVenda = BigDecimal.ZERO;

        if (precoCusto != null && precoCusto.compareTo(BigDecimal.ZERO) > 0
                && precoVenda != null && precoVenda.compareTo(BigDecimal.ZERO) > 0) {

            margemVenda = precoVenda.subtract(precoCusto)
                    .divide(precoVenda, 4, RoundingMode.HALF_EVEN)
                    .multiply(new BigDecimal("100")).setScale(2, RoundingMode.HALF_EVEN);

            tfMargemVenda.setText(MaximaNumber.bigDecimalToString(margemVenda, 2));
        } else {
            tfMargemVenda.setText(MaximaNumber.bigDecimalToString(margemVenda, 2));
        }
    }

    /**
     * Define os valores na tela para a entrada de produtos, conforme a entrada
     * carregada.
     */
    private void loadValoresTotais() {

        // A new entry starts with all total fields blank; an existing one shows its stored values,
        // but loadItens then replaces products and total with values computed from the items.
        if (entradaProduto == null) {
            tfValorProdutos.setText("");
            tfValorFrete.setText("");
            tfValorDesconto.setText("");
            tfValorTotal.setText("");
        } else {
            tfValorProdutos.setText(MaximaNumber.bigDecimalToString(entradaProduto.getValorProdutos(), 2));
            tfValorFrete.setText(MaximaNumber.bigDecimalToString(entradaProduto.getFrete(), 2));
            tfValorDesconto.setText(MaximaNumber.bigDecimalToString(entradaProduto.getDesconto(), 2));
            tfValorTotal.setText(MaximaNumber.bigDecimalToString(entradaProduto.getTotal(), 2));
        }
    }

    /**
     * Faz validações do formulário para inclusão de item na movimentação de
     * entrada.
     *
     * @return <b>true</b> para itens corretos, e <b>false</b> para itens
     * inválidos
     */
    private boolean validaItemForm() {

        // Every check runs even after a failure, so all invalid fields are marked at once.
        boolean valido = true;

        if (produto == null) {
            this.tfProdutoPesquisa.getStyleClass().add("error");
            this.tfProdutoNome.getStyleClass().add("error");
            valido = false;
        } else {
            this.tfProdutoPesquisa.getStyleClass().remove("error");
            this.tfProdutoNome.getStyleClass().remove("error");
        }

        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());

        // Quantity must parse and be greater than zero; the prices below may be zero but not
        // negative or unparseable.
        if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
            this.tfQuantidade.getStyleClass().add("error");
            valido = false;
        } else {
            this.tfQuantidade.getStyleClass().remove("error");
        }

        BigDecimal precoUnitario = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());

        if (precoUnitario == null || precoUnitario.compareTo(BigDecimal.ZERO) < 0) {
            this.tfPrecoUnitario.getStyleClass().add("error");
            valido = false;
        } else {
            this.tfPrecoUnitario.getStyleClass().remove("error");
        }

        BigDecimal precoVenda = MaximaNumber.moneyToBigDecimal(tfPrecoVenda.getText());

        if (precoVenda == null || precoVenda.compareTo(BigDecimal.ZERO) < 0) {
            this.tfPrecoVenda.getStyleClass().add("error");
            valido = false;
        } else {
            this.tfPrecoVenda.getStyleClass().remove("error");
        }

        return valido;
    }

    /**
     * Faz as validações do formulário da entrada de produtos.
     *
     * @see validaItemForm() O item do pedido é validado antes de sua inclusão
     * na tabela.
     *
     * @return <b>true</b> para dados corretos, e <b>false</b> para itens
     * inválidos
     */
    private boolean validaPedidoForm() {

        // Entry date, note number and access key are not checked; only emission date, supplier and
        // items are.
        boolean valido = true;

        if (this.tfDataEmissao.getValue() == null) {
            this.tfDataEmissao.getStyleClass().add("error");
            valido = false;
        } else {
            this.tfDataEmissao.getStyleClass().remove("error");
        }

        if (fornecedor == null) {
            this.tfFornecedorPesquisa.getStyleClass().add("error");
            this.tfFornecedorNome.getStyleClass().add("error");
            valido = false;
        } else {
            this.tfFornecedorPesquisa.getStyleClass().remove("error");
            this.tfFornecedorNome.getStyleClass().remove("error");
        }

        // Checks the visible list, so an entry whose items are all flagged excluded cannot be
        // saved.
        if (entradaProdutoItemList == null || entradaProdutoItemList.isEmpty()) {
            this.tabela.getStyleClass().add("error");
            valido = false;
        } else {
            this.tabela.getStyleClass().remove("error");
        }

        return valido;
    }

    /**
     * Ao informar um preço de custo unitário e uma quantidade para o item,
     * calcula o total do item e exibe em tela.
     */
    private void calculaTotalItem() {

        // Total is cost times quantity rounded to two places, e.g. 4.00 × 2.5 = 10.00; if either
        // field gives null, the total field is cleared.
        BigDecimal precoUnitario = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());

        if (precoUnitario == null || quantidade == null) {
            tfTotalItem.setText(null);
        } else {
            BigDecimal totalItem = precoUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
            tfTotalItem.setText(MaximaNumber.bigDecimalToString(totalItem, 2));
        }
    }

    /**
     * Define o valor das colunas da tabela para o mostruário dos produtos
     * adicionados ao movimento de entrada.
     */
    private void setColumnProperties() {

        // PropertyValueFactory reads each value through the getter named by the string, e.g.
        // getNumItem, so renaming a getter on EntradaProdutoItem leaves that column empty. The
        // code column shows what createEntradaProdutoItem stores from the product's getCodigo.
        this.colItem.setCellValueFactory(new PropertyValueFactory<EntradaProdutoItem, String>("numItem"));
        this.colReferencia.setCellValueFactory(new PropertyValueFactory<EntradaProdutoItem, String>("referencia"));
        this.colCodigo.setCellValueFactory(new PropertyValueFactory<EntradaProdutoItem, String>("codigoBarras"));
        this.colProduto.setCellValueFactory(new PropertyValueFactory<EntradaProdutoItem, String>("descricao"));
        this.colQuantidade.setCellValueFactory(new PropertyValueFactory<EntradaProdutoItem, BigDecimal>("quantidade"));
        this.colUnitario.setCellValueFactory(new PropertyValueFactory<EntradaProdutoItem, BigDecimal>("precoCusto"));
        this.colTotalItem.setCellValueFactory(new PropertyValueFactory<EntradaProdutoItem, BigDecimal>("totalCusto"));

        // Only the three numeric columns get the number formatter; the text columns use the
        // default cells.
        this.colQuantidade.setCellFactory(new ColumnNumberFormatter());
        this.colUnitario.setCellFactory(new ColumnNumberFormatter());
        this.colTotalItem.setCellFactory(new ColumnNumberFormatter());
    }

    /**
     * Registra todos os eventos do formulário, vinculados a cada componente.
     */
    private void registraAcoes() {
        
        this.btnFinaliza.setOnAction(event -> {
            finalizaEntrada();
        });
        
        this.btnCancela.setOnAction(event -> {
            cancelaEntrada();
        });

        // The keyboard path through the form is supplier code, product code, quantity, cost,
        // margin, sale price, observation, each moved forward by Enter; Enter on the observation
        // adds the item.
        this.tfFornecedorPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaFornecedor();
            }
        });

        this.btnFornecedorPesquisa.setOnAction(event -> {
            pesquisaFornecedorForm();
        });

        this.tfProdutoPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaProduto();
            }
        });

        this.btnProdutoPesquisa.setOnAction(event -> {
            pesquisaProdutoForm();
        });
        
        this.btnProdutoAdd.setOnAction(event -> {
            addItem();
        });
        
        // Key events from focused children pass up to the VBox unless a handler consumes them, so
        // F2 opens the supplier search from anywhere in the form.
        this.vBox.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.F2) {
                pesquisaFornecedorForm();
            }
        });

        // Delete on the table and the context menu's remove entry both call deleteItem.
        this.tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteItem();
            }
        });
        this.tabela.setContextMenu(getTableMenu());

        this.tfQuantidade.setOnKeyPressed(event -> {

            // A missing or non-positive quantity keeps focus in the field with its text selected
            // so the user can retype it.
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
                
                System.out.println("EVENTO: " + event.getCode() + " - " + KeyCode.TAB);

                BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(this.tfQuantidade.getText());

                if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
                    this.tfQuantidade.requestFocus();
                    this.tfQuantidade.selectAll();
                }
                
                else {
                    // With value changes allowed, focus goes to the cost; otherwise the price
                    // fields are disabled and focus skips to the observation.
                    if (conf.getEntradaAlteraValores()) {
                        this.tfPrecoUnitario.requestFocus();
                        this.tfPrecoUnitario.selectAll();
                    }
                    else {
                        this.tfObservacao.requestFocus();
                        this.tfObservacao.selectAll();
                    }

                    calculaTotalItem();
                }
            }
        });

        this.tfPrecoUnitario.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {

                BigDecimal precoUnitario = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());

                // Only an unparseable cost keeps focus here; a negative cost is caught later by
                // validaItemForm.
                if (precoUnitario == null) {
                    this.tfPrecoUnitario.requestFocus();
                    this.tfPrecoUnitario.selectAll();
                } else {
                    this.tfMargemCusto.requestFocus();
                    this.tfMargemCusto.selectAll();

                    calculaTotalItem();
                }
            }
        });
        
        // Key release fires only when the user types, so the sale price is derived from the margin
        // when the user edits it, not when other code sets the margin text.
        this.tfMargemCusto.setOnKeyReleased(evt -> {
           calculaPrecoVendaMargemCusto(); 
        });
        
        // Typing a sale price recomputes both margins from cost and sale price.
        this.tfPrecoVenda.setOnKeyReleased(evt -> {
           calculaMargemCusto(); 
           calculaMargemVenda(); 
        });

        this.tfMargemCusto.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.tfPrecoVenda.requestFocus();
                this.tfPrecoVenda.selectAll();
            }
        });

        this.tfPrecoVenda.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                this.tfObservacao.requestFocus();
                this.tfObservacao.selectAll();
            }
        });

        this.tfObservacao.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                addItem();
            }
        });
        
        // Text listeners fire on any text change, including the setText calls in loadDadosProduto,
        // unlike the key-release handlers above.
        this.tfQuantidade.textProperty().addListener((observable, oldValue, newValue) -> {
            calculaTotalItem();
        });
        
        // A cost change recomputes both margins against the current sale price; the sale price
        // itself is not changed.
        this.tfPrecoUnitario.textProperty().addListener((observable, oldValue, newValue) -> {
            calculaMargemCusto(); 
            calculaMargemVenda(); 
        });
        
        // Recomputed from the two prices, not from the typed margin, so it follows whatever sale
        // price is in the field at that moment.
        this.tfMargemCusto.textProperty().addListener((observable, oldValue, newValue) -> {
            calculaMargemVenda(); 
        });
        
        this.tfPrecoVenda.textProperty().addListener((observable, oldValue, newValue) -> {
            calculaMargemVenda(); 
        });

        // Keeps the item total in step while the cost is being typed, in addition to the Enter
        // handler registered earlier.
        this.tfPrecoUnitario.setOnKeyReleased(event -> {
            calculaTotalItem();
        });
    }

    /**
     * Cria um menu contextual para os itens exibidos na tabela.
     *
     * @return menu de contexto (ContextMenu)
     */
    private ContextMenu getTableMenu() {

        // A new menu is built for each call; its remove entry uses the same deleteItem as the
        // Delete key.
        ContextMenu cm = new ContextMenu();

        MenuItem menuEdita = new MenuItem("Editar Item");
        menuEdita.setOnAction(event -> editaItem());
        cm.getItems().add(menuEdita);

        MenuItem menuRemove = new MenuItem("Remover Item");
        menuRemove.setOnAction(event -> deleteItem());
        cm.getItems().add(menuRemove);

        return cm;
    }

    /**
     * Define os ícones dos botões do formulário.
     */
    private void carregaIcones() {

        // One MaximaIcone instance supplies all button graphics.
        MaximaIcone maximaIcone = new MaximaIcone();

        this.btnFornecedorPesquisa.setGraphic(maximaIcone.getPesquisa());
        this.btnProdutoPesquisa.setGraphic(maximaIcone.getPesquisa());
        this.btnProdutoAdd.setGraphic(maximaIcone.getIconeNovo());
        this.btnFinaliza.setGraphic(maximaIcone.getIconeConfirma());
        this.btnCancela.setGraphic(maximaIcone.cancel_24());
    }

    private void carregaCombos() {
    }

    /**
     * Pesquisa um produto para a entrada de estoque a partir do código de
     * barras ou código interno informado na caixa de texto. Sem resultado
     * único, abre o formulário de pesquisa.
     */
    private void pesquisaProduto() {

        // An empty code does nothing; the trimmed text is used for both lookups and to prefill the
        // search dialog.
        String produtoCodigo = this.tfProdutoPesquisa.getText().trim();

        if (produtoCodigo.isEmpty()) {
            return;
        }

        // Barcode lookup comes first; any product selected before is replaced, even with null.
        produto = produtoService.getByCodigoBarras(produtoCodigo);

        if (produto == null) {
            // The internal code is used only when it matches exactly one product; no match or
            // several matches both open the search dialog.
            List<Produto> produtos = produtoService.getByCodigoInterno(produtoCodigo);
            if (produtos != null && produtos.size() == 1) {
                produto = produtos.get(0);
            }
        }

        if (produto != null) {
            loadDadosProduto();
        } else {
            pesquisaProdutoForm();
        }
    }

    /**
     * Abre o formulário para pesquisar e adicionar um novo produto para a
     * entrada de produtos.
     */
    private void pesquisaProdutoForm() {

        try {
            // showAndWait blocks until the dialog closes, so the selection is read only after the
            // user finishes.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de produto");

            // The dialog's controller is reached through the stage's user data.
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfProdutoPesquisa.getText().trim());
            controller.setEnableCadastrarProduto();

            stage.showAndWait();
            // If the dialog returns no selection, loadDadosProduto clears the item fields.
            produto = controller.getProdutoSelecionado();

            loadDadosProduto();

        } catch (IOException ex) {
            // Raised when the dialog's FXML cannot be loaded; the user gets a warning and the
            // product is left as it was.
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ProdutoPesquisa.fxml'");
        }
    }

    /**
     * Carrega os dados do produto para inclusão no movimento de entrada de
     * produtos. Posiciona o foco na quantidade do produto.
     */
    private void loadDadosProduto() {
        // Setting cost fires its listener, which recomputes both margins; the stored margin over
        // cost is set after that and stays, while the sale price text set last fires a
        // recomputation, so the margin over sale price shown is the value derived from cost and
        // sale price.
        if (produto != null) {
            tfProdutoPesquisa.setText(produto.getCodigo());
            tfProdutoNome.setText(produto.getNome().toUpperCase());
            tfPrecoUnitario.setText(MaximaNumber.bigDecimalToString(produto.getUltimoCusto(), 2));
            tfMargemCusto.setText(MaximaNumber.bigDecimalToString(produto.getMargemLucroCusto(), 2));
            tfMargemVenda.setText(MaximaNumber.bigDecimalToString(produto.getMargemLucroVenda(), 2));
            tfPrecoVenda.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));

            // Focus moves to the quantity, the next field the user fills for a found product.
            tfQuantidade.requestFocus();
            tfQuantidade.selectAll();
        } else {
            // The clearing branch returns focus to the product code so the next item starts there.
            tfProdutoNome.setText("");
            tfProdutoPesquisa.setText("");
            tfObservacao.setText("");
            tfQuantidade.setText("");
            tfPrecoUnitario.setText("");
            tfPrecoVenda.setText("");
            tfTotalItem.setText("");
            tfProdutoPesquisa.requestFocus();
        }
    }

    /**
     * Pesquisa um fornecedor pelo código numérico informado na caixa de texto
     * do formulário. Se o texto não for numérico, abre o formulário de
     * pesquisa.
     */
    private void pesquisaFornecedor() {

        // An empty code does nothing; numeric text is looked up by id and anything else opens the
        // search dialog.
        String fornecedorCodigo = this.tfFornecedorPesquisa.getText().trim();

        if (fornecedorCodigo.isEmpty()) {
            return;
        }

        try {
            Long fornecedorCodigoNumero = Long.valueOf(fornecedorCodigo);

            Fornecedor fornecedorPesquisa = fornecedorService.getById(fornecedorCodigoNumero);

            if (fornecedorPesquisa != null) {
                fornecedor = fornecedorPesquisa;
            } else {
                // An unknown id clears the current supplier as well as warning the user.
                fornecedor = null;
                MaximaAlert.aviso(stageManager, "Código de fornecedor não encontrado.");

                this.tfFornecedorPesquisa.requestFocus();
                this.tfFornecedorPesquisa.selectAll();
            }

            loadDadosFornecedor();

        } catch (NumberFormatException e) {
            // Any text Long.valueOf rejects, letters or a number beyond the long range, goes to
            // the search dialog prefilled with that text.
            pesquisaFornecedorForm();
            return;
        }
    }

    /**
     * Abre o formulário para pesquisar e selecionar um fornecedor para a
     * entrada de produtos.
     */
    private void pesquisaFornecedorForm() {

        // The current supplier is replaced only when the dialog returns a selection; closing it
        // without one keeps the previous supplier.
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/geral/fornecedor/FornecedorPesquisa.fxml", "Pesquisa de fornecedor");

            FornecedorPesquisaController controller = (FornecedorPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfFornecedorPesquisa.getText().trim());

            stage.showAndWait();
            Fornecedor fornecedorPesquisa = controller.getFornecedorSelecionado();

            if (fornecedorPesquisa != null) {
                fornecedor = fornecedorPesquisa;
                loadDadosFornecedor();
            }
        } catch (IOException ex) {
            // Raised when the dialog's FXML cannot be loaded; the supplier is left as it was.
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'FornecedorPesquisa'");
        }
    }

    /**
     * Fills the supplier fields from fornecedor and moves focus to the product code, or clears
     * them and returns focus to the supplier code; the supplier id must not be null.
     */
    private void loadDadosFornecedor() {
        if (fornecedor != null) {
            this.tfFornecedorPesquisa.setText(fornecedor.getId().toString());
            this.tfFornecedorNome.setText(fornecedor.getNome().toUpperCase());
            this.tfFornecedorTelefone.setText(fornecedor.getTelefone());
            this.tfFornecedorEndereco.setText(fornecedor.getEnderecoCompleto());

            this.tfProdutoPesquisa.requestFocus();
            this.tfProdutoPesquisa.selectAll();
        } else {
            this.tfFornecedorNome.setText("");
            this.tfFornecedorPesquisa.setText("");
            this.tfFornecedorTelefone.setText("");
            this.tfFornecedorEndereco.setText("");
            this.tfFornecedorPesquisa.requestFocus();
        }
    }

    /**
     * Define máscaras de monetário para os campos: custo, venda, margem sobre
     * custo, margem sobre venda.
     */
    private void carregaMascaras() {

        // Both margins use the monetary mask too, matching the moneyToBigDecimal parsing used in
        // the margin calculations; the quantity field has no mask and is read with the quantity
        // parser.
        MaximaMask.monetaryField(tfPrecoUnitario);
        MaximaMask.monetaryField(tfPrecoVenda);
        MaximaMask.monetaryField(tfMargemCusto);
        MaximaMask.monetaryField(tfMargemVenda);
    }

    /**
     * Tratamento do pedido de fechamento da janela.
     *
     * @param event evento de fechamento da janela
     */
    private void closeWindowEvent(WindowEvent event) {
    }

    /**
     * Builds a new active item dated today; the product must have a unit. Its number is the master
     * list size plus one, and its total cost is rounded to two places with HALF_EVEN, e.g. 3 ×
     * 1.255 = 3.765 becomes 3.76.
     */
    private EntradaProdutoItem createEntradaProdutoItem(Produto produto, BigDecimal precoCusto, BigDecimal precoVenda, BigDecimal quantidade) {
        EntradaProdutoItem item = new EntradaProdutoItem();

        item.setAtivo(Boolean.TRUE);
        item.setDataOperacao(LocalDate.now());
        item.setDescricao(produto.getNome().toUpperCase());
        item.setNumItem(itens.size() + 1);
        item.setProduto(produto);
        item.setPrecoCusto(precoCusto);
        item.setPrecoVenda(precoVenda);
        item.setQuantidade(quantidade);
        item.setTotalCusto(item.getPrecoCusto().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        item.setUnidade(produto.getUnidade().getSigla());
        item.setCodigoBarras(produto.getCodigo());
        item.setReferencia(produto.getReferencia());

        return item;
    }

    /**
     * Creates the entry only for a new form, so saving an edited entry updates the instance loaded
     * in inicializaEntrada. Discount and freight come from the fields, while despesa, total and
     * valorProdutos are written as zero here.
     */
    private EntradaProduto createEntradaProduto() {

        if (entradaProduto == null) {
            entradaProduto = new EntradaProduto();
        }

        entradaProduto.setDataEmissao(tfDataEmissao.getValue());
        entradaProduto.setDataEntrada(tfDataEntrada.getValue());
        entradaProduto.setDataOperacao(LocalDateTime.now());
        entradaProduto.setDesconto(valorCampo(tfValorDesconto));
        entradaProduto.setDespesa(BigDecimal.ZERO);
        entradaProduto.setExcluida(Boolean.FALSE);
        entradaProduto.setFornecedor(fornecedor);
        entradaProduto.setFrete(valorCampo(tfValorFrete));
        entradaProduto.setHistorico("");
        entradaProduto.setHistoricoDespesa("");
        entradaProduto.setNumeroNota(MaximaUtils.getText(tfNumeroNota.getText()));
        entradaProduto.setNfeChaveAcesso(MaximaUtils.removeCaracteres(tfChaveAcessoNfe.getText()));
        entradaProduto.setTotal(BigDecimal.ZERO);
        entradaProduto.setValorProdutos(BigDecimal.ZERO);

        return entradaProduto;
    }

    /**
     * Returns zero for a blank or unparseable field, so a form without freight or discount saves
     * them as 0.
     */
    private BigDecimal valorCampo(TextField campo) {
        BigDecimal valor = MaximaNumber.moneyToBigDecimal(campo.getText());
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
