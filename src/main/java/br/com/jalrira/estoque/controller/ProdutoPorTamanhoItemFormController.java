/*
 * Runs a JavaFX form that edits one size variant of a parent product, held as its own Produto. The
 * caller first calls inicializa with the item and its parent, which fills the fields and loads the
 * sizes for the parent's category. The save button builds the item from the parent's data plus the
 * quantity, cost, price, size and barcode fields, then closes the window. The caller then reads
 * the result through getProduto, which returns null when a new item's zero-price save was
 * declined.
 */
package br.com.jalrira.estoque.controller;

import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.estoque.modelo.CategoriaProdutoTamanho;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.net.URL;
import java.util.ResourceBundle;

import javafx.collections.FXCollections;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.TextField;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * Spring manages this controller, so stageManager and the services are injected before FXML calls
 * initialize.
 */
@Controller
public class ProdutoPorTamanhoItemFormController extends MaximaController implements Initializable {

    @Lazy
    @Autowired
    StageManager stageManager;
    /**
     * produto is the item being edited and is replaced on save; produtoPai is the parent it copies
     * from, and it must be set by inicializa before any save, because carregaProduto and the code
     * button read it without a null check.
     */
    Produto produto, produtoPai;

    @Autowired
    ProdutoService produtoService;

    @Autowired
    CategoriaProdutoService categoriaProdutoService;

    //Componentes
    @FXML
    private TextField tfId, tfIdProdutoPai;
    @FXML
    private Button btnSalva, btnCodigo;
    @FXML
    private ComboBox<CategoriaProdutoTamanho> cbTamanho;
    @FXML
    private TextField tfQuantidade, tfCustoUnitario, tfVendaUnitario, tfCodigoBarras;

    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Button actions are only wired here; they read produtoPai when clicked, not at setup.
        registraAcoes();
        setMascaras();
        carregaIcones();
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnCodigo.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    // preenche o formulário com os dados do produto
    public void setProduto(Produto produtoInformado) {
        // Numeric fields are shown with two decimals, and null ids are left as blank text.
        produto = produtoInformado;
        if (produto != null) {
            if (produto.getId() != null) {
                tfId.setText(produto.getId().toString());
            }
            if (produto.getProdutoPaiTamanho() != null) {
                if (produto.getProdutoPaiTamanho().getId() != null) {
                    tfIdProdutoPai.setText(produto.getProdutoPaiTamanho().getId().toString());
                }
            }
            tfQuantidade.setText(MaximaNumber.bigDecimalToString(produto.getEstoqueAtual(), 2));
            tfCustoUnitario.setText(MaximaNumber.bigDecimalToString(produto.getUltimoCusto(), 2));
            tfVendaUnitario.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
            cbTamanho.getSelectionModel().select(produto.getCategoriaProdutoTamanho());
            tfCodigoBarras.setText(produto.getCodigo());
            cbTamanho.requestFocus();
        }
    }

    private void loadCombos(Produto produtoPai) {
        categoriaProdutoService.listaCategoriaProdutoTamanhos(produtoPai.getCategoriaProduto().getId());
        cbTamanho.setItems(FXCollections.observableArrayList(categoriaProdutoService.listaCategoriaProdutoTamanhos(produtoPai.getCategoriaProduto().getId())));
    }

    /**
     * A non-null item is linked to the parent first, then reloaded from the service when it
     * already has an id, so the form shows the stored values rather than the list's copy.
     */
    public void inicializa(Produto produtoInformado, Produto prodPai) {
        System.out.println("inicializa item");
        produto = produtoInformado;
        produtoPai = prodPai;
        if (produto != null) {
            // o produto do item recebe referencia do produto pai da lista
            produto.setProdutoPaiTamanho(produtoPai);
            if (produto.getId() != null) {
                // o produto do item se muda para do produto do iten da lista do bd
                produto = produtoService.getById(produto.getId());
            }
            setProduto(produto);
            // The size is locked for any existing or passed-in item, and can be chosen only when
            // produtoInformado is null.
            cbTamanho.setDisable(true);
        }
        // Sizes come from the parent's category, so produtoPai and its category must not be null.
        loadCombos(produtoPai);
    }

    public Produto getProduto() {
        System.out.println("retorna produto para lista");
        return produto;
    }

