/*
 * Drives a product search window: the search text, category combo and three checkboxes go to
 * ProdutoService.pesquisa, and the returned products fill a table whose description column wraps
 * long text. Choosing a row by button, double click or Enter stores it in produtoSelecionado and
 * closes the window, so the opener reads it through getProdutoSelecionado afterwards. initialize
 * wires the columns and handlers and runs a first load. inicializa then disables registration,
 * fills the category combo and clears the previous pick. setEnableCadastrarProduto re-enables
 * registration of a new product, whose form reloads the table when it closes.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;

import java.io.IOException;
import java.math.BigDecimal;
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
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TableCell;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.scene.text.Text;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ProdutoPesquisaController extends MaximaController implements Initializable {

    /*
     ******* Inicializadores de componentes
     ******* TableViews, Colunas da TableView injetados
     */
    @Lazy
    @Autowired
    private StageManager stageManager;

    @FXML
    private Button btnPesquisa, btnSelecionar, btnCadastrar;
    @FXML
    private TextField tfPesquisa;
    @FXML
    private TableView<Produto> tabela;
    @FXML
    private TableColumn<Produto, String> colCodigo;
    @FXML
    private TableColumn<Produto, String> colDescricao;
    @FXML
    private TableColumn<Produto, String> colCategoria;
    @FXML
    private TableColumn<Produto, String> colUnidade;
    @FXML
    private TableColumn<Produto, BigDecimal> colEstoque;
    @FXML
    private TableColumn<Produto, BigDecimal> colPrecoUnitario;

    @FXML
    private ComboBox<CategoriaProduto> cbbCategoriaProduto;
    @FXML
    private CheckBox ccbAtivo, ccbEstoquePositivo, ccbServico;

    /*
     ************ Injeção das fonte de dados (Services)
     */
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;

    /*
     ******* Iniciadores das Listas observáveis (ObservableList
     */
    private ObservableList<Produto> produtoList;

    /**
     * Null until a row is confirmed; both initialize and inicializa reset it, so a choice from an
     * earlier opening of the window is not returned again.
     */
    private Produto produtoSelecionado;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        produtoSelecionado = null;
        carregaIcones();
        produtoList = FXCollections.observableArrayList();
        setColumnProperties();
        loadTabela();
        registraAcoes();
        // Selecting the text and focusing the field lets the user type over the previous query at
        // once.
        tfPesquisa.selectAll();
        tfPesquisa.requestFocus();
    }

    @Override
    public void inicializa() {
        // The Cadastrar button starts disabled on each opening, and only a caller that invokes
        // setEnableCadastrarProduto afterwards lets the user create products from this window.
        btnCadastrar.setDisable(true);
        carregaCombo();
        produtoSelecionado = null;
    }

    public void setEnableCadastrarProduto() {
        btnCadastrar.setDisable(false);
    }

    public Produto getProdutoSelecionado() {
        return this.produtoSelecionado;
    }

    /**
     * Prefills the query from the opener and focuses the field; the table is reloaded only for
     * non-null, non-empty text, so null or "" keeps the current rows.
     */
    public void setValorPesquisa(String valor) {
        tfPesquisa.setText(valor);
        tfPesquisa.selectAll();
        tfPesquisa.requestFocus();
        if (valor != null && !valor.isEmpty()) {
            loadTabela();
        }
    }

    /**
     * Reading the selection here covers the button, double click and Enter paths; with nothing
     * selected an alert is shown, the window stays open and produtoSelecionado stays null.
     */
    private void seleciona() {
        produtoSelecionado = tabela.getSelectionModel().getSelectedItem();
        if (produtoSelecionado == null) {
            MaximaAlert.alerta("Selecione um produto para continuar.");
            return;
        }
        fechaForm();
    }

    /**
     * Every filter is read live from the controls, and the category is null when the empty first
     * combo entry or nothing is chosen. Trimming means " abc " searches for "abc". The same
     * ObservableList is cleared, refilled and set on the table again.
     */
    private void loadTabela() {
        String valorPesquisa = tfPesquisa.getText().trim();
        produtoList.clear();
        List<Produto> list = produtoService.pesquisa(
                cbbCategoriaProduto.getSelectionModel().getSelectedItem(),
                ccbAtivo.isSelected(),
                ccbEstoquePositivo.isSelected(),
                ccbServico.isSelected(),
                valorPesquisa);
        produtoList.addAll(list);
        tabela.setItems(produtoList);
    }

    private void carregaIcones() {
        btnPesquisa.setGraphic(new MaximaIcone().getPesquisa());
        btnSelecionar.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        colCategoria.setCellValueFactory(new PropertyValueFactory<>("categoriaProduto"));
        colDescricao.setCellValueFactory(new PropertyValueFactory<>("nome"));
        colUnidade.setCellValueFactory(new PropertyValueFactory<>("unidade"));
        colEstoque.setCellValueFactory(new PropertyValueFactory<>("estoqueAtual"));
        colPrecoUnitario.setCellValueFactory(new PropertyValueFactory<>("precoVenda"));

        colEstoque.setCellFactory(new ColumnNumberFormatter());
        colPrecoUnitario.setCellFactory(new ColumnNumberFormatter());

        // Description cells render through a Text node whose wrapping width is bound to the cell
        // width, so long product names wrap onto more lines instead of being cut off.
        colDescricao.setCellFactory((TableColumn<Produto, String> coluna) -> {
            TableCell<Produto, String> cell = new TableCell<Produto, String>() {
                private Text text = new Text();

                {
                    text.wrappingWidthProperty().bind(widthProperty());
                }

                @Override
                public void updateItem(String item, boolean empty) {
                    super.updateItem(item, empty);
                    // Empty or null rows drop the graphic; cells are reused while scrolling, and
                    // without this a previous name would stay visible in a blank row.
                    if (!empty && item != null) {
                        text.setText(item);
                        setGraphic(text);
                    } else {
                        setGraphic(null);
                    }
                }
            };
            return cell;
        });
    }

    private void novoProduto() {
        formProduto(null);
        loadTabela();
    }

    /**
     * showAndWait blocks until the product form closes, so the reload after it shows what was
     * saved; passing null asks the form for a new product.
     */
    private void formProduto(Produto produto) {
        try {
            Stage stage = new MaximaDialogFX()
                    .createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoForm.fxml", "Cadastro Produto");
            ProdutoFormController controller = (ProdutoFormController) stage.getUserData();
            controller.inicializa(produto);
            stage.showAndWait();
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    private void registraAcoes() {
        btnCadastrar.setOnAction(evt -> {
            novoProduto();
        });
        btnPesquisa.setOnAction((event) -> {
            loadTabela();
        });
        // Enter in the search field runs the query, and the Down arrow moves focus into the table
        // so a row can be picked by keyboard alone.
        tfPesquisa.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                loadTabela();
            }
            if (event.getCode() == KeyCode.DOWN) {
                tabela.requestFocus();
            }
        });
        btnSelecionar.setOnAction((event) -> {
            seleciona();
        });
        tabela.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                seleciona();
            }
        });
        // Enter selects only when a row is highlighted, unlike the double click path, which
        // reaches seleciona even without a selection and shows the alert.
        tabela.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.ENTER && tabela.getSelectionModel()
                    .getSelectedItem() != null) {
                seleciona();
            }
        });
    }

    private void fechaForm() {
        // The window is found through the search button's scene, so this closes whatever Stage the
        // view was loaded into.
        Stage stage = (Stage) btnPesquisa.getScene().getWindow();
        stage.close();
    }

    /**
     * The null element goes first, giving the combo an empty entry that loadTabela passes to
     * pesquisa as a null category.
     */
    private void carregaCombo() {
        List<CategoriaProduto> categorias = new ArrayList<>();
        categorias.add(null);
        categorias.addAll(categoriaProdutoService.list());
        cbbCategoriaProduto.setItems(FXCollections.observableArrayList(categorias));
    }
}
