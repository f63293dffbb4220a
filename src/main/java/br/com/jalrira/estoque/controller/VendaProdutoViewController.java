/*
 * Shows one stored sale read-only. It fills text fields with header, customer and totals, lists
 * the sold items in one table and the billing lines in another. Spring injects the services, and
 * JavaFX calls initialize to set icons, column bindings and the close action. inicializa() loads
 * the current user's allowed actions, then inicializa(VendaProduto) reloads the sale by id and
 * fills the screen. Cost, profit and margin are shown only when those actions include DELETE, and
 * that check reads the acoes that inicializa() fills.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.bean.VendaProdutoFaturamentoTableBean;
import br.com.jalrira.estoque.modelo.EntradaProdutoItem;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.service.EntradaProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.StringSelection;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class VendaProdutoViewController extends MaximaController implements Initializable {

    /**
     * Lazily injected; supplies the logged-in user for the action lookup and is passed to the
     * permission check.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private EntradaProdutoService entradaProdutoService;
    @Autowired
    private UsuarioService usuarioService;
    /**
     * The sale on screen. carregaDadosVendaProduto swaps it for the freshly loaded entity, so
     * loadTabela and the totals work on the stored state.
     */
    private VendaProduto vendaProduto;
    @FXML
    private AnchorPane anchorPane;
    @FXML
    private TextField tfId;
    @FXML
    private TextField tfClienteNome;
    @FXML
    private TextField tfDataEmissao;
    @FXML
    private TextField tfDataFaturamento;
    @FXML
    private TextField tfClienteCnpj;
    @FXML
    private TextField tfClienteInscricaoEstadual;
    @FXML
    private TextField tfClienteEndereco;
    @FXML
    private TextField tfClienteTelefone;
    @FXML
    private TextField tfValorProdutos;
    @FXML
    private TextField tfValorServicos;
    @FXML
    private TextField tfValorDesconto;
    @FXML
    private TextField tfValorTotal;
    @FXML
    private TextField tfValorBruto;
    @FXML
    private TextField tfObservacao;
    @FXML
    private TextField tfVendedor;
    @FXML
    private TextField tfValorCusto;
    @FXML
    private TextField tfValorMargem;
    @FXML
    private TextField tfValorLucro;
    @FXML
    private Button btnFechar;
    @FXML
    private TableView<VendaProdutoItem> tabela;
    @FXML
    private TableColumn<VendaProdutoItem, String> colProduto;
    @FXML
    private TableColumn<VendaProdutoItem, String> colCodigo;
    @FXML
    private TableColumn<VendaProdutoItem, String> colItem;
    @FXML
    private TableColumn<VendaProdutoItem, String> colFuncionario;
    @FXML
    private TableColumn<VendaProdutoItem, BigDecimal> colUnitario;
    @FXML
    private TableColumn<VendaProdutoItem, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<VendaProdutoItem, BigDecimal> colDesconto;
    @FXML
    private TableColumn<VendaProdutoItem, BigDecimal> colTotalItem;
    @FXML
    private TableView<VendaProdutoFaturamentoTableBean> tabelaFaturamento;
    @FXML
    private TableColumn<VendaProdutoFaturamentoTableBean, String> colFaturamentoDescricao;
    @FXML
    private TableColumn<VendaProdutoFaturamentoTableBean, BigDecimal> colFaturamentoValor;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        // Runs after FXML injection, so the annotated controls are set; column bindings must exist
        // before any sale is loaded into the tables.
        carregaIcones();
        setColumnProperties();
        registraAcoes();

    }

    @Override
    public void inicializa() {
        // The actions granted on the VendaProduto control. They decide later whether the cost,
        // profit and margin fields are filled.
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.VendaProduto);
    }

    /**
     * Only the id of the given sale matters here, since the record is reloaded from the service.
     */
    public void inicializa(VendaProduto vendaProduto) {
        this.vendaProduto = vendaProduto;
        carregaDadosVendaProduto();
    }

    private void carregaDadosVendaProduto() {
        // With no sale the form stays empty.
        if (vendaProduto == null) {
            return;
        }
        vendaProduto = vendaProdutoService.getById(vendaProduto.getId());

        List<VendaProdutoItem> itens = vendaProdutoService.listItens(vendaProduto);
        // Sorting on the boxed servico flag puts products (false) before services (true).
        Collections.sort(itens, Comparator.comparing(VendaProdutoItem::getServico));

        tfId.setText(vendaProduto.getId().toString());

        tfDataEmissao.setText(MaximaDate.getData(vendaProduto.getDataEmissao()));
        tfDataFaturamento.setText(MaximaDate.getDataHora(vendaProduto.getDataOperacao()));

        Vendedor vendedor = vendaProduto.getVendedor();
        if (vendedor != null) {
            // The seller is optional; without one the field keeps whatever text it had.
            tfVendedor.setText(vendedor.getNome().toUpperCase());
        }
        tfClienteNome.setText(vendaProduto.getCliente().getNome().toUpperCase());
        tfClienteCnpj.setText(vendaProduto.getCliente().getCpf());
        tfClienteInscricaoEstadual.setText(vendaProduto.getCliente().getRg());
        tfClienteEndereco.setText(vendaProduto.getCliente().getEnderecoCompleto());
        tfClienteTelefone.setText(vendaProduto.getCliente().getTelefone());
        tfObservacao.setText(vendaProduto.getObservacao());

        // A copy is passed because loadTabela appends the linked entry items. The sums below use
        // the original list, so those cost-priced rows never enter the product or service totals.
        loadTabela(new ArrayList<>(itens));

        BigDecimal valorProdutos = BigDecimal.ZERO;
        BigDecimal valorServicos = BigDecimal.ZERO;

        // Each item adds to exactly one bucket by its servico flag. Products of 100 and 20 plus a
        // service of 30 give produtos 120 and servicos 30.
        for (VendaProdutoItem item : itens) {
            if (item.getServico()) {
                valorServicos = valorServicos.add(item.getPrecoTotal());
            } else {
                valorProdutos = valorProdutos.add(item.getPrecoTotal());
            }
        }

        tfValorProdutos.setText(MaximaNumber.bigDecimalToString(valorProdutos, 2));
        tfValorServicos.setText(MaximaNumber.bigDecimalToString(valorServicos, 2));
        tfValorDesconto.setText(MaximaNumber.bigDecimalToString(vendaProduto.getDesconto(), 2));

        String valorTotal = MaximaNumber.bigDecimalToString(vendaProduto.getTotal(), 2);

        // When gross and net totals differ, both are shown separated by " | ". A total of 150 and
        // a net of 140 display as 150 | 140, each with two decimals.
        if (vendaProduto.getTotal().compareTo(vendaProduto.getTotalLiquido()) != 0) {
            valorTotal += " | " + MaximaNumber.bigDecimalToString(vendaProduto.getTotalLiquido(), 2);
        }

        tfValorTotal.setText(valorTotal);

        // Taken from the sale's own stored product value, not from the sum computed above.
        tfValorBruto.setText(MaximaNumber.bigDecimalToString(vendaProduto.getValorProdutos(), 2));

        //admin
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.DELETE)) {
            // Users without DELETE permission stop here, so everything after this point stays
            // blank for them. The fields above it are always filled.
            return;
        }

        //admin
        tfValorCusto.setText(MaximaNumber.bigDecimalToString(vendaProduto.getCustoTotal(), 2));

        //admin
        BigDecimal valorLucro = vendaProduto.getTotalLiquido().subtract(vendaProduto.getCustoTotal());
        // Profit is the net total minus total cost: a net of 140 with cost 90 gives 50.
        tfValorLucro.setText(MaximaNumber.bigDecimalToString(valorLucro, 2));

        //admin
        BigDecimal margemLucro = BigDecimal.ZERO;
        // Skips the division when the total is zero or negative, leaving the margin at 0. Margin
        // is profit over the gross total: 50 × 100 / 150 = 33.33 at scale 2, HALF_EVEN.
        if (vendaProduto.getTotal().compareTo(BigDecimal.ZERO) > 0) {
            margemLucro = valorLucro.multiply(new BigDecimal(100)).divide(vendaProduto.getTotal(), 2, RoundingMode.HALF_EVEN);
        }
        tfValorMargem.setText(MaximaNumber.bigDecimalToString(margemLucro, 2));

    }

    /**
     * Property names must match getters on VendaProdutoItem and the faturamento bean.
     * PropertyValueFactory finds them by name, so a misspelled name shows an empty cell instead of
     * failing.
     */
    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory("codigoProduto"));
        colFuncionario.setCellValueFactory(new PropertyValueFactory("funcionario"));
        colProduto.setCellValueFactory(new PropertyValueFactory("descricaoCompleta"));
        colItem.setCellValueFactory(new PropertyValueFactory("numItem"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory("quantidade"));
        colUnitario.setCellValueFactory(new PropertyValueFactory("precoUnitario"));
        colDesconto.setCellValueFactory(new PropertyValueFactory("desconto"));
        colTotalItem.setCellValueFactory(new PropertyValueFactory("precoTotal"));

        colFaturamentoDescricao.setCellValueFactory(new PropertyValueFactory("descricao"));
        colFaturamentoValor.setCellValueFactory(new PropertyValueFactory("valor"));

        // Numeric columns are rendered through ColumnNumberFormatter rather than by plain
        // toString.
        colQuantidade.setCellFactory(new ColumnNumberFormatter<>());
        colUnitario.setCellFactory(new ColumnNumberFormatter<>());
        colDesconto.setCellFactory(new ColumnNumberFormatter<>());
        colTotalItem.setCellFactory(new ColumnNumberFormatter<>());
        colFaturamentoValor.setCellFactory(new ColumnNumberFormatter<>());

        // Adds the right-click copy action to the items table.
        tabela.setContextMenu(getTableMenu());

    }

    /**
     * Mutates the given list by appending entry items, which is why the caller passes a copy.
     */
    private void loadTabela(List<VendaProdutoItem> itens) {

        //atrela aos itens os itens da entrada de produtos
        if (vendaProduto.getEntradaProduto() != null) {
            // Each item of the linked product entry becomes a display row priced at cost with no
            // discount. These rows are built only for the table here and are not saved.
            List<EntradaProdutoItem> entradaItens = entradaProdutoService.listItens(vendaProduto.getEntradaProduto());

            for (EntradaProdutoItem epi : entradaItens) {
                VendaProdutoItem item = new VendaProdutoItem();
                item.setProduto(epi.getProduto());
                item.setDescricao(epi.getDescricao());
                item.setQuantidade(epi.getQuantidade());
                item.setPrecoUnitario(epi.getPrecoCusto());
                item.setPrecoTotal(epi.getTotalCusto());
                item.setDesconto(BigDecimal.ZERO);

                itens.add(item);
            }
        }

        ObservableList<VendaProdutoItem> pedidoItemList = FXCollections.observableArrayList();

        pedidoItemList.clear();

        pedidoItemList.addAll(itens);

        // The table receives its own observable copy, so later changes to itens do not reach it.
        tabela.setItems(FXCollections.observableArrayList(pedidoItemList));

        List<VendaProdutoFaturamento> faturamentoLista = vendaProdutoService.listaFaturamentos(vendaProduto);

        List<VendaProdutoFaturamentoTableBean> lista = new ArrayList<>();

        // Recorded billing lines take precedence, shown by payment condition name. When there are
        // none, the receivable installments are listed instead, each labeled by its payment form.
        if (faturamentoLista != null && !faturamentoLista.isEmpty()) {

            faturamentoLista.forEach(fat -> {
                lista.add(new VendaProdutoFaturamentoTableBean(fat.getCondicaoRecebimento().getNome(), fat.getValor()));
            });

        } else {

            List<ContaReceberParcela> parcelas = vendaProdutoService.listParcelas(vendaProduto);

            parcelas.forEach(parc -> {
                lista.add(new VendaProdutoFaturamentoTableBean(parc.getFormaPagamento().getDescricao(), parc.getValor()));
            });

        }

        // Replaces the billing table contents on every load.
        tabelaFaturamento.setItems(FXCollections.observableArrayList(lista));

    }

    private void carregaIcones() {
        // The close button shows the delete icon.
        btnFechar.setGraphic(new MaximaIcone().getIconeDelete());
    }

    private void fechar() {
        // Closes the window that holds this view's root pane.
        Stage stage = (Stage) anchorPane.getScene().getWindow();
        stage.close();
    }

    private void registraAcoes() {
        // Close is the only action the view wires up.
        btnFechar.setOnAction((event) -> {
            fechar();
        });
    }

    private ContextMenu getTableMenu() {
        ContextMenu cm = new ContextMenu();
        MenuItem menuEdita = new MenuItem("Copiar descrição");

        // Copies the selected row's full description to the system clipboard through AWT. With no
        // row selected it does nothing.
        menuEdita.setOnAction(event -> {
            VendaProdutoItem item = tabela.getSelectionModel().getSelectedItem();
            if (item == null) {
                return;
            }
            Clipboard clipboard = Toolkit.getDefaultToolkit().getSystemClipboard();
            StringSelection stringSelection = new StringSelection(item.getDescricaoCompleta());
            clipboard.setContents(stringSelection, null);

        });

        // The menu holds this single copy entry.
        cm.getItems().add(menuEdita);
        return cm;
    }

}