    /**
     * Carregar dados do produto e insere no produto a ser salvo
     */
    private Produto carregaProduto() {
        // A null produto means a new item, so a fresh Produto is created; otherwise the same
        // instance is overwritten in place.
        if (produto == null) {
            produto = new Produto();
        }
        produto.setNome(produtoPai.getNome());
        produto.setObservacao(MaximaUtils.getText((produtoPai.getObservacao())));
        produto.setAtivo(produtoPai.isAtivo());
        produto.setEstoqueNegativo(produtoPai.isEstoqueNegativo());
        produto.setCategoriaProduto(produtoPai.getCategoriaProduto());
        produto.setUnidade(produtoPai.getUnidade());
        produto.setCodigo(tfCodigoBarras.getText());
        produto.setReferencia(produtoPai.getReferencia());
        produto.setNcm(produtoPai.getNcm());
        produto.setCest(produtoPai.getCest());
        produto.setCfop(produtoPai.getCfop());
        produto.setCfopInterEstad(produtoPai.getCfopInterEstad());
        produto.setOrigem(produtoPai.getOrigem());
        produto.setIcmsSN(produtoPai.getIcmsSN());
        produto.setPis(produtoPai.getPis());
        produto.setCofins(produtoPai.getCofins());
        produto.setAliquotaCreditoICMS(produtoPai.getAliquotaCreditoICMS());
        produto.setAliquotaIVA(produtoPai.getAliquotaIVA());
        produto.setAliquotaPis(produtoPai.getAliquotaPis());
        produto.setAliquotaCofins(produtoPai.getAliquotaCofins());
        produto.setBalanca(produtoPai.getBalanca());
        produto.setAgrupar(produtoPai.getAgrupar());
        produto.setFotoPrincipal(produtoPai.getFotoPrincipal());      
        produto.setComposicao(produtoPai.getComposicao());
        
        // Fields that are not in this form are reset to zero on every save instead of being kept
        // from the parent.
        produto.setFatorConversaoEntrada(BigDecimal.ZERO);
        // Both current and initial stock take the quantity field, so editing an item also rewrites
        // its initial stock.
        produto.setEstoqueAtual(MaximaNumber.moneyToBigDecimal(tfQuantidade.getText()));
        produto.setEstoqueInicial(MaximaNumber.moneyToBigDecimal(tfQuantidade.getText()));
        produto.setEstoqueMinimo(BigDecimal.ZERO);
        produto.setUltimoCusto(MaximaNumber.moneyToBigDecimal(tfCustoUnitario.getText()));
        produto.setPrecoVenda(MaximaNumber.moneyToBigDecimal(tfVendaUnitario.getText()));
        produto.setDescontoPermitido(BigDecimal.ZERO);
        produto.setComissao(BigDecimal.ZERO);
        produto.setProdutoPaiTamanho(produtoPai);
        // A null selection is stored as is, because no size check is made here.
        produto.setCategoriaProdutoTamanho(cbTamanho.getSelectionModel().getSelectedItem());
        System.out.println("produto inicializado");
        return produto;
    }

    /**
     * Carrega o produto do formulário e fecha a janela
     */
    private void salva() {
        produto = carregaProduto();
        // compareTo is used because BigDecimal.equals also compares scale, so 0.00 would not equal
        // ZERO; with compareTo, 0.00 counts as zero.
        if (produto.getPrecoVenda().compareTo(BigDecimal.ZERO) == 0) {
            if (!MaximaAlert.SIM_NAO(stageManager, "Deseja cadastrar o produto com preço de venda zerado?")) {
                // When the user declines, a new item is discarded so getProduto returns null, an
                // existing item keeps its overwritten fields, and the window stays open either
                // way.
                if (produto.getId() == null) {
                    produto = null;
                }
                return;
            }
        }
        // Closing the window is the only success signal, and the caller then picks up the result
        // through getProduto.
        Stage stage = (Stage) tfId.getScene().getWindow();
        stage.close();
        System.out.println("produto salvo");
    }

    /**
     * Aplica as máscaras monetárias aos campos do formulário
     */
    private void setMascaras() {
        // Quantity uses the same monetary mask as the prices, and moneyToBigDecimal reads all
        // three back when the item is saved.
        MaximaMask.monetaryField(tfCustoUnitario);
        MaximaMask.monetaryField(tfVendaUnitario);
        MaximaMask.monetaryField(tfQuantidade);
    }

    /**
     * Método que os botões chamam para executar funções
     */
    private void registraAcoes() {
        btnSalva.setOnAction((event) -> {
            salva();
        });
        btnCodigo.setOnAction(evt -> {
            if (cbTamanho.getSelectionModel().getSelectedItem() != null) {
                // The barcode is the parent's code joined to the size's sigla with a hyphen; for
                // example, code 123 and sigla P give 123-P.
                tfCodigoBarras.setText(produtoPai.getCodigo() + "-" + cbTamanho.getSelectionModel().getSelectedItem().getSigla());

            } else {
                MaximaAlert.aviso(stageManager, "Selecione o Tamanho para gerar o código ");
            }
        });
    }
}
