/*
 * Runs the dialog that creates or edits one component of a combo product. The opener loads it,
 * calls inicializa with an existing item or null, waits on showAndWait and then reads
 * getProdutoComposicao. The user picks the component product by barcode, by a single matching
 * internal code or through a search dialog, and loadDadosProduto shows its name and unit cost. Key
 * handlers recompute the cost and sale totals as quantity times unit value. Saving copies the
 * fields into the item, checks that the quantity is positive and a product is chosen, and closes
 * the window.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoComposicao;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.scene.input.KeyCode;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * FXML Controller class
 */
@Controller
public class ProdutoComboItemFormController extends MaximaController implements Initializable {
    
    /**
     * The item that getProdutoComposicao returns; it stays null when a new-item dialog is closed
     * without saving.
     */
    private ProdutoComposicao produtoComposicao;
    /**
     * The chosen component product, shared by the lookup methods, loadDadosProduto and get.
     */
    private Produto produto;
    
    @Lazy
    @Autowired
    private StageManager stageManager;
    
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private UnidadeService unidadeService;
    
    @FXML
    private TextField tfId;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnProdutoPesquisa;
    @FXML
    private ComboBox<Unidade> cbUnidade;
    @FXML
    private TextField tfQuantidade;
    @FXML
    private TextField tfCustoUnitario;
    @FXML
    private TextField tfCustoTotal;
    @FXML
    private TextField tfVendaUnitario;
    @FXML
    private TextField tfVendaTotal;
    @FXML
    private TextField tfProdutoPesquisa;
    @FXML
    private TextField tfProdutoNome;
    
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
    }
    
    public void inicializa(ProdutoComposicao produtoComposicao) {

        // Clearing the product first keeps a selection from an earlier use of this controller from
        // leaking into a new item.
        produto = null;
        this.produtoComposicao = produtoComposicao;

        if (this.produtoComposicao != null) {

            produto = this.produtoComposicao.getSubProduto();
            // Filling the product fields recomputes the totals from the product's cost; the stored
            // item values written below then replace those computed values on screen.
            loadDadosProduto();

            if (this.produtoComposicao.getId() != null) {
                tfId.setText(String.valueOf(this.produtoComposicao.getId()));
            }
            BigDecimal quantidade = this.produtoComposicao.getQuantidade();
            if (quantidade != null) {
                // The quantity keeps its own scale, so 1.500 is shown with three decimals instead
                // of being rounded to two.
                tfQuantidade.setText(MaximaNumber.bigDecimalToString(quantidade, quantidade.scale()));
            }
            cbUnidade.getSelectionModel().select(this.produtoComposicao.getUnidade());
            if (this.produtoComposicao.getValorUnitario() != null) {
                tfVendaUnitario.setText(MaximaNumber.bigDecimalToString(this.produtoComposicao.getValorUnitario(), 2));
            }
            if (this.produtoComposicao.getCusto() != null) {
                tfCustoTotal.setText(MaximaNumber.bigDecimalToString(this.produtoComposicao.getCusto(), 2));
            }
            if (this.produtoComposicao.getValorTotal() != null) {
                tfVendaTotal.setText(MaximaNumber.bigDecimalToString(this.produtoComposicao.getValorTotal(), 2));
            }
        }
    }
    
    public ProdutoComposicao getProdutoComposicao() {
        
        return produtoComposicao;
    }
    
    /**
     * The window closes only when validation passes; otherwise it stays open with the error marks
     * shown.
     */
    private void salva() {
        
        get();
        
        if (!validaForm()) {
            return;
        }
        
        fechaForm();
    }
    
    /**
     * Preenche o item do combo com os dados do formulário.
     */
    private void get() {
        
        // An item without an id is replaced by a new instance, so the caller receives a fresh
        // object; a stored item is updated in place.
        if (produtoComposicao == null || produtoComposicao.getId() == null) {
            produtoComposicao = new ProdutoComposicao();
        }
        
        // The cost stored on the item is the total cost field, not the unit cost, and the combo
        // form sums this value.
        produtoComposicao.setCusto(MaximaNumber.moneyToBigDecimal(tfCustoTotal.getText()));
        produtoComposicao.setQuantidade(MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText()));
        produtoComposicao.setSubProduto(produto);
        produtoComposicao.setUnidade(cbUnidade.getSelectionModel().getSelectedItem());
        produtoComposicao.setValorUnitario(MaximaNumber.moneyToBigDecimal(tfVendaUnitario.getText()));
        produtoComposicao.setValorTotal(MaximaNumber.moneyToBigDecimal(tfVendaTotal.getText()));
    }
    
    /**
     * Called on every key release in the quantity and unit price fields. The total is rounded to
     * two places with HALF_EVEN: 0.5 × 2.25 = 1.125 becomes 1.12, and 2.5 × 3.99 = 9.975 becomes
     * 9.98. A missing or non-positive quantity or unit price shows a zero total.
     */
    private void calculaPrecoVenda() {
        
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (quantidade != null && quantidade.compareTo(BigDecimal.ZERO) > 0) {
            
            BigDecimal vendaUnitario = MaximaNumber.moneyToBigDecimal(tfVendaUnitario.getText());
            if (vendaUnitario != null && vendaUnitario.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal vendaTotal = vendaUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
                tfVendaTotal.setText(MaximaNumber.bigDecimalToString(vendaTotal, 2));
            
            } else {
                tfVendaTotal.setText("0,00");
            }
            
        } else {
            tfVendaTotal.setText("0,00");
        }
    }
    
    /**
     * Same calculation as the sale total but uses the unit cost, which is filled from the
     * product's last cost and has no key handler of its own. It reruns when the quantity changes
     * or a product is loaded.
     */
    private void calculaPrecoCusto() {
        
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfQuantidade.getText());
        if (quantidade != null && quantidade.compareTo(BigDecimal.ZERO) > 0) {
            
            BigDecimal custoUnitario = MaximaNumber.moneyToBigDecimal(tfCustoUnitario.getText());
            if (custoUnitario != null && custoUnitario.compareTo(BigDecimal.ZERO) > 0) {
                BigDecimal custoTotal = custoUnitario.multiply(quantidade).setScale(2, RoundingMode.HALF_EVEN);
                tfCustoTotal.setText(MaximaNumber.bigDecimalToString(custoTotal, 2));
            
            } else {
                tfCustoTotal.setText("0,00");
            }
            
        } else {
            tfCustoTotal.setText("0,00");
        }
    }
    
    /**
     * Checks the item built by get rather than the text fields; a quantity of zero or less, or no
     * product, marks the matching field with the error style.
     */
    private boolean validaForm() {
        
        boolean valido = true;
        
        if (produtoComposicao.getQuantidade() == null || produtoComposicao.getQuantidade().compareTo(BigDecimal.ZERO) <= 0) {
            tfQuantidade.getStyleClass().add("error");
            valido = false;
        } else {
            tfQuantidade.getStyleClass().remove("error");
        }
        
        if (produtoComposicao.getSubProduto() == null) {
            tfProdutoPesquisa.getStyleClass().add("error");
            valido = false;
        } else {
            tfProdutoPesquisa.getStyleClass().remove("error");
        }

        return valido;
    }
    
    private void setMascaras() {
        MaximaMask.monetaryField(tfVendaUnitario);
        MaximaMask.monetaryField(tfVendaTotal);
        MaximaMask.monetaryField(tfCustoUnitario);
        MaximaMask.monetaryField(tfCustoTotal);
    }
    
    private void loadCombos() {
        cbUnidade.setItems(FXCollections.observableArrayList(unidadeService.list()));
    }
    
    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnProdutoPesquisa.setGraphic(new MaximaIcone().getPesquisa());
    }
    
    private void registraAcoes() {
        
        btnSalva.setOnAction(event -> {
            salva();
        });
        // A quantity change affects both totals, while a unit price change affects only the sale
        // total.
        tfQuantidade.setOnKeyReleased(event -> {
            calculaPrecoVenda();
            calculaPrecoCusto();
        });
        tfVendaUnitario.setOnKeyReleased(event -> {
            calculaPrecoVenda();
        });
        tfProdutoPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaProduto();
            }
        });
        btnProdutoPesquisa.setOnAction(event -> {
            pesquisaProdutoForm();
        });
    }
    
    /**
     * Busca o produto pelo código de barras e, se não achar, por um único
     * código interno; sem resultado, abre a tela de pesquisa.
     */
    private void pesquisaProduto() {
        
        // Blank input does nothing and leaves the current product unchanged.
        String produtoCodigo = tfProdutoPesquisa.getText().trim();
        if (produtoCodigo.isEmpty()) {
            return;
        }
        produto = produtoService.getByCodigoBarras(produtoCodigo);
        
        if (produto == null) {
            List<Produto> produtos = produtoService.getByCodigoInterno(produtoCodigo);
            // Several products sharing the internal code count as no match, so the search dialog
            // opens instead.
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
            
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            // The typed text becomes the dialog's starting search term.
            controller.setValorPesquisa(tfProdutoPesquisa.getText().trim());
            stage.showAndWait();
            
            // The selection may be null if the dialog closes without a choice, in which case
            // loadDadosProduto clears the item fields.
            produto = controller.getProdutoSelecionado();
            loadDadosProduto();
            
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ProdutoPesquisa.fxml'");
        }
    }
    
    private void loadDadosProduto() {
        
        if (produto != null) {
            tfProdutoPesquisa.setText(produto.getCodigo());
            // The product's name must be non-null here because it is upper-cased directly.
            tfProdutoNome.setText(produto.getNome().toUpperCase());
            tfCustoUnitario.setText(MaximaNumber.bigDecimalToString(produto.getUltimoCusto(), 2));
            // Focus moves on to the unit once a product is found, or back to the search field when
            // the fields are cleared.
            cbUnidade.requestFocus();
            
        } else {
            // With no product, every item field is cleared so nothing from an earlier product
            // remains.
            tfProdutoNome.setText("");
            tfProdutoPesquisa.setText("");
            tfQuantidade.setText("");
            tfCustoUnitario.setText("");
            tfCustoTotal.setText("");
            tfVendaUnitario.setText("");
            tfVendaTotal.setText("");
            tfProdutoPesquisa.requestFocus();
        }
        // Totals are recomputed after either branch; once the fields are cleared, both become
        // zero.
        calculaPrecoCusto();
        calculaPrecoVenda();
    }
    
    private void fechaForm() {
        Stage stage = (Stage) tfId.getScene().getWindow();
        stage.close();
    }
}
