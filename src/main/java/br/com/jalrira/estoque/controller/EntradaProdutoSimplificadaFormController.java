/*
 * Records a simplified product entry: the user picks a supplier and adds products with quantities
 * to an in-memory item list, and the entry and its items are then saved through the entry service.
 * initialize sets up the combo, icons, key and button handlers and table columns once the FXML is
 * loaded. inicializaEntrada must then be called to set up either a new entry, with an optional
 * default supplier from configuration, or an existing entry with its stored items. The itens list
 * is the shared working state: addItem appends to it, deleteItem flags items as excluded instead
 * of removing them, and loadItens rebuilds the table from the non-excluded ones. finalizaEntrada
 * validates the header and passes the header and the whole itens list to the service.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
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
import br.com.jalrira.utils.MaximaNumber;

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
import javafx.event.ActionEvent;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.ListCell;
import javafx.scene.control.ListView;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.scene.text.Font;
import javafx.stage.Stage;
import javafx.stage.WindowEvent;
import javafx.util.Callback;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 *
 */
@Controller
public class EntradaProdutoSimplificadaFormController extends MaximaController implements Initializable {

    /**
     * Lazily injected stage manager. It supplies the form's stage in initialize and is the parent
     * for alerts and the supplier search dialog.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    /* SERVICES */
    @Autowired
    private FornecedorService fornecedorService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private EntradaProdutoService entradaProdutoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    /* FIM services */

    private Configuracao conf;

    /**
     * Supplier chosen for the entry, or null for none, which validaPedidoForm rejects. It is set
     * from the configured default, from the loaded entry or from the search dialog.
     */
    private Fornecedor fornecedor;
    /**
     * Product taken from the combo when addItem runs. inicializaItem resets it to null after each
     * add or delete.
     */
    private Produto produto;
    /**
     * Table backing list. Each loadItens call recreates it with only the non-excluded items, and
     * validaPedidoForm requires it to be non-empty.
     */
    private ObservableList<EntradaProdutoItem> entradaProdutoItemList;

    /**
     * Entry being edited, or null for a new one. In the null case createEntradaProduto creates the
     * object at save time.
     */
    private EntradaProduto entradaProduto;
    /**
     * Every item of the entry, including those flagged excluded by deleteItem. This full list is
     * what salva receives.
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
    private TextField tfFornecedorNome;
    @FXML
    private TextField tfQuantidade;
    @FXML
    private ComboBox<Produto> cbbProduto;
    @FXML
    private TableView<EntradaProdutoItem> tabela;
    @FXML
    private TableColumn<EntradaProdutoItem, String> colProduto;
    @FXML
    private TableColumn<EntradaProdutoItem, String> colItem;
    @FXML
    private TableColumn<EntradaProdutoItem, BigDecimal> colQuantidade;
    @FXML
    private Button btnFornecedorPesquisa;
    @FXML
    private Button btnProdutoAdd;
    @FXML
    private Button btnCancela;
    @FXML
    private Button btnFinaliza;

    @Override
    public void initialize(URL location, ResourceBundle resources) {
        conf = configuracaoService.load();
        // Stores this controller as the stage's user data, the same mechanism
        // pesquisaFornecedorForm uses to reach the search dialog's controller.
        stageManager.getStage().setUserData(this);
        // These steps only configure controls and handlers. The entry's data is loaded later by
        // inicializaEntrada.
        carregaCombos();
        carregaIcones();
        registraAcoes();
        setColumnProperties();
        carregaMascaras();
    }

    @Override
    public void inicializa() {
        // Defaults the emission date to today. inicializaEntrada replaces it with the stored date
        // when it loads an existing entry.
        conf = configuracaoService.load();
        tfDataEmissao.setValue(LocalDate.now());
    }

    /**
     * Resets the form for a new entry when given null, otherwise loads the given entry.
     * cancelaEntrada also uses it. vBox must already be in a scene inside a window, because the
     * stage is read from it further down.
     */
    public void inicializaEntrada(EntradaProduto entrada) {

        if (entrada == null) {
            // The default supplier code comes from the property entrada_produto_fornecedor. An
            // absent property gives no supplier, and a non-numeric value makes Long.parseLong
            // throw NumberFormatException, which is not caught here.
            String codigoPadraoFornecedor = MaximaConfig.getInstance().getProperty("entrada_produto_fornecedor", "");
            if (codigoPadraoFornecedor.isEmpty()) {
                fornecedor = null;
            } else {
                fornecedor = fornecedorService.getById(Long.parseLong(codigoPadraoFornecedor));
            }
            entradaProduto = null;
            // A new entry starts with an empty list, so createEntradaProdutoItem numbers the first
            // item 1 (size 0 plus 1).
            itens = new ArrayList<>();
        } else {
            entradaProduto = entrada;
            fornecedor = entradaProduto.getFornecedor();
            // The stored items come from the service, and loadItens hides any of them already
            // flagged excluded.
            itens = entradaProdutoService.listItens(entradaProduto);

            // Carrega os dados da entrada na form
            tfDataEmissao.setValue(entradaProduto.getDataEmissao());
            // Only this branch writes the date fields. A reset to a new entry keeps whatever dates
            // the pickers already hold.
            tfDataEntrada.setValue(entradaProduto.getDataEntrada());

        }

        // inicializaItem rebuilds the table from itens, so it has to run after itens is assigned
        // above.
        inicializaItem();
        loadDadosFornecedor();

        Stage stage = (Stage) vBox.getScene().getWindow();
        // setOnCloseRequest is a property setter, so repeated calls replace the handler instead of
        // stacking handlers.
        stage.setOnCloseRequest(event -> {
            closeWindowEvent((WindowEvent) event);
        });

        tfDataEmissao.requestFocus();

    }

