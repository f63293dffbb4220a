/*
 * Runs a JavaFX form that records a batch of products against a salesperson and saves it through
 * VendedorProdutoLancamentoService together with its item lines. The user picks a salesperson and
 * a product, either by typing a code and pressing Enter or through a search dialog. The user
 * enters quantity and prices, and adds each product as an item to the in-memory list itens, which
 * the table mirrors through an observable list rebuilt on every change. One of the two inicializa
 * methods must run before items are added or removed, because they create the observable list that
 * loadTabela fills. Saving copies the header fields into the launch entity, validates it, persists
 * it with the items and closes the window.
 */
package br.com.jalrira.vendasexternas.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.controller.ProdutoPesquisaController;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.geral.controller.VendedorPesquisaController;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.geral.service.VendedorService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoLancamento;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoLancamentoItem;
import br.com.jalrira.vendasexternas.service.VendedorProdutoLancamentoService;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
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
import javafx.scene.control.Button;
import javafx.scene.control.DatePicker;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class VendedorProdutoLancamentoFormController extends MaximaController implements Initializable {

    @FXML
    private TextField tfVendedorCodigo;
    @FXML
    private TextField tfVendedorDescricao;
    @FXML
    private TextField tfObservacao;
    @FXML
    private TextField tfProdutoCodigo;
    @FXML
    private TextField tfProdutoDescricao;
    @FXML
    private TextField tfProdutoQuantidade;
    @FXML
    private TextField tfProdutoValorUnitario;
    @FXML
    private TextField tfProdutoValorTotal;
    @FXML
    private TextField tfProdutoValorVenda;

    @FXML
    private DatePicker tfDataLancamento;
    @FXML
    private TableView<VendedorProdutoLancamentoItem> tabela;
    @FXML
    private TableColumn<VendedorProdutoLancamentoItem, String> colCodigo;
    @FXML
    private TableColumn<VendedorProdutoLancamentoItem, String> colProduto;
    @FXML
    private TableColumn<VendedorProdutoLancamentoItem, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<VendedorProdutoLancamentoItem, BigDecimal> colPrecoUnitario;
    @FXML
    private TableColumn<VendedorProdutoLancamentoItem, BigDecimal> colPrecoTotal;
    @FXML
    private TableColumn<VendedorProdutoLancamentoItem, BigDecimal> colPrecoSugerido;

    @FXML
    private Button btnSalva;
    @FXML
    private Button btnVendedor;
    @FXML
    private Button btnProduto;
    @FXML
    private Button btnProdutoAdd;


    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private VendedorService vendedorService;
    @Autowired
    private VendedorProdutoLancamentoService lancamentoService;

    /**
     * Product found by the last lookup and waiting to be added as an item; reset to null after
     * each add or removal.
     */
    private Produto produto;

    private Vendedor vendedor;

    /**
     * Created on the first save attempt and kept when validation fails, so later attempts
     * overwrite the same entity's fields.
     */
    private VendedorProdutoLancamento vendedorProdutoLancamento;
    /**
     * Holds the items in insertion order, with sequencia numbered from 1. It is the data that is
     * saved; the table only shows a copy of it. inicializa() leaves it null and addProduto creates
     * it on demand.
     */
    private List<VendedorProdutoLancamentoItem> itens;

    /**
     * Table model refilled from itens by loadTabela; it is null until one of the inicializa
     * methods creates it.
     */
    private ObservableList<VendedorProdutoLancamentoItem> vendedorProdutoLancamentoItemList;

    @Override
    public void initialize(final URL url, final ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaCombos();
        carregaMascaras();
        setColumnProperties();
    }

    @Override
    public void inicializa() {
        // The list is created before loadTabela, which clears it and so needs it non-null.
        vendedorProdutoLancamentoItemList = FXCollections.observableArrayList();
        this.vendedor = null;
        this.produto = null;
        this.vendedorProdutoLancamento = null;
        this.itens = null;
        loadTabela();
    }

    /**
     * The header values are written into the entity before validation because validaForm reads
     * them from the entity rather than from the controls.
     */
    private void salva() {
        if (vendedorProdutoLancamento == null) {
            this.vendedorProdutoLancamento = new VendedorProdutoLancamento();
        }
        this.vendedorProdutoLancamento.setVendedor(vendedor);
        this.vendedorProdutoLancamento.setDataLancamento(tfDataLancamento.getValue());
        this.vendedorProdutoLancamento.setObservacao(tfObservacao.getText().trim());
        if (!validaForm()) {
            return;
        }

        // The returned instance replaces the local one, so whatever the service returns is what
        // this controller keeps.
        vendedorProdutoLancamento = lancamentoService.salva(vendedorProdutoLancamento, itens);
        MaximaAlert.mensagemInformativa("Lançamento realizado com sucesso.");
        this.close();
    }

    /**
     * Builds an item from the selected product and the typed values and checks it. Only then does
     * it append the item, so a rejected item leaves itens unchanged.
     */
    private void addProduto() {
        if (this.produto == null) {
            MaximaAlert.alerta("Selecione um produto para adicionar.");
            return;
        }
        VendedorProdutoLancamentoItem item = new VendedorProdutoLancamentoItem();
        item.setProduto(produto);
        item.setDataLancamento(LocalDate.now());
        item.setPrecoSugerido(MaximaNumber.quantidadeToBigDecimal(tfProdutoValorVenda.getText()));
        item.setPrecoTotal(MaximaNumber.quantidadeToBigDecimal(tfProdutoValorTotal.getText()));
        item.setPrecoUnitario(MaximaNumber.quantidadeToBigDecimal(tfProdutoValorUnitario.getText()));
        item.setProdutoCodigo(produto.getCodigo());
        item.setProdutoDescricao(produto.getNome());
        item.setQuantidade(MaximaNumber.quantidadeToBigDecimal(tfProdutoQuantidade.getText()));
        // Assumes the product has a unit; the unit's abbreviation is stored on the item.
        item.setUnidade(produto.getUnidade().getSigla());

        if (!validaFormProduto(item)) {
            return;
        }
        if (itens == null) {
            itens = new ArrayList<>();
        }
        // Sequence is the list size plus one. With two items already present the new item gets 3,
        // which stays unique because removals renumber the list.
        item.setSequencia(itens.size() + 1);
        itens.add(item);
        this.loadTabela();
        this.inicializaProduto();
    }
    /**
     * Renumbers items 1..n in list order so sequences stay gapless after a removal. For example,
     * with items 1, 2 and 3, removing 2 leaves 1 and 2.
     */
    private void organizaSequencia() {
        int cont = 1;
        for (VendedorProdutoLancamentoItem i : itens) {
            i.setSequencia(cont);
            cont++;
        }
    }
    /**
     * Removes the selected row after a yes/no confirmation. The matching entry in itens is found
     * by sequencia, not by object identity.
     */
    private void removeProduto() {
        VendedorProdutoLancamentoItem item = tabela.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        if (!MaximaAlert.SIM_NAO(stageManager, "Deseja remover o produto selecionado?")) {
            return;
        }
        for (VendedorProdutoLancamentoItem i : itens) {
            if (item.getSequencia().equals(i.getSequencia())) {
                itens.remove(i);
                // Leaving the loop right after remove avoids continuing a for-each over a list
                // that has just changed, which would throw ConcurrentModificationException.
                break;
            }
        }
        organizaSequencia();
        this.loadTabela();
        this.inicializaProduto();
    }


    /**
     * Recomputes the line total from the quantity and unit price fields on each key release,
     * rounding to 2 places with banker's rounding. For example, 1.5 × 3.33 = 4.995 becomes 5.00,
     * because the kept digit 9 is odd.
     */
    private void calculaTotalProduto() {
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfProdutoQuantidade.getText());
        BigDecimal valorUnitario = MaximaNumber.quantidadeToBigDecimal(tfProdutoValorUnitario.getText());
        BigDecimal valorTotal = quantidade.multiply(valorUnitario).setScale(2, RoundingMode.HALF_EVEN);
        tfProdutoValorTotal.setText(MaximaNumber.bigDecimalToString(valorTotal, 2));
    }

    /**
     * A numeric code is first looked up directly by id. A non-numeric code or an unknown id falls
     * through to the search dialog, prefilled with the typed text.
     */
    private void pesquisaVendedor() {
        String vendedorCodigo = tfVendedorCodigo.getText().trim();
        if (vendedorCodigo.isEmpty()) {
            return;
        }
        // verifica se é numero
        try {
            Long vendedorCodigoNumero = Long.valueOf(vendedorCodigo);
            Vendedor vendedorPesquisa = vendedorService.load(vendedorCodigoNumero);
            if (vendedorPesquisa != null) {
                this.vendedor = vendedorPesquisa;
                loadDadosVendedor();
                return;
            }
        } catch (NumberFormatException e) {}
        pesquisaVendedorForm();
    }

    /**
     * The dialog's controller is taken from the stage's user data and given the search text before
     * showAndWait. That call blocks until the dialog closes, after which the selection is read. No
     * selection keeps the current salesperson.
     */
    private void pesquisaVendedorForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/geral/vendedor/VendedorPesquisa.fxml", "Pesquisa de vendedor");
            VendedorPesquisaController controller = (VendedorPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfVendedorCodigo.getText().trim());
            stage.showAndWait();
            Vendedor vendedorPesquisa = controller.getVendedorSelecionado();
            if (vendedorPesquisa != null) {
                this.vendedor = vendedorPesquisa;
                loadDadosVendedor();
            }
        } catch (IOException ex) {
            Logger.getLogger(VendedorProdutoLancamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir janela de pesquisa de vendedores.\n" + ex.getMessage());
        }
    }

    /**
     * A loaded salesperson moves focus on to the date field; none clears both fields and returns
     * focus to the code field.
     */
    private void loadDadosVendedor() {
        if (this.vendedor != null) {
            tfVendedorCodigo.setText(vendedor.getId().toString());
            tfVendedorDescricao.setText(vendedor.getNome().toUpperCase());
            tfDataLancamento.requestFocus();
        } else {
            tfVendedorCodigo.setText("");
            tfVendedorDescricao.setText("");
            tfVendedorCodigo.requestFocus();
        }
    }

    /**
     * The typed text is tried as a barcode first; if no product matches, the search dialog opens
     * with that text.
     */
    private void pesquisaProduto() {
        String produtoCodigo = tfProdutoCodigo.getText().trim();
        if (produtoCodigo.isEmpty()) {
            return;
        }
        Produto produtoPesquisa = produtoService.getByCodigoBarras(produtoCodigo);
        if (produtoPesquisa != null) {
            this.produto = produtoPesquisa;
            loadDadosProduto();
            return;
        }
        pesquisaProdutoForm();
    }

    private void pesquisaProdutoForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfProdutoCodigo.getText().trim());
            stage.showAndWait();
            Produto produtoPesquisa = controller.getProdutoSelecionado();
            if (produtoPesquisa != null) {
                this.produto = produtoPesquisa;
                loadDadosProduto();
            }
        } catch (IOException ex) {
            Logger.getLogger(VendedorProdutoLancamentoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.alerta("Ocorreu um erro ao abrir janela de pesquisa de produtos.\n" + ex.getMessage());
        }
    }

    /**
     * A found product fills code, name and unit price and moves focus to quantity. Null clears
     * every product field, including the total and suggested price, and returns focus to the code.
     */
    private void loadDadosProduto() {
        if (this.produto != null) {
            tfProdutoCodigo.setText(produto.getCodigo());
            tfProdutoDescricao.setText(produto.getNome().toUpperCase());
            tfProdutoValorUnitario.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
            tfProdutoQuantidade.requestFocus();
        } else {
            tfProdutoCodigo.setText("");
            tfProdutoDescricao.setText("");
            tfProdutoQuantidade.setText("");
            tfProdutoValorUnitario.setText("");
            tfProdutoValorTotal.setText("");
            tfProdutoValorVenda.setText("");
            tfProdutoCodigo.requestFocus();
        }
    }

    /**
     * Entry point for opening the form with a preset salesperson (which may be null). It starts
     * with an empty item list instead of null and fills the salesperson fields right away.
     */
    public void inicializa(Vendedor vendedorInicial) {
        inicializaProduto();
        this.vendedor = vendedorInicial;
        this.vendedorProdutoLancamento = null;
        this.itens = new ArrayList<>();
        vendedorProdutoLancamentoItemList = FXCollections.observableArrayList();
        loadDadosVendedor();
        loadTabela();
    }

    private void inicializaProduto() {
        this.produto = null;
        this.loadDadosProduto();
    }

    /**
     * The window is reached through the save button's scene, so this works only while the form is
     * showing.
     */
    private void close() {
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    private void carregaCombos() {
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
    }

    /**
     * Rebuilds the table contents from itens. The plain ArrayList does not notify the table, so
     * every change to itens must be followed by this call.
     */
    private void loadTabela() {
        vendedorProdutoLancamentoItemList.clear();
        if (itens != null) {
            vendedorProdutoLancamentoItemList.addAll(itens);
        }
        tabela.setItems(vendedorProdutoLancamentoItemList);
    }

    /**
     * PropertyValueFactory finds getters by these names through reflection (for example
     * "produtoCodigo" maps to getProdutoCodigo). A renamed getter leaves its column blank without
     * any error.
     */
    private void setColumnProperties() {
        colCodigo.setCellValueFactory(new PropertyValueFactory<>("produtoCodigo"));
        colProduto.setCellValueFactory(new PropertyValueFactory<>("produtoDescricao"));
        colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        colPrecoUnitario.setCellValueFactory(new PropertyValueFactory<>("precoUnitario"));
        colPrecoTotal.setCellValueFactory(new PropertyValueFactory<>("precoTotal"));
        colPrecoSugerido.setCellValueFactory(new PropertyValueFactory<>("precoSugerido"));
    }

    /**
     * The search buttons always open the dialogs, while Enter in the code fields tries a direct
     * lookup first.
     */
    private void registraAcoes() {
        btnSalva.setOnAction((event) -> { salva(); });
        btnVendedor.setOnAction((event) -> { pesquisaVendedorForm(); });
        btnProduto.setOnAction((event) -> { pesquisaProdutoForm(); });
        btnProdutoAdd.setOnAction((event) -> { addProduto(); });

        tfVendedorCodigo.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaVendedor();
            }
        });

        tfProdutoCodigo.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaProduto();
            }
        });

        // Key-released fires after the field's text has changed, so the total reflects the
        // keystroke just typed.
        tfProdutoQuantidade.setOnKeyReleased((event) -> {
            calculaTotalProduto();
        });
        tfProdutoValorUnitario.setOnKeyReleased((event) -> {
            calculaTotalProduto();
        });

        tabela.setOnKeyPressed((event) -> {
            if (event.getCode() == KeyCode.DELETE) {
                removeProduto();
            }
        });
    }

    /**
     * Only the price fields get the monetary mask; quantity stays free text parsed by
     * MaximaNumber.
     */
    private void carregaMascaras() {
        MaximaMask.monetaryField(tfProdutoValorUnitario);
        MaximaMask.monetaryField(tfProdutoValorTotal);
        MaximaMask.monetaryField(tfProdutoValorVenda);
    }

    /**
     * Collects every missing header field into one message so the user sees them all in a single
     * alert.
     */
    private boolean validaForm() {
        String msgErro = "";
        if (vendedorProdutoLancamento.getVendedor() == null) {
            msgErro += "Selecione o vendedor.\n";
        }
        if (vendedorProdutoLancamento.getDataLancamento() == null) {
            msgErro += "Informe a data de lançamento.\n";
        }
        if (!msgErro.isEmpty()) {
            MaximaAlert.alerta(msgErro);
            return false;
        }
        return true;
    }
    /**
     * Quantity must be strictly positive, and unit and suggested prices must be present; the line
     * total is not checked here.
     */
    private boolean validaFormProduto(VendedorProdutoLancamentoItem item) {
        String msgErro = "";
        if (item.getProduto() == null) {
            msgErro += "Selecione o produto.\n";
        }
        if (item.getQuantidade() == null || item.getQuantidade().compareTo(BigDecimal.ZERO) <= 0) {
            msgErro += "Informe a quantidade maior que zero.\n";
        }
        if (item.getPrecoUnitario() == null) {
            msgErro += "Informe o valor unitário.\n";
        }
        if (item.getPrecoSugerido() == null) {
            msgErro += "Informe o valor sugerido para venda.\n";
        }
        if (!msgErro.isEmpty()) {
            MaximaAlert.alerta(msgErro);
            return false;
        }
        return true;
    }

}
