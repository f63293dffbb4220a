/*
 * Drives a stock-count (balanço) form: the user picks products by code or through a search dialog,
 * types each counted quantity, and builds an in-memory list of count items shown in a table. The
 * plain list `itens` is the single source of truth; every add, edit or delete mutates it and then
 * `inicializaItem` clears the product fields and rebuilds the table from it. `inicializaBalanco`
 * must be called once the form is inside a window, because it reads the stage from the scene.
 * Finalizing builds the header, optionally appends zero-stock items for every other product, and
 * hands header and items to the service for saving.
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
import br.com.jalrira.estoque.modelo.EstoqueBalanco;
import br.com.jalrira.estoque.modelo.EstoqueBalancoProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.EstoqueBalancoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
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
 * FXML Controller class
 *
 */
@Controller
public class EstoqueBalancoFormController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private EstoqueBalancoService estoqueBalancoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    /**
     * Loaded once in initialize.
     */
    private Configuracao conf;
    /**
     * Product currently loaded in the entry fields, or null when they are cleared; add and
     * validation read it.
     */
    private Produto produto;
    /**
     * Row chosen through the context menu for editing; when non-null, addItem overwrites that row
     * instead of adding a new one.
     */
    private EstoqueBalancoProduto itemEditar;
    /**
     * Observable copy of itens that is given to the table; it is rebuilt on each refresh, not
     * edited directly.
     */
    private ObservableList<EstoqueBalancoProduto> produtoList;
    /**
     * Working list of count items; identity is the uuid, not the list position.
     */
    private List<EstoqueBalancoProduto> itens;
    private EstoqueBalanco estoqueBalanco;

    @FXML
    private VBox vBox;
    @FXML
    private Pane painelTotal;

    @FXML
    private DatePicker tfDataEmissao;
    @FXML
    private TextField tfHistorico;

    @FXML
    private TextField tfProdutoPesquisa;
    @FXML
    private TextField tfProdutoNome;
    @FXML
    private TextField tfPrecoUnitario;
    @FXML
    private TextField tfEstoqueAnterior;
    @FXML
    private TextField tfEstoqueAtual;

    @FXML
    private CheckBox ccbZerarEstoque;

    @FXML
    private TableView<EstoqueBalancoProduto> tabela;
    @FXML
    private TableColumn<EstoqueBalancoProduto, String> colProduto;
    @FXML
    private TableColumn<EstoqueBalancoProduto, String> colCodigo;
    @FXML
    private TableColumn<EstoqueBalancoProduto, String> colReferencia;
    @FXML
    private TableColumn<EstoqueBalancoProduto, String> colItem;
    @FXML
    private TableColumn<EstoqueBalancoProduto, BigDecimal> colEstoqueAnterior;
    @FXML
    private TableColumn<EstoqueBalancoProduto, BigDecimal> colEstoqueAtual;

    @FXML
    private Button btnProdutoPesquisa;
    @FXML
    private Button btnProdutoAdd;
    @FXML
    private Button btnCancela;
    @FXML
    private Button btnFinaliza;

    /**
     * Initializes the controller class.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        conf = configuracaoService.load();
        // Stores this controller on the stage so code holding only the stage can reach it, the
        // same way this class reaches the product search controller.
        stageManager.getStage().setUserData(this);
        carregaCombos();
        carregaIcones();
        registraAcoes();
        setColumnProperties();
        carregaMascaras();
    }

    /**
     * Resets the whole form to a new, empty count. It is also used by cancel; it needs vBox to
     * already belong to a scene, or the window lookup below throws.
     */
    public void inicializaBalanco() {
        tfDataEmissao.setValue(LocalDate.now());
        itens = new ArrayList<>();
        estoqueBalanco = null;
        // Passing null clears the product fields and selects no table row.
        inicializaItem(null);
        Stage stage = (Stage) vBox.getScene().getWindow();
        stage.setOnCloseRequest(event -> {
            closeWindowEvent(event);
        });
        tfDataEmissao.requestFocus();
    }

    /**
     * Common refresh after every list change: it drops the current product and edit target, clears
     * or fills the fields, and reselects the row at index when one is given.
     */
    private void inicializaItem(Integer index) {
        produto = null;
        itemEditar = null;
        loadDadosProduto();
        loadItens(index);
    }

    private void loadItens(Integer index) {
        // itens is a plain ArrayList, so the table would not notice changes; a fresh observable
        // copy is built each time so that edits to item objects and removals show up.
        produtoList = FXCollections.observableArrayList(itens);
        tabela.getItems().clear();
        tabela.setItems(produtoList);
        if (index != null) {
            tabela.getSelectionModel().select(index);
        }
    }

    /**
     * Adds the typed count for the loaded product. If the product is already listed, the user can
     * add the quantity to that row or drop the entry. In edit mode it replaces the edited row's
     * count instead.
     */
    private void addItem() {
        if (!validaItemForm()) {
            return;
        }
        if (itemEditar == null) {
            // Built before the duplicate check and used only if the product turns out to be new.
            EstoqueBalancoProduto item = novoBalancoItem(produto, MaximaNumber.quantidadeToBigDecimal(tfEstoqueAtual.getText()));
            boolean retornar = false;
            int index = 0;
            boolean adicionar = false;
            // Finds the first row with the same product id; index ends at that row's position, or
            // equals the list size if none matches.
            for (EstoqueBalancoProduto prod : itens) {
                if (prod.getProduto().getId().equals(produto.getId())) {
                    if (MaximaAlert.SIM_NAO(stageManager, "Produto já conta no balanço. Deseja adicionar?")) {
                        adicionar = true;
                    } else {
                        retornar = true;
                    }
                    break;
                }
                index++;
            }
            // Accumulates rather than replaces: a row at 5 units plus a typed 3 becomes 8 for both
            // quantity and current stock.
            if (adicionar) {
                System.out.println("--- item ja cadastrado: adicionar quantidade ---");
                BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfEstoqueAtual.getText());
                itens.get(index).setQuantidade(itens.get(index).getQuantidade().add(quantidade));
                itens.get(index).setEstoqueAtual(itens.get(index).getEstoqueAtual().add(quantidade));
                inicializaItem(index);
                return;
            }
            // The user refused to merge, so nothing is added and the entry fields are cleared.
            if (retornar) {
                inicializaItem(null);
                return;
            }
            itens.add(item);
            inicializaItem(null);
            return;
        }
        // Edit mode: the row is found by uuid, and quantity and current stock are both set to the
        // typed value, not added to it.
        int index = 0;
        for (EstoqueBalancoProduto ebp : itens) {
            if (ebp.getUuid().equals(itemEditar.getUuid())) {
                ebp.setQuantidade(MaximaNumber.quantidadeToBigDecimal(tfEstoqueAtual.getText()));
                ebp.setEstoqueAtual(MaximaNumber.quantidadeToBigDecimal(tfEstoqueAtual.getText()));
                break;
            }
            index++;
        }
        // Reselects the edited row so the user can see the change.
        inicializaItem(index);
    }

    /**
     * Loads the selected row's product into the entry fields and marks the row for editing; the
     * next add writes the change into it.
     */
    private void editaItem() {
        itemEditar = tabela.getSelectionModel().getSelectedItem();
        if (itemEditar == null) {
            return;
        }
        produto = itemEditar.getProduto();
        loadDadosProduto();
    }

    /**
     * Removes the selected row by matching uuid in itens, because the table only holds a copy.
     */
    private void deleteItem() {
        EstoqueBalancoProduto selecionado = tabela.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            return;
        }
        int count = 0;
        for (EstoqueBalancoProduto ebp : itens) {
            if (ebp.getUuid().equals(selecionado.getUuid())) {
                // Safe to remove while iterating only because the loop breaks right after.
                itens.remove(count);
                break;
            }
            count++;
        }
        inicializaItem(null);
    }

    /**
     * Validates, builds the header, and saves. On success it shows a notice and closes the window;
     * on failure the list is restored so the user can try again.
     */
    private void finalizaBalanco() {
        if (!validaPedidoForm()) {
            return;
        }
        estoqueBalanco = novoBalanco();
        // Remembers how many items the user entered, so that any zero items appended below can be
        // removed if saving fails.
        int totalItens = itens.size();
        if (estoqueBalanco.getZerarEstoqueOutrosProdutos()) {
            // Every product returned by the service search with an empty term that has no row yet
            // gets an item with current stock zero.
            List<Produto> produtos = produtoService.pesquisa("");
            for (Produto prod : produtos) {
                boolean existe = false;
                for (EstoqueBalancoProduto ebp : itens) {
                    if (prod.getId().equals(ebp.getProduto().getId())) {
                        existe = true;
                        break;
                    }
                }
                if (!existe) {
                    itens.add(novoBalancoItem(prod, BigDecimal.ZERO));
                }
            }
        }
        try {
            estoqueBalancoService.salva(estoqueBalanco, itens);
            MaximaAlert.informe(stageManager, "Balanço cadastrado com sucesso.");
            fechaForm();
        } catch (MaximaException ex) {
            Logger.getLogger(EstoqueBalancoFormController.class.getName()).log(Level.SEVERE, null, ex);
            // Drops only the appended zero items: with 3 user items and 40 added, indices 3 to 42
            // are cleared and the 3 remain, so a retry does not append them twice.
            itens.subList(totalItens, itens.size()).clear();
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private void cancelaEntrada() {
        if (MaximaAlert.SIM_NAO(stageManager, "Deseja cancelar o balanço em andamento?")) {
            inicializaBalanco();
        }
    }

    /**
     * Marks invalid fields with the "error" style class and clears the mark from valid ones. A
     * product must be loaded and the count must parse to zero or more; for example "-1" or
     * unparseable text (null) fails.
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
        BigDecimal estoqueAtual = MaximaNumber.quantidadeToBigDecimal(tfEstoqueAtual.getText());
        if (estoqueAtual == null || estoqueAtual.compareTo(BigDecimal.ZERO) < 0) {
            tfEstoqueAtual.getStyleClass().add("error");
            valido = false;
        } else {
            tfEstoqueAtual.getStyleClass().remove("error");
        }
        return valido;
    }

    /**
     * Header check: an operation date is required and at least one item must be listed; each
     * failure is styled on the field or the table.
     */
    private boolean validaPedidoForm() {
        boolean valido = true;
        if (tfDataEmissao.getValue() == null) {
            tfDataEmissao.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataEmissao.getStyleClass().remove("error");
        }
        if (itens == null || itens.isEmpty()) {
            tabela.getStyleClass().add("error");
            valido = false;
        } else {
            tabela.getStyleClass().remove("error");
        }
        return valido;
    }

    private void setColumnProperties() {
        colItem.setCellValueFactory(new PropertyValueFactory<>("numItem"));
        colReferencia.setCellValueFactory(new PropertyValueFactory<>("referencia"));
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        colEstoqueAnterior.setCellValueFactory(new PropertyValueFactory<>("estoqueAnterior"));
        colEstoqueAtual.setCellValueFactory(new PropertyValueFactory<>("estoqueAtual"));
        // Formats both stock columns as numbers instead of the default text of the BigDecimal.
        colEstoqueAtual.setCellFactory(new ColumnNumberFormatter<>());
        colEstoqueAnterior.setCellFactory(new ColumnNumberFormatter<>());
    }

    /**
     * Wires keyboard and button actions. Enter in the search field looks the product up, Enter in
     * the count field adds the item, and Delete in the table removes the selected row.
     */
    private void registraAcoes() {
        btnFinaliza.setOnAction(event -> {
            finalizaBalanco();
        });
        btnCancela.setOnAction(event -> {
            cancelaEntrada();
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
        tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteItem();
            }
        });
        // Editing is reachable only through this context menu; removing works through it or the
        // Delete key.
        tabela.setContextMenu(getTableMenu());

        tfEstoqueAtual.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                addItem();
            }
        });
    }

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

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        btnProdutoPesquisa.setGraphic(maximaIcone.getPesquisa());
        btnProdutoAdd.setGraphic(maximaIcone.getIconeNovo());
        btnFinaliza.setGraphic(maximaIcone.getIconeConfirma());
        btnCancela.setGraphic(maximaIcone.cancel_24());
    }

    private void carregaCombos() {
    }

    /**
     * Lookup order: barcode first, then internal code, which is accepted only when it matches
     * exactly one product. No match, or several matches, opens the search dialog.
     */
    private void pesquisaProduto() {
        String produtoCodigo = tfProdutoPesquisa.getText().trim();
        if (produtoCodigo.isEmpty()) {
            return;
        }
        produto = produtoService.getByCodigoBarras(produtoCodigo);
        if (produto == null) {
            List<Produto> produtos = produtoService.getByCodigoInterno(produtoCodigo);
            if (produtos != null) {
                if (produtos.size() == 1) {
                    produto = produtos.get(0);
                }
            }
        }
        if (produto != null) {
            loadDadosProduto();
        } else {
            // The dialog is prefilled with the typed text, so ambiguous codes can be chosen from
            // there.
            pesquisaProdutoForm();
        }
    }

    /**
     * Opens the product search window modally and takes its chosen product. If the chosen product
     * is null, loadDadosProduto clears the fields.
     */
    private void pesquisaProdutoForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de produto");
            // The dialog stage carries its controller as user data, the same way initialize does
            // here.
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfProdutoPesquisa.getText().trim());
            // Blocks until the dialog closes, so the selection is read only after the user has
            // finished.
            stage.showAndWait();
            produto = controller.getProdutoSelecionado();
            loadDadosProduto();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ProdutoPesquisa.fxml'");
        }
    }

    /**
     * Fills or clears the entry fields from produto: cost to 2 decimals and previous stock to 4.
     * Focus goes to the count field when a product is loaded, otherwise back to the search field.
     */
    private void loadDadosProduto() {
        if (produto != null) {
            tfProdutoPesquisa.setText(produto.getCodigo());
            tfProdutoNome.setText(produto.getNome().toUpperCase());
            tfPrecoUnitario.setText(MaximaNumber.bigDecimalToString(produto.getUltimoCusto(), 2));
            tfEstoqueAnterior.setText(MaximaNumber.bigDecimalToString(produto.getEstoqueAtual(), 4));
            tfEstoqueAtual.requestFocus();
            // Selects the old text so typing replaces it.
            tfEstoqueAtual.selectAll();
        } else {
            tfProdutoNome.setText("");
            tfProdutoPesquisa.setText("");
            tfPrecoUnitario.setText("");
            tfEstoqueAnterior.setText("");
            tfEstoqueAtual.setText("");
            tfProdutoPesquisa.requestFocus();
        }
    }

    private void carregaMascaras() {
        MaximaMask.monetaryField(tfPrecoUnitario);
    }

    private void closeWindowEvent(WindowEvent event) {

    }

    /**
     * Builds the count header from the form: the chosen date, the current timestamp, the logged-in
     * user, and whether unlisted products get zeroed.
     */
    private EstoqueBalanco novoBalanco() {
        EstoqueBalanco balanco = new EstoqueBalanco();
        balanco.setDataOperacao(tfDataEmissao.getValue());
        balanco.setExcluido(Boolean.FALSE);
        balanco.setHistorico(MaximaUtils.getText(tfHistorico.getText()));
        balanco.setHoraOperacao(LocalDateTime.now());
        balanco.setUsuario(stageManager.getUsuario());
        balanco.setZerarEstoqueOutrosProdutos(ccbZerarEstoque.isSelected());
        return balanco;
    }

    /**
     * Creates one count item. Previous stock is copied from the product's current stock, and
     * quantity starts equal to the counted stock. A random uuid gives the identity that edit and
     * delete match on.
     */
    private EstoqueBalancoProduto novoBalancoItem(Produto produto, BigDecimal estoqueAtual) {
        // Guards a call made before inicializaBalanco has created the list, because numbering
        // reads its size.
        if (itens == null) {
            itens = new ArrayList<>();
        }
        EstoqueBalancoProduto item = new EstoqueBalancoProduto();
        item.setCodigo(produto.getCodigo());
        item.setDataOperacao(LocalDateTime.now());
        item.setDescricao(produto.getNome().toUpperCase());
        item.setEstoqueAnterior(produto.getEstoqueAtual());
        item.setEstoqueAtual(estoqueAtual);
        item.setExcluido(Boolean.FALSE);
        // Sequence number is 1-based from the list size at creation; with 4 items the new one gets
        // 5.
        item.setNumItem(itens.size() + 1);
        item.setProduto(produto);
        item.setQuantidade(item.getEstoqueAtual());
        item.setReferencia(produto.getReferencia());
        item.setUuid(UUID.randomUUID().toString());
        return item;
    }

    private void fechaForm() {
        Stage form = (Stage) vBox.getScene().getWindow();
        form.close();
    }

}