    private void inicializaItem() {
        // Clearing both the field and the combo selection means the next addItem needs a fresh
        // product choice.
        produto = null;
        cbbProduto.getSelectionModel().select(produto);
        tfQuantidade.setText("");

        loadItens();

        cbbProduto.requestFocus();
    }

    private void loadItens() {
        entradaProdutoItemList = FXCollections.observableArrayList();
        entradaProdutoItemList.clear();
        BigDecimal valorProdutos = BigDecimal.ZERO;

        // Only non-excluded items reach the table, so deleted items disappear from view but stay
        // in itens.
        for (EntradaProdutoItem item : itens) {
            if (!item.getExcluido()) {
                valorProdutos = valorProdutos.add(item.getTotalCusto());
                entradaProdutoItemList.add(item);
            }
        }
        tabela.setItems(entradaProdutoItemList);
    }

    private void addItem() {

        // The selection is copied into the field first because validaItemForm checks produto, not
        // the combo.
        produto = cbbProduto.getSelectionModel().getSelectedItem();

        // valida entradas do formulário
        if (!validaItemForm()) {
            return;
        }

        // Cost comes from the product's last cost and the sale price from its current price. For
        // example, a quantity of 3 at a last cost of 2.50 gives a total cost of 7.50.
        itens.add(createEntradaProdutoItem(
                produto,
                produto.getUltimoCusto(),
                produto.getPrecoVenda(),
                MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText())));

