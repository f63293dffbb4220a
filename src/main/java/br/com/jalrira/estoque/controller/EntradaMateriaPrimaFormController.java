/*
 * Records an incoming raw-material entry in a JavaFX form and saves its header together with its
 * item list through EntradaMateriaPrimaService. A supplier and each raw material are found by
 * code, or through a search dialog when the code is not matched. Each item is then built from the
 * quantity and unit price fields and appended to the shared itens list. Every add or delete
 * rebuilds the table and totals from that list through inicializaItem. inicializaEntrada must be
 * called after the FXML has been loaded and attached to a window, because it reads the window from
 * vBox's scene to install the close handler.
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
import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrimaItem;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.estoque.service.EntradaMateriaPrimaService;
import br.com.jalrira.estoque.service.MateriaPrimaService;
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

import javafx.beans.value.ObservableValue;
import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.event.ActionEvent;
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
import javafx.scene.input.KeyEvent;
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
public class EntradaMateriaPrimaFormController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    private StageManager stageManager;
    //DAO
    @Autowired
    private FornecedorService fornecedorService;
    @Autowired
    private MateriaPrimaService materiaPrimaService;
    @Autowired
    private EntradaMateriaPrimaService entradaMateriaPrimaService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    //Models de Apoio
    private Configuracao conf;
    /**
     * Supplier currently chosen for the entry; null means none, which validaPedidoForm rejects and
     * loadDadosFornecedor shows as empty fields.
     */
    private Fornecedor fornecedor;
    /**
     * Raw material of the item being typed; inicializaItem resets it to null after every add or
     * delete, so each item needs a fresh lookup.
     */
    private MateriaPrima materiaPrima;
    /**
     * Rebuilt from scratch by every loadItens call with only the items not flagged excluido;
     * validaPedidoForm uses it to require at least one visible item.
     */
    private ObservableList<EntradaMateriaPrimaItem> entradaMateriaPrimaItemList;
    /**
     * Entry being edited, or null for a new one; createEntradaMateriaPrima fills this object,
     * creating it first when null.
     */
    private EntradaMateriaPrima entradaMateriaPrima;
    /**
     * Full item list, including items flagged excluido by deleteItem; the whole list, flagged
     * items too, is passed to the service on save.
     */
    private List<EntradaMateriaPrimaItem> itens;

    @FXML
    private VBox vBox;
    @FXML
    private Pane painelTotal;
    //Dados da Nota
    @FXML
    private DatePicker tfDataEmissao;
    @FXML
    private DatePicker tfDataEntrada;
    @FXML
    private TextField tfNumeroNota;
    @FXML
    private TextField tfChaveAcessoNfe;
    //Dados do fornecedor
    @FXML
    private TextField tfFornecedorPesquisa;
    @FXML
    private TextField tfFornecedorNome;
    @FXML
    private TextField tfFornecedorTelefone;
    @FXML
    private TextField tfFornecedorEndereco;
    //Item da entrada
    @FXML
    private TextField tfMateriaPrimaPesquisa;
    @FXML
    private TextField tfMateriaPrimaNome;
    @FXML
    private TextField tfObservacao;
    @FXML
    private TextField tfQuantidade;
    @FXML
    private TextField tfPrecoUnitario;
    @FXML
    private TextField tfTotalItem;

    @FXML
    private TextField tfValorMateriaPrimas;
    @FXML
    private TextField tfValorDesconto;
    @FXML
    private TextField tfValorFrete;
    @FXML
    private TextField tfValorTotal;

    @FXML
    private TableView<EntradaMateriaPrimaItem> tabela;
    @FXML
    private TableColumn<EntradaMateriaPrimaItem, String> colMateriaPrima;
    @FXML
    private TableColumn<EntradaMateriaPrimaItem, String> colCodigo;
    @FXML
    private TableColumn<EntradaMateriaPrimaItem, String> colReferencia;
    @FXML
    private TableColumn<EntradaMateriaPrimaItem, String> colItem;
    @FXML
    private TableColumn<EntradaMateriaPrimaItem, BigDecimal> colUnitario;
    @FXML
    private TableColumn<EntradaMateriaPrimaItem, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<EntradaMateriaPrimaItem, BigDecimal> colTotalItem;

    @FXML
    private Button btnFornecedorPesquisa;
    @FXML
    private Button btnMateriaPrimaPesquisa;
    @FXML
    private Button btnMateriaPrimaAdd;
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
        // Stores this controller as user data of the managed stage, the same mechanism this class
        // uses to reach dialog controllers through stage.getUserData().
        stageManager.getStage().setUserData(this);
        carregaCombos();
        carregaIcones();
        registraAcoes();
        setColumnProperties();
        carregaMascaras();
    }

    /**
     * With null, starts a new entry by dropping supplier, entry and items; otherwise loads the
     * given entry's header fields and asks the service for its items. Both paths then refresh the
     * item area, totals and supplier fields.
     */
    public void inicializaEntrada(EntradaMateriaPrima entrada) {

        if (entrada == null) {
            fornecedor = null;
            entradaMateriaPrima = null;
            itens = new ArrayList<>();
        } else {
            entradaMateriaPrima = entrada;
            fornecedor = entradaMateriaPrima.getFornecedor();
            itens = entradaMateriaPrimaService.itens(entradaMateriaPrima);
            tfDataEmissao.setValue(entradaMateriaPrima.getDataEmissao());
            tfDataEntrada.setValue(entradaMateriaPrima.getDataEntrada());
            tfNumeroNota.setText(entradaMateriaPrima.getNumeroNota());
            tfChaveAcessoNfe.setText(entradaMateriaPrima.getNfeChaveAcesso());
        }
        inicializaItem();
        loadDadosFornecedor();

        // Requires vBox to already belong to a scene inside a window, otherwise getScene() or
        // getWindow() yields null and this line throws.
        Stage stage = (Stage) vBox.getScene().getWindow();
        stage.setOnCloseRequest(event -> {
            closeWindowEvent(event);
        });

        tfDataEmissao.requestFocus();
    }

    /**
     * loadValoresTotais runs before loadItens on purpose: loadItens then overwrites the products
     * and total fields with the sum of visible items, while freight and discount keep what
     * loadValoresTotais wrote.
     */
    private void inicializaItem() {
        materiaPrima = null;
        loadDadosMateriaPrima();
        loadValoresTotais();
        loadItens();
    }

    private void loadItens() {
        entradaMateriaPrimaItemList = FXCollections.observableArrayList();
        entradaMateriaPrimaItemList.clear();
        BigDecimal total = BigDecimal.ZERO;

        // Sums totalCusto of non-excluded items only; e.g. items of 12.50 and 7.50 with the second
        // deleted give a products total of 12.50.
        for (EntradaMateriaPrimaItem item : itens) {
            if (!item.getExcluido()) {
                total = total.add(item.getTotalCusto());
                entradaMateriaPrimaItemList.add(item);
            }
        }
        tabela.setItems(entradaMateriaPrimaItemList);

        tfValorMateriaPrimas.setText(MaximaNumber.bigDecimalToString(total, 2));
        tfValorTotal.setText(MaximaNumber.bigDecimalToString(total, 2));
    }

    /**
     * Nothing is added unless all item fields pass validaItemForm; the texts are parsed again here
     * rather than reusing calculaTotalItem's preview.
     */
    private void addItem() {
        if (!validaItemForm()) {
            return;
        }

        itens.add(
                createEntradaMateriaPrimaItem(
                        materiaPrima,
                        MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText()),
                        MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText())));

        inicializaItem();
    }

    private void editaItem() {
        // TODO: edição da EntradaMateriaPrimaItem
    }

    /**
     * Deletion is a soft delete: the item stays in itens with excluido set, so the service still
     * receives it on save.
     */
    private void deleteItem() {
        //Pega a linha selecionada para exclusão
        EntradaMateriaPrimaItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            MaximaAlert.aviso(stageManager, "Nenhum materiaPrima selecionado.");
            return;
        }

        int cont = 0;
        // Matches by numItem and stops at the first hit, so numbers must be unique in itens for
        // the right row to be flagged.
        for (EntradaMateriaPrimaItem i : itens) {
            if (i.getNumItem().equals(item.getNumItem())) {
                i.setExcluido(Boolean.TRUE);
                break;
            }
            cont++;
        }

        //Renumera os ítens da entradaMateriaPrima
        cont = 0;
        for (EntradaMateriaPrimaItem i : itens) {
            cont++;
            if (!i.getExcluido()) {
                i.setNumItem(cont);
            }
        }

        inicializaItem();
    }

    /**
     * On success the form window closes; on a MaximaException the error is logged and shown, and
     * the form stays open with its data so the user can retry.
     */
    private void finalizaEntrada() {
        if (!validaPedidoForm()) {
            return;
        }

        try {
            entradaMateriaPrimaService.salva(createEntradaMateriaPrima(), itens);
            MaximaAlert.informe(stageManager, "Entrada de materiaPrima cadastrada com sucesso.");
            Stage form = (Stage) btnFinaliza.getScene().getWindow();
            form.close();
        } catch (MaximaException ex) {
            Logger.getLogger(EntradaMateriaPrimaFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível salvar a entrada de materiaPrimas.\nCausa: " + ex.getMessage());
        }
    }

    /**
     * Resets the form to a new, empty entry without closing the window; this also installs the
     * close handler again and moves focus to the emission date.
     */
    private void cancelaEntrada() {
        inicializaEntrada(null);
    }

    /**
     * For an existing entry shows its stored products, discount and total, while freight is always
     * shown as zero.
     */
    private void loadValoresTotais() {
        if (entradaMateriaPrima == null) {
            tfValorMateriaPrimas.setText("");
            tfValorFrete.setText("");
            tfValorDesconto.setText("");
            tfValorTotal.setText("");
        } else {
            tfValorMateriaPrimas.setText(MaximaNumber.bigDecimalToString(entradaMateriaPrima.getValorProdutos(), 2));
            tfValorFrete.setText(MaximaNumber.bigDecimalToString(BigDecimal.ZERO, 2));
            tfValorDesconto.setText(MaximaNumber.bigDecimalToString(entradaMateriaPrima.getDesconto(), 2));
            tfValorTotal.setText(MaximaNumber.bigDecimalToString(entradaMateriaPrima.getTotal(), 2));
        }
    }

    /**
     * Checks every field instead of stopping at the first failure, so each invalid field gets the
     * "error" style at once. Quantity must be above zero and unit price zero or more.
     */
    private boolean validaItemForm() {
        boolean valido = true;

        //MateriaPrima 
        if (materiaPrima == null) {
            tfMateriaPrimaPesquisa.getStyleClass().add("error");
            tfMateriaPrimaNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfMateriaPrimaPesquisa.getStyleClass().remove("error");
            tfMateriaPrimaNome.getStyleClass().remove("error");
        }

        //Quantidade 
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (quantidade != null && quantidade.compareTo(BigDecimal.ZERO) > 0) {
            tfQuantidade.getStyleClass().remove("error");
        } else {
            tfQuantidade.getStyleClass().add("error");
            valido = false;
        }

        //Valor unitário 
        BigDecimal precoUnitario = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());
        if (precoUnitario != null && precoUnitario.compareTo(BigDecimal.ZERO) >= 0) {
            tfPrecoUnitario.getStyleClass().remove("error");
        } else {
            tfPrecoUnitario.getStyleClass().add("error");
            valido = false;
        }

        return valido;
    }

    /**
     * Requires an emission date, a supplier and at least one visible item; entry date, note number
     * and access key are not checked here.
     */
    private boolean validaPedidoForm() {
        boolean valido = true;

        //Data de emissao
        if (tfDataEmissao.getValue() == null) {
            tfDataEmissao.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataEmissao.getStyleClass().remove("error");
        }
        //Fornecedor 
        if (fornecedor == null) {
            tfFornecedorPesquisa.getStyleClass().add("error");
            tfFornecedorNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfFornecedorPesquisa.getStyleClass().remove("error");
            tfFornecedorNome.getStyleClass().remove("error");
        }
        //Itens do pedido 
        if (entradaMateriaPrimaItemList == null || entradaMateriaPrimaItemList.isEmpty()) {
            tabela.getStyleClass().add("error");
            valido = false;
        } else {
            tabela.getStyleClass().remove("error");
        }

        return valido;
    }

    /**
     * Preview of the item total, rounded to 2 places with HALF_EVEN. E.g. 3 × 2.345 = 7.035 rounds
     * to 7.04, and 0.025 rounds to 0.02. When either field does not parse, the total field is
     * cleared.
     */
    private void calculaTotalItem() {
        BigDecimal precoUnitario = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());

        if ((precoUnitario != null) && (quantidade != null)) {
            BigDecimal totalItem = precoUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
            tfTotalItem.setText(MaximaNumber.bigDecimalToString(totalItem, 2));
        } else {
            tfTotalItem.setText(null);
        }
    }

    /**
     * PropertyValueFactory reads each column through the JavaBeans getter of the named property on
     * EntradaMateriaPrimaItem, so renaming a property there leaves the column empty rather than
     * failing to compile.
     */
    private void setColumnProperties() {
        colItem.setCellValueFactory(new PropertyValueFactory<>("numItem"));
        colReferencia.setCellValueFactory(new PropertyValueFactory<>("referencia"));
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigoBarras"));
        colMateriaPrima.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colUnitario.setCellValueFactory(new PropertyValueFactory<>("precoCusto"));
        colTotalItem.setCellValueFactory(new PropertyValueFactory<>("totalCusto"));

        colQuantidade.setCellFactory(new ColumnNumberFormatter());
        colUnitario.setCellFactory(new ColumnNumberFormatter());
        colTotalItem.setCellFactory(new ColumnNumberFormatter());
    }

    /**
     * Keyboard flow is supplier code Enter → lookup, then material code Enter → lookup, quantity →
     * unit price → observation, with Enter on the observation adding the item. F2 on the form
     * opens the supplier dialog, and Delete on the table removes the selected item.
     */
    private void registraAcoes() {
        btnFinaliza.setOnAction((t) -> {
            finalizaEntrada();
        });

        btnCancela.setOnAction((t) -> {
            cancelaEntrada();
        });

        tfFornecedorPesquisa.setOnKeyPressed((KeyEvent t) -> {
            if (t.getCode() == KeyCode.ENTER) {
                pesquisaFornecedor();
            }
        });

        btnFornecedorPesquisa.setOnAction((t) -> {
            pesquisaFornecedorForm();
        });

        tfMateriaPrimaPesquisa.setOnKeyPressed((t) -> {
            if (t.getCode() == KeyCode.ENTER) {
                pesquisaMateriaPrima();
            }
        });

        btnMateriaPrimaPesquisa.setOnAction((t) -> {
            pesquisaMateriaPrimaForm();
        });

        btnMateriaPrimaAdd.setOnAction((t) -> {
            addItem();
        });

        vBox.setOnKeyPressed((t) -> {
            if (t.getCode() == KeyCode.F2) {
                pesquisaFornecedorForm();
            }
        });

        tabela.setOnKeyPressed((t) -> {
            if (t.getCode() == KeyCode.DELETE) {
                deleteItem();
            }
        });

        tabela.setContextMenu(getTableMenu());

        // Enter or Tab only advances to the unit price when the quantity parses to a value above
        // zero; otherwise focus stays and the text is selected for retyping.
        tfQuantidade.setOnKeyPressed((t) -> {

            if (t.getCode() == KeyCode.ENTER || t.getCode() == KeyCode.TAB) {
                System.out.println("EVENTO: " + t.getCode() + " - " + KeyCode.TAB);
                BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());

                if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
                    tfQuantidade.requestFocus();
                    tfQuantidade.selectAll();
                    return;
                }

                tfPrecoUnitario.requestFocus();
                tfPrecoUnitario.selectAll();
                calculaTotalItem();
            }
        });

        tfPrecoUnitario.setOnKeyPressed((t) -> {
            if (t.getCode() == KeyCode.ENTER) {
                BigDecimal precoUnitario = MaximaNumber.moneyToBigDecimal(tfPrecoUnitario.getText());

                // On Enter the price must be above zero to move on, which is stricter than
                // validaItemForm, where a zero price is accepted.
                if (precoUnitario == null || precoUnitario.compareTo(BigDecimal.ZERO) <= 0) {
                    tfPrecoUnitario.requestFocus();
                    tfPrecoUnitario.selectAll();
                    return;
                }

                tfObservacao.requestFocus();
                tfObservacao.selectAll();
                calculaTotalItem();
            }
        });

        tfObservacao.setOnKeyPressed((t) -> {
            if (t.getCode() == KeyCode.ENTER) {
                addItem();
            }
        });

        // The quantity total reacts to every text change, including programmatic setText. The
        // price total is only recomputed on key release, so a price set by code alone does not
        // refresh it.
        tfQuantidade.textProperty().addListener(
                (ObservableValue<? extends String> observable, String oldValue, String newValue) -> {
                    calculaTotalItem();
                });

        tfPrecoUnitario.setOnKeyReleased((KeyEvent event) -> {
            calculaTotalItem();
        });
    }

    /**
     * Both menu entries act on the table's selected row; "Remover Item" runs the same deleteItem
     * as the Delete key.
     */
    private ContextMenu getTableMenu() {
        ContextMenu cm = new ContextMenu();
        MenuItem menuEdita = new MenuItem("Editar Item");
        menuEdita.setOnAction((ActionEvent t) -> {
            editaItem();
        });
        cm.getItems().add(menuEdita);

        MenuItem menuRemove = new MenuItem("Remover Item");
        menuRemove.setOnAction((ActionEvent t) -> {
            deleteItem();
        });
        cm.getItems().add(menuRemove);
        return cm;
    }

    private void carregaIcones() {
        MaximaIcone icone = new MaximaIcone();
        btnFornecedorPesquisa.setGraphic(icone.getPesquisa());
        btnMateriaPrimaPesquisa.setGraphic(icone.getPesquisa());
        btnMateriaPrimaAdd.setGraphic(icone.getIconeNovo());
        btnFinaliza.setGraphic(icone.getIconeConfirma());
        btnCancela.setGraphic(icone.cancel_24());
    }

    private void carregaCombos() {
    }

    /**
     * A blank code is ignored. An exact code match fills the item fields, and a miss opens the
     * search dialog pre-filled with the typed text.
     */
    private void pesquisaMateriaPrima() {
        String materiaPrimaCodigo = tfMateriaPrimaPesquisa.getText().trim();

        if (materiaPrimaCodigo.isEmpty()) {
            return;
        }

        materiaPrima = materiaPrimaService.getByCodigo(materiaPrimaCodigo);
        if (materiaPrima != null) {
            loadDadosMateriaPrima();
        } else {
            pesquisaMateriaPrimaForm();
        }
    }

    /**
     * showAndWait blocks until the dialog closes. The selection is then taken even when it is
     * null, in which case loadDadosMateriaPrima clears all item fields.
     */
    private void pesquisaMateriaPrimaForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/materiaPrima/MateriaPrimaPesquisa.fxml", "Pesquisa de materiaPrima");
            MateriaPrimaPesquisaController controller = (MateriaPrimaPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfMateriaPrimaPesquisa.getText().trim());
            stage.showAndWait();

            materiaPrima = controller.getMateriaPrimaSelecionado();
            loadDadosMateriaPrima();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'MateriaPrimaPesquisa.fxml'");
        }
    }

    /**
     * A found material fills code, upper-cased name and its last cost as the default unit price,
     * then moves focus to quantity. With none, every item field is cleared and focus returns to
     * the code field.
     */
    private void loadDadosMateriaPrima() {
        if (materiaPrima != null) {
            tfMateriaPrimaPesquisa.setText(materiaPrima.getCodigo());
            tfMateriaPrimaNome.setText(materiaPrima.getNome().toUpperCase());
            tfPrecoUnitario.setText(MaximaNumber.bigDecimalToString(materiaPrima.getUltimoCusto(), 2));

            tfQuantidade.requestFocus();
            tfQuantidade.selectAll();
        } else {
            tfMateriaPrimaNome.setText("");
            tfMateriaPrimaPesquisa.setText("");
            tfObservacao.setText("");
            tfQuantidade.setText("");
            tfPrecoUnitario.setText("");
            tfTotalItem.setText("");

            tfMateriaPrimaPesquisa.requestFocus();
        }
    }

    /**
     * A numeric text is looked up as a supplier id, e.g. "123" calls getById(123). A non-numeric
     * text such as "abc" makes Long.valueOf throw, which opens the search dialog instead.
     */
    private void pesquisaFornecedor() {
        String fornecedorCodigo = tfFornecedorPesquisa.getText().trim();

        if (fornecedorCodigo.isEmpty()) {
            return;
        }

        try {
            Long fornecedorCodigoNumero = Long.valueOf(fornecedorCodigo);
            Fornecedor fornecedorPesquisa = fornecedorService.getById(fornecedorCodigoNumero);

            if (fornecedorPesquisa != null) {
                fornecedor = fornecedorPesquisa;
            } else {
                // An unknown id clears the current supplier, and loadDadosFornecedor then empties
                // the supplier fields.
                fornecedor = null;
                MaximaAlert.aviso(stageManager, "Código de fornecedor não encontrado.");
                tfFornecedorPesquisa.requestFocus();
                tfFornecedorPesquisa.selectAll();
            }
            loadDadosFornecedor();

        } catch (NumberFormatException e) {
            // Se não conseguir converter é o caso de não ser um número e assim deverá pesquisar pelo nome
            pesquisaFornecedorForm();
        }
    }

    /**
     * Unlike the material dialog, closing this dialog without a selection keeps the supplier
     * already chosen.
     */
    private void pesquisaFornecedorForm() {

        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/fornecedor/FornecedorPesquisa.fxml", "Pesquisa de fornecedor");
            FornecedorPesquisaController controller = (FornecedorPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfFornecedorPesquisa.getText().trim());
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

    /**
     * After a supplier is shown, focus jumps to the material code so item entry can start.
     */
    private void loadDadosFornecedor() {
        if (fornecedor != null) {
            tfFornecedorPesquisa.setText(fornecedor.getId().toString());
            tfFornecedorNome.setText(fornecedor.getNome().toUpperCase());
            tfFornecedorTelefone.setText(fornecedor.getTelefone());
            tfFornecedorEndereco.setText(fornecedor.getEnderecoCompleto());

            tfMateriaPrimaPesquisa.requestFocus();
            tfMateriaPrimaPesquisa.selectAll();
        } else {
            tfFornecedorNome.setText("");
            tfFornecedorPesquisa.setText("");
            tfFornecedorTelefone.setText("");
            tfFornecedorEndereco.setText("");
            tfFornecedorPesquisa.requestFocus();
        }
    }

    /**
     * Only the unit price gets a monetary mask; quantity text is parsed by quantidadeToBigDecimal
     * without one.
     */
    private void carregaMascaras() {
        MaximaMask.monetaryField(tfPrecoUnitario);
    }
    
    private void closeWindowEvent(WindowEvent event) {
    }

    /**
     * Expects a non-null materiaPrima, which validaItemForm ensures before addItem calls this.
     * numItem is itens.size() + 1, counting excluded items, which matches the positional numbering
     * deleteItem applies. totalCusto uses the same HALF_EVEN 2-place rounding as calculaTotalItem,
     * so the table agrees with the preview.
     */
    private EntradaMateriaPrimaItem createEntradaMateriaPrimaItem(MateriaPrima materiaPrima, BigDecimal precoCusto, BigDecimal quantidade) {
        EntradaMateriaPrimaItem item = new EntradaMateriaPrimaItem();
        item.setAtivo(Boolean.TRUE);
        item.setDataOperacao(LocalDate.now());
        item.setDescricao(materiaPrima.getNome().toUpperCase());
        item.setNumItem(itens.size() + 1);

        item.setMateriaPrima(materiaPrima);
        item.setPrecoCusto(precoCusto);
        item.setQuantidade(quantidade);
        item.setTotalCusto(item.getPrecoCusto().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        item.setUnidade(materiaPrima.getUnidade().getSigla());

        item.setCodigoBarras(materiaPrima.getCodigo());

        return item;
    }

    /**
     * Copies the form into the loaded entry or a new one, keeping an existing discount or
     * defaulting it to zero. Freight, expense, total and product value are always set to zero
     * here, whatever the items sum to. Because the object is kept in entradaMateriaPrima, a retry
     * after a failed save reuses it.
     */
    private EntradaMateriaPrima createEntradaMateriaPrima() {
        if (entradaMateriaPrima == null) {
            entradaMateriaPrima = new EntradaMateriaPrima();
        }

        entradaMateriaPrima.setDataEmissao(tfDataEmissao.getValue());
        entradaMateriaPrima.setDataEntrada(tfDataEntrada.getValue());
        entradaMateriaPrima.setDataOperacao(LocalDateTime.now());
        entradaMateriaPrima.setDesconto(entradaMateriaPrima.getDesconto() != null ? entradaMateriaPrima.getDesconto() : BigDecimal.ZERO);
        entradaMateriaPrima.setDespesa(BigDecimal.ZERO);
        entradaMateriaPrima.setExcluida(Boolean.FALSE);
        entradaMateriaPrima.setFornecedor(fornecedor);

        entradaMateriaPrima.setFrete(BigDecimal.ZERO);
        entradaMateriaPrima.setHistorico("");
        entradaMateriaPrima.setHistoricoDespesa("");

        entradaMateriaPrima.setNumeroNota(MaximaUtils.getText(tfNumeroNota.getText()));
        entradaMateriaPrima.setNfeChaveAcesso(MaximaUtils.removeCaracteres(tfChaveAcessoNfe.getText()));
        entradaMateriaPrima.setTotal(BigDecimal.ZERO);
        entradaMateriaPrima.setValorProdutos(BigDecimal.ZERO);

        return entradaMateriaPrima;

    }

}
