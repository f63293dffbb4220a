/*
 * Builds the form for creating or editing a combo product, a product whose price and cost come
 * from a list of component items. The screen's opener calls inicializa with a product or null,
 * which fills the fields and, for a stored product, loads its components. Buttons add items
 * through a nested item dialog, remove the selected item, generate a code or save. The produto and
 * subProdutos fields carry the edited state between these calls. Every change to subProdutos is
 * followed by loadTabela, which redraws the table and rewrites the cost and sale fields from the
 * item sums.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoComposicao;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.io.IOException;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.stage.Stage;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 */
@Controller
public class ProdutoComboFormController extends MaximaController implements Initializable {

    /**
     * The product being edited, or null for a new one; getProduto fills this same instance, so a
     * product passed to inicializa keeps its identity when saved.
     */
    private Produto produto;
    /**
     * Component items of the combo and the only copy that is saved; the table shows a copy of it,
     * so changes must be made here and then redrawn with loadTabela.
     */
    private List<ProdutoComposicao> subProdutos;
    @Lazy
    @Autowired
    private StageManager stageManager;

    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    @Autowired
    private UnidadeService unidadeService;

    @FXML
    private TableView<ProdutoComposicao> tabela;
    @FXML
    private TableColumn<ProdutoComposicao, String> colNome;
    @FXML
    private TableColumn<ProdutoComposicao, String> colUnidade;
    @FXML
    private TableColumn<ProdutoComposicao, BigDecimal> colValorUnitario;
    @FXML
    private TableColumn<ProdutoComposicao, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<ProdutoComposicao, BigDecimal> colValorTotal;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tabFiscal;
    @FXML
    private TextField tfId;
    @FXML
    private CheckBox cbAtivo;
    @FXML
    private ComboBox<CategoriaProduto> cbCategoria;
    @FXML
    private Button btnCategoriaProdutoAdd;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnCodigo;
    @FXML
    private Button btnAddProduto;
    @FXML
    private Button btnDelProduto;
    @FXML
    private ComboBox<Unidade> cbUnidade;
    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfCodigoBarras;
    @FXML
    private TextField tfCodigoInterno;
    @FXML
    private TextField tfCusto;
    @FXML
    private TextField tfVenda;
    @FXML
    private TextField tfPrecoVenda;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Cell factories, icons, combo contents, masks and handlers are all set up once, before
        // any inicializa call supplies data.
        setColumnProperties();
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
    }

    private void fechaForm() {
        // The window is reached through a field's scene, so this works only while the form is
        // shown.
        Stage stage = (Stage) tfNome.getScene().getWindow();
        stage.close();
    }

    private void salva() {

        // The fields are copied into the entity before any check, because both validaForm and the
        // Bean Validation pass read the entity rather than the controls.
        produto = getProduto();

        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Produto>> violations = validator.validate(produto);

        // The form checks run first and only mark fields with the error style; annotation messages
        // are shown only once those checks pass.
        if (!validaForm()) {
            return;
        }

        String mensagemError = "";
        // Each violation message gets a trailing newline and all are joined; an empty result means
        // the entity passed every constraint.
        mensagemError = violations.stream().map(obj -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);

        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return;
        }

        // A zero sale price is allowed, but only after the user confirms it.
        if (produto.getPrecoVenda().compareTo(BigDecimal.ZERO) == 0) {
            if (!MaximaAlert.SIM_NAO(stageManager, "Deseja cadastrar o produto com preço de venda zerado?")) {
                return;
            }
        }

        try {

            // The product and its component list go to the service together; the other three
            // arguments are passed as null.
            produtoService.salva(produto, subProdutos, null, null, null);
            MaximaAlert.informe(stageManager, "Produto salvo com sucesso.");
            fechaForm();

        } catch (MaximaException ex) {
            Logger.getLogger(ProdutoComboFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    private Produto getProduto() {

        if (produto == null) {
            produto = new Produto();
        }

        produto.setNome(MaximaUtils.getText(tfNome.getText()));
        produto.setAtivo(cbAtivo.isSelected());
        // Besides the form values, every save writes fixed values: negative stock allowed, all
        // stock quantities, commission and allowed discount zero, and the combo flag set.
        produto.setEstoqueNegativo(true);
        produto.setCategoriaProduto(cbCategoria.getSelectionModel().getSelectedItem());
        produto.setUnidade(cbUnidade.getSelectionModel().getSelectedItem());
        produto.setCodigo(MaximaUtils.getText(tfCodigoBarras.getText()));
        produto.setReferencia(MaximaUtils.getText(tfCodigoInterno.getText()));
        produto.setUltimoCusto(MaximaNumber.moneyToBigDecimal(tfCusto.getText()));
        produto.setPrecoVenda(MaximaNumber.moneyToBigDecimal(tfVenda.getText()));
        produto.setEstoqueInicial(BigDecimal.ZERO);
        produto.setEstoqueAtual(BigDecimal.ZERO);
        produto.setEstoqueMinimo(BigDecimal.ZERO);
        produto.setComissao(BigDecimal.ZERO);
        produto.setDescontoPermitido(BigDecimal.ZERO);
        produto.setNcm("00000000");
        produto.setCfop("0000");
        produto.setCombo(true);
        return produto;
    }

    private void addProdutoCombo() {
        // Passing null opens the item dialog for a new item; the table is redrawn afterwards so
        // the cost and sale fields include it.
        formComboItem(null);
        loadTabela();
    }

    private void formComboItem(ProdutoComposicao produtoComposicao) {

        try {

            Stage form = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ComboItemForm.fxml", "Combo Item");
            ProdutoComboItemFormController comboItemFormController = (ProdutoComboItemFormController) form.getUserData();
            comboItemFormController.inicializa(produtoComposicao);
            // showAndWait blocks until the dialog closes, so the item is read only after the user
            // has finished with it.
            form.showAndWait();

            ProdutoComposicao subProduto = comboItemFormController.getProdutoComposicao();

            // A null result means no item was produced, and the list is left unchanged; the list
            // is created lazily on the first item.
            if (subProduto != null) {

                if (subProdutos == null) {
                    subProdutos = new ArrayList<>();
                }

                subProdutos.add(subProduto);
            }

        } catch (IOException ex) {
            Logger.getLogger(ProdutoComboFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível abrir módulo para cadastro de item do combo de produto.");
        }
    }

    private void deleteProdutoCombo() {

        ProdutoComposicao subProduto = (ProdutoComposicao) tabela.getSelectionModel().getSelectedItem();

        if (subProduto == null) {
            MaximaAlert.aviso(stageManager, "Selecione um subproduto para excluir.");
            return;
        }

        // The selected row comes from the table's copy list, so it is removed here from the
        // backing list and the table rebuilt.
        subProdutos.remove(subProduto);
        loadTabela();
    }

    /**
     * Call after the form is loaded; null prepares a new combo and clears the component list.
     */
    public void inicializa(Produto produtoInicial) {

        produto = produtoInicial;

        if (produto != null) {

            // Components are loaded from the service only for a stored product; a product without
            // an id keeps whatever list is already held.
            if (produto.getId() != null) {
                tfId.setText(produto.getId().toString());
                subProdutos = produtoService.listaProdutosCombo(produto);
            }

            cbAtivo.setSelected(produto.isAtivo());
            tfNome.setText(produto.getNome());
            cbCategoria.getSelectionModel().select(produto.getCategoriaProduto());
            cbUnidade.getSelectionModel().select(produto.getUnidade());
            tfCodigoBarras.setText(produto.getCodigo());
            tfCodigoInterno.setText(produto.getReferencia());
            tfCusto.setText(MaximaNumber.bigDecimalToString(produto.getUltimoCusto(), 2));
            tfVenda.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
            // Both sale price fields get the stored price, so an unchanged edit passes the price
            // check in validaForm.
            tfPrecoVenda.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
            tfNome.requestFocus();

        } else {
            subProdutos = null;
        }

        // Runs in both cases, so for a stored combo the cost and sale fields end up as the sums of
        // its items.
        loadTabela();
    }

    private void setMascaras() {
        MaximaMask.monetaryField(tfVenda);
        MaximaMask.monetaryField(tfCusto);
        MaximaMask.monetaryField(tfPrecoVenda);
    }

    private void loadCombos() {
        cbCategoria.setItems(FXCollections.observableArrayList(categoriaProdutoService.list()));
        cbUnidade.setItems(FXCollections.observableArrayList(unidadeService.list()));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnCategoriaProdutoAdd.setGraphic(new MaximaIcone().getIconeNovo());
        btnCodigo.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    private void registraAcoes() {
        btnAddProduto.setOnAction(event -> {
            addProdutoCombo();
        });

        btnDelProduto.setOnAction(event -> {
            deleteProdutoCombo();
        });

        btnSalva.setOnAction(event -> {
            salva();
        });

        btnCodigo.setOnAction(event -> {
            // The same generated code is used as both barcode and internal code.
            String codigo = produtoService.geraCodigo();
            tfCodigoBarras.setText(codigo);
            tfCodigoInterno.setText(codigo);
        });
    }

    private void calculaPrecoVenda() {

    }

    /**
     * Each check adds the error style class to the failing control and removes it when the check
     * passes, so marks from an earlier attempt disappear once fixed.
     */
    private boolean validaForm() {

        boolean valido = true;

        if (produto.getNome() == null || produto.getNome().isEmpty()) {
            tfNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfNome.getStyleClass().remove("error");
        }

        if (produto.getCategoriaProduto() == null) {
            cbCategoria.getStyleClass().add("error");
            valido = false;
        } else {
            cbCategoria.getStyleClass().remove("error");
        }

        if (produto.getUnidade() == null) {
            cbUnidade.getStyleClass().add("error");
            valido = false;
        } else {
            cbUnidade.getStyleClass().remove("error");
        }

        if (produto.getCodigo() == null || produto.getCodigo().isEmpty()) {
            tfCodigoBarras.getStyleClass().add("error");
            valido = false;
        } else {
            tfCodigoBarras.getStyleClass().remove("error");
        }

        // A combo must have at least one component.
        if (subProdutos == null || subProdutos.isEmpty()) {
            tabela.getStyleClass().add("error");
            valido = false;
        } else {
            tabela.getStyleClass().remove("error");
        }

        // The second price field must parse and equal the entity's sale price; compareTo ignores
        // scale, so 12.00 and 12.0 match, while an empty or unparsable field fails.
        BigDecimal precoVenda = MaximaNumber.moneyToBigDecimal(tfPrecoVenda.getText());

        if (precoVenda != null) {

            if (produto.getPrecoVenda() == null || produto.getPrecoVenda().compareTo(precoVenda) != 0) {
                tfPrecoVenda.getStyleClass().add("error");
                valido = false;
            } else {
                tfPrecoVenda.getStyleClass().remove("error");
            }

        } else {
            tfPrecoVenda.getStyleClass().add("error");
            valido = false;
        }

        return valido;
    }

    private void setColumnProperties() {
        // PropertyValueFactory finds each value through the getter named after the property, for
        // example getValorTotal for valorTotal.
        colNome.setCellValueFactory(new PropertyValueFactory<>("subProduto"));
        colUnidade.setCellValueFactory(new PropertyValueFactory<>("unidade"));
        colValorUnitario.setCellValueFactory(new PropertyValueFactory<>("valorUnitario"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colValorTotal.setCellValueFactory(new PropertyValueFactory<>("valorTotal"));
        // Only the numeric columns get the number formatter; the text columns use the default
        // cells.
        colValorUnitario.setCellFactory(new ColumnNumberFormatter<>());
        colQuantidade.setCellFactory(new ColumnNumberFormatter<>());
        colValorTotal.setCellFactory(new ColumnNumberFormatter<>());
    }

    /**
     * Atualiza a tabela e recalcula custo e venda do combo a partir dos itens.
     */
    private void loadTabela() {

        // With no list nothing is redrawn and the price fields keep their values. Each item must
        // have non-null custo and valorTotal. Example: items with custo 3.00 and 4.50 and
        // valorTotal 5.00 and 7.00 give a cost of 7.50 and a sale price of 12.00, both written
        // with two decimals.
        if (subProdutos != null) {
            tabela.setItems(FXCollections.observableArrayList(subProdutos));
            BigDecimal precoCusto = BigDecimal.ZERO;
            BigDecimal precoVenda = BigDecimal.ZERO;

            for (ProdutoComposicao sub : subProdutos) {
                precoCusto = precoCusto.add(sub.getCusto());
                precoVenda = precoVenda.add(sub.getValorTotal());
            }
            tfVenda.setText(MaximaNumber.bigDecimalToString(precoVenda, 2));
            tfCusto.setText(MaximaNumber.bigDecimalToString(precoCusto, 2));
        }
    }
}