        inicializaItem();
    }

    private void editaItem() {

    }

    private void deleteItem() {
        // deleteItem flags the selected row's item as excluded instead of removing it, so the
        // excluded flag travels to salva with the rest of itens.
        EntradaProdutoItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            MaximaAlert.aviso(stageManager, "Nenhum produto selecionado.");
            return;
        }

        int cont = 0;
        for (EntradaProdutoItem i : itens) {
            // Items are matched by number. Only the first item with an equal number is flagged.
            if (i.getNumItem().equals(item.getNumItem())) {
                i.setExcluido(Boolean.TRUE);
                break;
            }
            cont++;
        }

        // Reenumera os números dos itens
        cont = 0;
        // cont counts every item, excluded ones included, so each active item gets its 1-based
        // position in the full list. With three items and the second removed, the other two keep
        // numbers 1 and 3.
        for (EntradaProdutoItem i : itens) {
            cont++;
            if (!i.getExcluido()) {
                i.setNumItem(cont);
            }
        }

        inicializaItem();
    }

    private void finalizaEntrada() {

        // Saves only after the header checks pass. A failed save keeps the form open with the
        // error message shown.
        if (!validaPedidoForm()) {
            return;
        }

        try {
            // createEntradaProduto builds the header from the form at this moment.
            entradaProdutoService.salva(createEntradaProduto(), itens);
            MaximaAlert.informe(stageManager, "Entrada de produto cadastrada com sucesso.");

            // The window is found through the button's scene and closed only after a successful
            // save.
            Stage form = (Stage) btnFinaliza.getScene().getWindow();
            form.close();

        } catch (MaximaException ex) {
            Logger.getLogger(EntradaProdutoSimplificadaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível salvar a entrada de produtos.\nCausa: " + ex.getMessage());
        }
    }

    private void cancelaEntrada() {
        // Cancel does not close the window. It resets to a new entry and sets entradaProduto to
        // null, so a later save creates a new entry instead of updating the loaded one.
        inicializaEntrada(null);
    }

    /**
     * Checks every field rather than stopping at the first failure. Each invalid control gets the
     * "error" style class, and a valid one has it removed.
     */
    private boolean validaItemForm() {
        boolean valido = true;

        if (produto == null) {
            cbbProduto.getStyleClass().add("error");
            cbbProduto.getStyleClass().add("error");
            valido = false;
        } else {
            cbbProduto.getStyleClass().remove("error");
            cbbProduto.getStyleClass().remove("error");
        }

        // An unparsable, zero or negative quantity is rejected. For example, "0" fails the
        // compareTo check.
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
            tfQuantidade.getStyleClass().add("error");
            valido = false;
        } else {
            tfQuantidade.getStyleClass().remove("error");
        }

        return valido;
    }

    private boolean validaPedidoForm() {
        // The entry date is not required, because createEntradaProduto falls back to the emission
        // date.
        boolean valido = true;

        if (tfDataEmissao.getValue() == null) {
            tfDataEmissao.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataEmissao.getStyleClass().remove("error");
        }

        if (fornecedor == null) {
            tfFornecedorNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfFornecedorNome.getStyleClass().remove("error");
        }

        // This list holds only non-excluded items, so an entry whose items were all removed is
        // rejected.
        if (entradaProdutoItemList == null || entradaProdutoItemList.isEmpty()) {
            tabela.getStyleClass().add("error");
            valido = false;
        } else {
            tabela.getStyleClass().remove("error");
        }

        return valido;
    }

    private void setColumnProperties() {
        // PropertyValueFactory finds the getters for numItem, descricao and quantidade by name
        // through reflection.
        colItem.setCellValueFactory(new PropertyValueFactory<>("numItem"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        // The quantity column's cells are rendered through ColumnNumberFormatter.
        colQuantidade.setCellFactory(new ColumnNumberFormatter());
    }

    private void registraAcoes() {
        btnFinaliza.setOnAction(event -> {
            finalizaEntrada();
        });

        btnCancela.setOnAction(event -> {
            cancelaEntrada();
        });

        btnFornecedorPesquisa.setOnAction(event -> {
            pesquisaFornecedorForm();
        });

        btnProdutoAdd.setOnAction(event -> {
            addItem();
        });

        // Key events bubble up from the focused child to vBox, so F2 anywhere in the form opens
        // the supplier search.
        vBox.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.F2) {
                pesquisaFornecedorForm();
            }
        });

        // The Delete key on the table does the same as the context menu's remove item.
        tabela.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteItem();
            }
        });

        tabela.setContextMenu(getTableMenu());

        // Valida a quantidade informada no produto ao sair do campo.
        tfQuantidade.setOnKeyPressed((KeyEvent event) -> {
            // On Enter or Tab with an invalid quantity, focus goes back to the field and its text
            // is selected, so the user can retype it.
            if (event.getCode() == KeyCode.ENTER || event.getCode() == KeyCode.TAB) {
                System.out.println("EVENTO: " + event.getCode() + " - " + KeyCode.TAB);
                BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
                if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
                    tfQuantidade.requestFocus();
                    tfQuantidade.selectAll();
                    return;
                }
            }
        });

    }

    /**
     * Builds the table's context menu. Remove calls the same deleteItem as the Delete key.
     */
    private ContextMenu getTableMenu() {
        ContextMenu cm = new ContextMenu();
        MenuItem menuEdita = new MenuItem("Editar Item");
        menuEdita.setOnAction((ActionEvent event) -> {
            editaItem();
        });
        cm.getItems().add(menuEdita);

        MenuItem menuRemove = new MenuItem("Remover Item");
        menuRemove.setOnAction((ActionEvent event) -> {
            deleteItem();
        });
        cm.getItems().add(menuRemove);

        return cm;
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnFornecedorPesquisa.setGraphic(maximaIcone.getPesquisa());
        btnProdutoAdd.setGraphic(maximaIcone.getIconeNovo());
    }

    private void carregaCombos() {
        // Products come from pesquisa with an empty term, loaded once when the controller
        // initializes.
        cbbProduto.setItems(FXCollections.observableArrayList(produtoService.pesquisa("")));
        // The cell factory affects only the dropdown list cells, showing each product's name in an
        // 18 point font.
        cbbProduto.setCellFactory(new Callback<ListView<Produto>, ListCell<Produto>>() {
            @Override
            public ListCell<Produto> call(ListView<Produto> lista) {
                return new ListCell<Produto>() {
                    @Override
                    protected void updateItem(Produto item, boolean empty) {
                        super.updateItem(item, empty);
                        if (item != null) {
                            setText(item.getNome());
                            setFont(Font.font(18.0));
                        }
                    }
                };
            }
        });

    }

    /**
     * showAndWait blocks until the search window closes and then reads its selection. If nothing
     * was selected the current supplier is kept.
     */
    private void pesquisaFornecedorForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(
                    stageManager,
                    "/fxml/geral/fornecedor/FornecedorPesquisa.fxml",
                    "Pesquisa de fornecedor");
            FornecedorPesquisaController controller = (FornecedorPesquisaController) stage.getUserData();
            controller.setValorPesquisa("");
            stage.showAndWait();

            Fornecedor fornecedorPesquisa = controller.getFornecedorSelecionado();
            if (fornecedorPesquisa != null) {
                fornecedor = fornecedorPesquisa;
                loadDadosFornecedor();
            }

        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'FornecedorPesquisa'");
        }
    }

    private void loadDadosFornecedor() {
        if (fornecedor != null) {
            // The supplier name is shown in upper case. A null supplier clears the field instead.
            tfFornecedorNome.setText(fornecedor.getNome().toUpperCase());
        } else {
            tfFornecedorNome.setText("");
        }
    }

    private void carregaMascaras() {
    }

    private void closeWindowEvent(WindowEvent event) {
    }

    /**
     * numItem is size plus 1 counted over all items, excluded ones included, so numbering
     * continues after deleted items. totalCusto is cost times quantity rounded half-even to 2
     * places. For example, 1.005 times 3 is 3.015, which becomes 3.02.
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
        item.setTotalCusto(
                item.getPrecoCusto()
                        .multiply(item.getQuantidade())
                        .setScale(2, RoundingMode.HALF_EVEN));

        // Unit abbreviation, barcode and reference are copied from the product when the item is
        // created.
        item.setUnidade(produto.getUnidade().getSigla());
        item.setCodigoBarras(produto.getCodigo());
        item.setReferencia(produto.getReferencia());
        return item;
    }

    /**
     * Reuses the loaded entry object when editing, so its identity is kept. Only a new entry gets
     * a new object.
     */
    private EntradaProduto createEntradaProduto() {
        if (entradaProduto == null) {
            entradaProduto = new EntradaProduto();
        }

        entradaProduto.setDataEmissao(tfDataEmissao.getValue());
        // Example: with emission on the 5th and no entry date picked, the entry date is also saved
        // as the 5th.
        entradaProduto.setDataEntrada(tfDataEntrada.getValue() != null ? tfDataEntrada.getValue() : tfDataEmissao.getValue());
        entradaProduto.setDataOperacao(LocalDateTime.now());
        // Discount, expense, freight, totals and the note and history texts are set to zero or
        // empty on every save, replacing any values the loaded entry had.
        entradaProduto.setDesconto(BigDecimal.ZERO);
        entradaProduto.setDespesa(BigDecimal.ZERO);
        entradaProduto.setExcluida(Boolean.FALSE);
        entradaProduto.setFornecedor(fornecedor);
        entradaProduto.setFrete(BigDecimal.ZERO);
        entradaProduto.setHistorico("");
        entradaProduto.setHistoricoDespesa("");
        entradaProduto.setNumeroNota("");
        entradaProduto.setNfeChaveAcesso("");
        entradaProduto.setTotal(BigDecimal.ZERO);
        entradaProduto.setValorProdutos(BigDecimal.ZERO);

        return entradaProduto;
    }
}
