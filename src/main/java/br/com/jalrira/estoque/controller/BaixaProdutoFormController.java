/*
 * Drives a JavaFX form that records a stock write-off: the user picks a product, enters a
 * quantity, adds items to an in-memory list, and finally saves a header plus its items through
 * BaixaProdutoService. The fields produto (the product in the entry row), itens (every item of the
 * write-off, including ones flagged as removed) and baixaProduto (null for a new write-off) are
 * shared by all handlers. inicializaBaixa must run before items are added because it creates
 * itens. After any change to the list, inicializaItem is called, which clears the entry row and
 * rebuilds the table and totals from itens.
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
import br.com.jalrira.estoque.modelo.BaixaProduto;
import br.com.jalrira.estoque.modelo.BaixaProdutoItem;
import br.com.jalrira.estoque.modelo.BaixaProdutoMotivo;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.BaixaProdutoMotivoService;
import br.com.jalrira.estoque.service.BaixaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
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
import javafx.scene.control.ComboBox;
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

@Controller
public class BaixaProdutoFormController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private BaixaProdutoMotivoService baixaProdutoMotivoService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private BaixaProdutoService baixaProdutoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    /**
     * Configuration reloaded in initialize and again in inicializa.
     */
    private Configuracao conf;
    /**
     * Product currently shown in the entry row; null while nothing is selected, which makes
     * validaItemForm reject adding an item.
     */
    private Produto produto;
    /**
     * Rebuilt from itens on every loadItens call and holds only non-removed items;
     * validaPedidoForm uses it to require at least one visible item.
     */
    private ObservableList<BaixaProdutoItem> baixaProdutoItemList;
    /**
     * Null while creating a new write-off; createBaixaProduto then creates the entity, otherwise
     * it updates the loaded one.
     */
    private BaixaProduto baixaProduto;
    /**
     * Master list passed to the service on save; removed items stay here with excluido set instead
     * of being taken out.
     */
    private List<BaixaProdutoItem> itens;

    @FXML
    private VBox vBox;
    @FXML
    private Pane painelTotal;
    @FXML
    private DatePicker tfDataEmissao;
    @FXML
    private TextField tfObservacao;
    @FXML
    private TextField tfProdutoPesquisa;
    @FXML
    private TextField tfProdutoNome;
    @FXML
    private TextField tfQuantidade;
    @FXML
    private TextField tfPrecoCusto;
    @FXML
    private TextField tfTotalCusto;
    @FXML
    private TextField tfPrecoVenda;
    @FXML
    private TextField tfTotalVenda;
    @FXML
    private TextField tfBaixaTotalCusto;
    @FXML
    private TextField tfBaixaTotalVenda;
    @FXML
    private ComboBox<BaixaProdutoMotivo> cbbMotivo;
    @FXML
    private TableView<BaixaProdutoItem> tabela;
    @FXML
    private TableColumn<BaixaProdutoItem, String> colProduto;
    @FXML
    private TableColumn<BaixaProdutoItem, String> colCodigo;
    @FXML
    private TableColumn<BaixaProdutoItem, String> colItem;
    @FXML
    private TableColumn<BaixaProdutoItem, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<BaixaProdutoItem, BigDecimal> colCusto;
    @FXML
    private TableColumn<BaixaProdutoItem, BigDecimal> colCustoTotal;
    @FXML
    private TableColumn<BaixaProdutoItem, BigDecimal> colVenda;
    @FXML
    private TableColumn<BaixaProdutoItem, BigDecimal> colVendaTotal;
    @FXML
    private Button btnProdutoPesquisa;
    @FXML
    private Button btnProdutoAdd;
    @FXML
    private Button btnCancela;
    @FXML
    private Button btnFinaliza;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        conf = configuracaoService.load();
        // Publishes this controller through the stage's user data, the same way
        // pesquisaProdutoForm reads the search dialog's controller from its stage.
        stageManager.getStage().setUserData(this);
        carregaCombos();
        carregaIcones();
        registraAcoes();
        setColumnProperties();
        carregaMascaras();
    }

    @Override
    public void inicializa() {
        // Refreshes the configuration when the base controller asks the form to reinitialize,
        // without touching the items or fields.
        conf = configuracaoService.load();
    }

    /**
     * Pass null to start a new write-off or an existing one to load its items, date and
     * observation. vBox must already be in a scene shown in a Stage, because the window is looked
     * up here to attach the close handler. The null branch leaves date, observation and reason
     * fields as they were.
     */
    public void inicializaBaixa(BaixaProduto baixa) {
        if (baixa == null) {
            baixaProduto = null;
            itens = new ArrayList<>();
        } else {
            baixaProduto = baixa;
            itens = baixaProdutoService.listItens(baixaProduto);
            tfDataEmissao.setValue(baixaProduto.getDataEmissao());
            tfObservacao.setText(baixaProduto.getObservacao());
        }
        inicializaItem();
        Stage stage = (Stage) vBox.getScene().getWindow();
        stage.setOnCloseRequest(event -> closeWindowEvent(event));
        tfDataEmissao.requestFocus();
    }

    private void inicializaItem() {
        produto = null;
        loadDadosProduto();
        loadValoresTotais();
        loadItens();
    }

    /**
     * A new observable list is created and set on the table each time, so the table always
     * reflects itens as it is now. Running last in inicializaItem, its recomputed totals replace
     * whatever loadValoresTotais wrote.
     */
    private void loadItens() {
        baixaProdutoItemList = FXCollections.observableArrayList();
        baixaProdutoItemList.clear();
        BigDecimal totalCusto = BigDecimal.ZERO;
        BigDecimal totalVenda = BigDecimal.ZERO;
        for (BaixaProdutoItem item : itens) {
            if (!item.getExcluido()) {
                totalCusto = totalCusto.add(item.getTotalCusto());
                totalVenda = totalVenda.add(item.getTotalVenda());
                baixaProdutoItemList.add(item);
            }
        }
        tabela.setItems(baixaProdutoItemList);
        tfBaixaTotalCusto.setText(MaximaNumber.bigDecimalToString(totalCusto, 2));
        tfBaixaTotalVenda.setText(MaximaNumber.bigDecimalToString(totalVenda, 2));
    }

    /**
     * Validation happens again here even when triggered from the quantity field, because that
     * handler only checks the quantity and not the product.
     */
    private void addItem() {
        if (!validaItemForm()) {
            return;
        }
        itens.add(createBaixaProdutoItem(produto, MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText())));
        inicializaItem();
    }

    private void editaItem() {
    }

    /**
     * Removal is logical: the first item whose numItem matches the selected row is flagged
     * excluido and stays in itens, so the save still receives it.
     */
    private void deleteItem() {
        BaixaProdutoItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            MaximaAlert.aviso(stageManager, "Nenhum produto selecionado.");
            return;
        }
        int cont = 0;
        for (BaixaProdutoItem i : itens) {
            if (i.getNumItem().equals(item.getNumItem())) {
                i.setExcluido(Boolean.TRUE);
                break;
            }
            cont++;
        }
        // numera itens
        cont = 0;
        for (BaixaProdutoItem i : itens) {
            cont++;
            if (!i.getExcluido()) {
                i.setNumItem(cont);
            }
        }
        inicializaItem();
    }

    /**
     * Saving sends the header built by createBaixaProduto and the whole itens list; on success the
     * window closes, on MaximaException the error is logged and shown and the form stays open with
     * its data.
     */
    private void finalizaBaixa() {
        if (!validaPedidoForm()) {
            return;
        }

        try {
            baixaProdutoService.salva(createBaixaProduto(), itens);
            MaximaAlert.informe(stageManager, "Baixa de produto cadastrada com sucesso.");
            Stage form = (Stage) btnFinaliza.getScene().getWindow();
            form.close();

        } catch (MaximaException ex) {
            Logger.getLogger(BaixaProdutoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível salvar a baixa de produtos.\nCausa: " + ex.getMessage());
        }
    }

    /**
     * Clears the items, entry row and loaded write-off so the next save creates a new record;
     * date, observation and reason are left as typed.
     */
    private void cancelaBaixa() {
        inicializaBaixa(null);
    }

    private void loadValoresTotais() {
        if (baixaProduto == null) {
            tfBaixaTotalCusto.setText("");
            tfBaixaTotalVenda.setText("");
        } else {
            tfBaixaTotalCusto.setText(MaximaNumber.bigDecimalToString(baixaProduto.getTotalCusto(), 2));
            tfBaixaTotalVenda.setText(MaximaNumber.bigDecimalToString(baixaProduto.getTotalVenda(), 2));
        }
    }

    /**
     * Every check runs even after a failure so that all invalid fields get the error style at
     * once; the style is removed again once a field becomes valid.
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

        // A null result from the parser (unparseable text) is rejected the same way as zero or
        // negative quantities.
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
            tfQuantidade.getStyleClass().add("error");
            valido = false;
        } else {
            tfQuantidade.getStyleClass().remove("error");
        }

        return valido;
    }

    /**
     * Same pattern as validaItemForm, applied to the header: emission date, reason and at least
     * one visible item.
     */
    private boolean validaPedidoForm() {
        boolean valido = true;

        if (tfDataEmissao.getValue() == null) {
            tfDataEmissao.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataEmissao.getStyleClass().remove("error");
        }

        if (cbbMotivo.getSelectionModel().getSelectedItem() == null) {
            cbbMotivo.getStyleClass().add("error");
            valido = false;
        } else {
            cbbMotivo.getStyleClass().remove("error");
        }

        if (baixaProdutoItemList == null || baixaProdutoItemList.isEmpty()) {
            tabela.getStyleClass().add("error");
            valido = false;
        } else {
            tabela.getStyleClass().remove("error");
        }

        return valido;
    }

    /**
     * Live preview of the entry row's cost total, using the product's last cost. HALF_EVEN
     * rounding to 2 places: a cost of 0.125 times 1 gives 0.12, while 2.345 times 3 = 7.035 gives
     * 7.04. Without a product or a parseable quantity the field is emptied.
     */
    private void calculaTotalCusto() {
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (produto != null && quantidade != null) {
            BigDecimal custoUnitario = produto.getUltimoCusto();
            BigDecimal totalCusto = custoUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
            tfTotalCusto.setText(MaximaNumber.bigDecimalToString(totalCusto, 2));
            return;
        }
        tfTotalCusto.setText(null);
    }
    
    /**
     * Same calculation as calculaTotalCusto but on the product's sale price, rounded to 2 places
     * with HALF_EVEN.
     */
    private void calculaTotalVenda() {
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (produto != null && quantidade != null) {
            BigDecimal vendaUnitario = produto.getPrecoVenda();
            BigDecimal totalVenda = vendaUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
            tfTotalVenda.setText(MaximaNumber.bigDecimalToString(totalVenda, 2));
            return;
        }
        tfTotalVenda.setText(null);
    }

    private void setColumnProperties() {
        // valores das colunas
        colItem.setCellValueFactory(new PropertyValueFactory("numItem"));
        colCodigo.setCellValueFactory(new PropertyValueFactory("codigo"));
        colProduto.setCellValueFactory(new PropertyValueFactory("descricao"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory("quantidade"));
        colCusto.setCellValueFactory(new PropertyValueFactory("precoCusto"));
        colCustoTotal.setCellValueFactory(new PropertyValueFactory("totalCusto"));
        colVenda.setCellValueFactory(new PropertyValueFactory("precoVenda"));
        colVendaTotal.setCellValueFactory(new PropertyValueFactory("totalVenda"));

        // formata colunas
        colQuantidade.setCellFactory(new ColumnNumberFormatter());
        colCusto.setCellFactory(new ColumnNumberFormatter());
        colCustoTotal.setCellFactory(new ColumnNumberFormatter());
        colVenda.setCellFactory(new ColumnNumberFormatter());
        colVendaTotal.setCellFactory(new ColumnNumberFormatter());
    }

    private void registraAcoes() {
        btnFinaliza.setOnAction(event -> finalizaBaixa());
        btnCancela.setOnAction(event -> cancelaBaixa());
        tfProdutoPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaProduto();
            }
        });
        btnProdutoPesquisa.setOnAction(event -> pesquisaProdutoForm());
        btnProdutoAdd.setOnAction(event -> addItem());

        tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteItem();
            }
        });
        tabela.setContextMenu(getTableMenu());
        // ENTER or TAB with an invalid quantity keeps focus in the field with the text selected so
        // it can be retyped; a valid quantity adds the item straight away.
        tfQuantidade.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
                BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
                if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
                    tfQuantidade.requestFocus();
                    tfQuantidade.selectAll();
                    return;
                }
                addItem();
            }
        });
        // Recomputes both preview totals on every text change, including when loadDadosProduto
        // clears the field.
        tfQuantidade.textProperty().addListener((observable, oldValue, newValue) -> {
            calculaTotalCusto();
            calculaTotalVenda();
        });
    }

    private ContextMenu getTableMenu() {
        ContextMenu cm = new ContextMenu();

        MenuItem menuEdita = new MenuItem("Editar Item");
        menuEdita.setOnAction(event -> editaItem());
        cm.getItems().add(menuEdita);

        MenuItem menuRemove = new MenuItem("Remover Item");
        menuRemove.setOnAction(event -> deleteItem());
        cm.getItems().add(menuRemove);

        return cm;
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnProdutoPesquisa.setGraphic(maximaIcone.getPesquisa());
        btnProdutoAdd.setGraphic(maximaIcone.getIconeNovo());
        btnFinaliza.setGraphic(maximaIcone.getIconeConfirma());
        btnCancela.setGraphic(maximaIcone.cancel_24());
    }

    private void carregaCombos() {
        cbbMotivo.setItems(FXCollections.observableArrayList(baixaProdutoMotivoService.combo()));
    }

    /**
     * Lookup order is barcode first, then internal code accepting only a single match; anything
     * else opens the search dialog prefilled with the typed text. Blank input does nothing and
     * keeps the current product.
     */
    private void pesquisaProduto() {
        String produtoCodigo = tfProdutoPesquisa.getText().trim();
        if (produtoCodigo.isEmpty()) {
            return;
        }
        produto = produtoService.getByCodigoBarras(produtoCodigo);
        if (produto == null) {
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

    private void pesquisaProdutoForm() {
        try {
            // The dialog's controller is read from the stage's user data, and showAndWait blocks
            // until the dialog closes before the selection is read.
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfProdutoPesquisa.getText().trim());
            stage.showAndWait();
            produto = controller.getProdutoSelecionado();
            // If the dialog yields no product the entry row is cleared, because loadDadosProduto
            // treats null as a reset.
            loadDadosProduto();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ProdutoPesquisa.fxml'");
        }
    }

    /**
     * Fills the entry row from the selected product and moves focus to quantity for fast keyboard
     * entry; with no product it clears every entry field and returns focus to the search field.
     */
    private void loadDadosProduto() {
        if (produto != null) {
            tfProdutoPesquisa.setText(produto.getCodigo());
            tfProdutoNome.setText(produto.getNome().toUpperCase());
            tfPrecoCusto.setText(MaximaNumber.bigDecimalToString(produto.getUltimoCusto(), 2));
            tfPrecoVenda.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
            tfQuantidade.requestFocus();
            tfQuantidade.selectAll();
        } else {
            tfProdutoNome.setText("");
            tfProdutoPesquisa.setText("");
            tfQuantidade.setText("");
            tfPrecoCusto.setText("");
            tfPrecoVenda.setText("");
            tfTotalCusto.setText("");
            tfTotalVenda.setText("");
            tfProdutoPesquisa.requestFocus();
        }
    }

    private void carregaMascaras() {
        MaximaMask.monetaryField(tfPrecoCusto);
        MaximaMask.monetaryField(tfPrecoVenda);
        MaximaMask.monetaryField(tfTotalCusto);
        MaximaMask.monetaryField(tfTotalVenda);
        MaximaMask.monetaryField(tfBaixaTotalCusto);
        MaximaMask.monetaryField(tfBaixaTotalVenda);
    }

    private void closeWindowEvent(WindowEvent event) {
    }

    /**
     * Prices are copied from the product at the moment of adding, so later product changes do not
     * alter the item. numItem uses itens.size() + 1, counting removed items, so new numbers do not
     * clash with existing ones. Example: cost 2.345 and quantity 3 give totalCusto 7.04.
     */
    private BaixaProdutoItem createBaixaProdutoItem(Produto produto, BigDecimal quantidade) {
        BaixaProdutoItem item = new BaixaProdutoItem();
        item.setAtivo(Boolean.TRUE);
        item.setDescricao(produto.getNome().toUpperCase());
        item.setNumItem(itens.size() + 1);
        item.setProduto(produto);
        item.setPrecoCusto(produto.getUltimoCusto());
        item.setPrecoVenda(produto.getPrecoVenda());
        item.setQuantidade(quantidade);
        item.setTotalCusto(item.getPrecoCusto().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        item.setTotalVenda(item.getPrecoVenda().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        item.setUnidade(produto.getUnidade().getSigla());
        return item;
    }

    /**
     * Reuses the loaded write-off when editing, so the save updates it instead of creating
     * another; the current user's login is recorded on every save.
     */
    private BaixaProduto createBaixaProduto() {
        if (baixaProduto == null) {
            baixaProduto = new BaixaProduto();
        }
        baixaProduto.setDataEmissao(tfDataEmissao.getValue());
        baixaProduto.setExcluida(Boolean.FALSE);
        baixaProduto.setMotivo(cbbMotivo.getSelectionModel().getSelectedItem());
        baixaProduto.setObservacao(MaximaUtils.getText(tfObservacao.getText()));
        baixaProduto.setUsuario(stageManager.getUsuario().getLogin());
        return baixaProduto;
    }

}
