/*
 * Turns an NF-e invoice that has already been parsed into an NFNotaInfo into a stock entry
 * (EntradaProduto plus one EntradaProdutoItem per invoice item). JavaFX calls initialize to wire
 * the table, buttons and context menu, and the caller must then call inicializa with the invoice.
 * inicializa resolves or registers the supplier, shows the invoice totals, builds one
 * EntradaProdutoItemBean per item matched against existing products, and fills the table. The
 * context menu lets the user register or link a product for a row, which updates that bean in
 * lista and redraws. finalizaEntrada checks the beans, asks for confirmations, and saves the
 * header and items in one service call.
 */
package br.com.jalrira.estoque.controller;

import static java.math.BigDecimal.ZERO;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.bean.EntradaProdutoItemBean;
import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.estoque.modelo.EntradaProdutoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.EntradaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.fiscal.modelo.ConfiguracaoFiscalEntradaSaida;
import br.com.jalrira.fiscal.service.ConfiguracaoFiscalEntradaSaidaService;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.javafx.formatter.ColumnCenterFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoEmitente;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItem;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoTotal;

import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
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
import javafx.scene.control.ContextMenu;
import javafx.scene.control.DatePicker;
import javafx.scene.control.MenuItem;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * Spring-managed controller for the import screen. All per-invoice state lives in instance fields
 * that inicializa resets, so the same instance can be fed another invoice.
 */
@Controller
public class EntradaProdutoImportaXmlController extends MaximaController implements Initializable {

    /**
     * Injected lazily, so the StageManager bean is resolved on first use rather than when this
     * controller is built. It is the owner passed to every alert and dialog opened here.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private FornecedorService fornecedorService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private EntradaProdutoService entradaProdutoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    /**
     * Finds or creates the Unidade for a product prefilled from an invoice row in
     * cadastroNovoProduto.
     */
    @Autowired
    private UnidadeService unidadeService;
    /**
     * Maps an entry CFOP to the exit CFOPs and tax defaults copied onto a newly prefilled product.
     */
    @Autowired
    private ConfiguracaoFiscalEntradaSaidaService configuracaoFiscalEntradaSaidaService;
    /**
     * Used only to resolve a new supplier's municipality from the invoice's IBGE municipality
     * code.
     */
    @Autowired
    private MunicipioService municipioService;

    private Configuracao conf;

    /**
     * Supplier of the entry, found by CNPJ or registered from the invoice emitter. It stays null
     * when the CNPJ lookup throws, and that null is what createEntradaProduto then stores.
     */
    private Fornecedor fornecedor;

    /**
     * Master list of item beans, one per invoice item, built by loadItens. atualizaTabela mutates
     * its beans in place, loadTabela copies it into the table, and finalizaEntrada saves from it,
     * not from the table.
     */
    private List<EntradaProdutoItemBean> lista;
    /**
     * Observable list bound to the table. loadTabela clears and refills it from lista, so it never
     * holds beans that lista lacks.
     */
    private ObservableList<EntradaProdutoItemBean> entradaProdutoItemList;
    /**
     * Entry header. inicializa resets it to null so the next save starts a new one, while a failed
     * save keeps it for createEntradaProduto to fill again on retry.
     */
    private EntradaProduto entradaProduto;
    /**
     * Parsed invoice that every load step reads from.
     */
    private NFNotaInfo nota;
    /**
     * Invoice item number mapped to the product the user linked through the search dialog. It is
     * rebuilt empty on each inicializa.
     */
    private HashMap<Integer, Produto> vinculados;

    @FXML
    private VBox vBox;
    @FXML
    private Pane painelTotal;
    /**
     * Filled from the date part of the invoice's emission date-time and saved as the emission
     * date.
     */
    @FXML
    private DatePicker tfDataEmissao;
    /**
     * Not filled by this controller. Whatever the user picks is saved as the entry date.
     */
    @FXML
    private DatePicker tfDataEntrada;
    @FXML
    private TextField tfNumeroNota;
    @FXML
    private TextField tfChaveAcessoNfe;
    @FXML
    private TextField tfFornecedorCnpj;
    @FXML
    private TextField tfFornecedorNome;
    @FXML
    private TextField tfFornecedorTelefone;
    @FXML
    private TextField tfFornecedorEndereco;
    /**
     * The total fields are written as two-decimal text by loadValoresTotais and parsed back by
     * createEntradaProduto, so their text is what reaches the saved header.
     */
    @FXML
    private TextField tfBaseCalculoICMS;
    @FXML
    private TextField tfValorICMS;
    @FXML
    private TextField tfBaseCalculoICMSST;
    @FXML
    private TextField tfValorICMSST;
    @FXML
    private TextField tfValorProdutos;
    @FXML
    private TextField tfValorFrete;
    @FXML
    private TextField tfValorSeguro;
    @FXML
    private TextField tfValorDesconto;
    @FXML
    private TextField tfValorOutrasDespesas;
    @FXML
    private TextField tfValorIpi;
    @FXML
    private TextField tfValorTotal;
    @FXML
    private TableView<EntradaProdutoItemBean> tabela;
    @FXML
    private TableColumn<EntradaProdutoItemBean, String> colProduto;
    @FXML
    private TableColumn<EntradaProdutoItemBean, String> colCodigo;
    @FXML
    private TableColumn<EntradaProdutoItemBean, String> colReferencia;
    @FXML
    private TableColumn<EntradaProdutoItemBean, String> colItem;
    @FXML
    private TableColumn<EntradaProdutoItemBean, String> colUnidade;
    /**
     * Bound to custoUnitario, the cost per stock unit after any conversion factor, not to the
     * invoice unit price.
     */
    @FXML
    private TableColumn<EntradaProdutoItemBean, BigDecimal> colUnitario;
    /**
     * Shows the unidadeEstoque text (quantity and stock-unit sigla), not a bare number.
     */
    @FXML
    private TableColumn<EntradaProdutoItemBean, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<EntradaProdutoItemBean, BigDecimal> colTotalItem;
    /**
     * Shows the "current | after entry" stock text built for matched products.
     */
    @FXML
    private TableColumn<EntradaProdutoItemBean, BigDecimal> colEstoque;
    @FXML
    private TableColumn<EntradaProdutoItemBean, BigDecimal> colPrecoVenda;
    @FXML
    private TableColumn<EntradaProdutoItemBean, BigDecimal> colMargemCusto;
    @FXML
    private TableColumn<EntradaProdutoItemBean, BigDecimal> colMargemVenda;
    @FXML
    private Button btnCancela;
    @FXML
    private Button btnFinaliza;
    /**
     * When checked, finalizaEntrada compares each cost with the sale price, and the choice is
     * stored on the header as atualizarCusto.
     */
    @FXML
    private CheckBox ccbAtualizarCusto;
    /**
     * Toggling it rebuilds the table through loadTabela, and checking it sorts lista itself.
     */
    @FXML
    private CheckBox ccbOrdemAlfabetica;

    /**
     * Runs once when the FXML is loaded, before any invoice is known. It loads the configuration,
     * publishes this controller as user data of the stage kept by StageManager, and prepares
     * columns, row styling, icons and actions. It publishes through the same user-data channel
     * this class uses to reach the ProdutoForm and ProdutoPesquisa controllers. No invoice data is
     * touched here; that waits for inicializa.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        this.conf = configuracaoService.load();
        stageManager.getStage().setUserData(this);
        carregaCombos();
        carregaIcones();
        registraAcoes();
        setColumnProperties();
        carregaMascaras();
    }

    /**
     * Must be called after initialize and before any table action, because lista,
     * entradaProdutoItemList and vinculados are created here. The order matters: loadItens fills
     * lista, which loadTabela then reads. Resetting entradaProduto, fornecedor and lista first
     * means nothing from an earlier invoice leaks into this one.
     */
    public void inicializa(NFNotaInfo nota) {
        this.nota = nota;
        this.entradaProduto = null;
        this.fornecedor = null;
        this.lista = null;
        this.entradaProdutoItemList = FXCollections.observableArrayList();
        this.vinculados = new HashMap<>();
        this.tfDataEmissao.setValue(nota.getIdentificacao().getDataHoraEmissao().toLocalDate());
        this.tfNumeroNota.setText(nota.getIdentificacao().getNumeroNota());
        this.tfChaveAcessoNfe.setText(nota.getChaveAcesso());
        loadDadosFornecedor(nota.getEmitente());
        loadValoresTotais(nota.getTotal());
        loadItens();
        loadTabela();
    }

    /**
     * Resolves the supplier by the emitter's CNPJ. If the lookup throws a validation error, the
     * user is warned and the supplier fields stay blank. If no supplier exists, one is built from
     * the emitter data and saved, and the supplier fields are filled when a supplier is known.
     */
    private void loadDadosFornecedor(NFNotaInfoEmitente emitente) {
        String cnpj = emitente.getCnpj();
        try {
            fornecedor = fornecedorService.getByCnpj(cnpj);
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(EntradaProdutoImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
            return;
        }
        // The CNPJ goes into the cpf field and the state registration into the rg field.
        // Complement, trade name and state registration are copied only when present.
        if (fornecedor == null) {
            fornecedor = new Fornecedor();
            fornecedor.setAtivo(Boolean.TRUE);
            fornecedor.setBairro(emitente.getEndereco().getBairro());
            fornecedor.setCep(emitente.getEndereco().getCep());
            if (emitente.getEndereco().getComplemento() != null) {
                fornecedor.setComplemento(emitente.getEndereco().getComplemento());
            }
            fornecedor.setCpf(cnpj);
            fornecedor.setDataCadastro(LocalDate.now());
            fornecedor.setEndereco(emitente.getEndereco().getLogradouro());
            if (emitente.getNomeFantasia() != null) {
                fornecedor.setFantasia(emitente.getNomeFantasia());
            }
            fornecedor.setMunicipio(municipioService.getByIbge(emitente.getEndereco().getCodigoMunicipio()));
            fornecedor.setNome(emitente.getRazaoSocial());
            fornecedor.setNumero(emitente.getEndereco().getNumero());
            if (emitente.getInscricaoEstadual() != null) {
                fornecedor.setRg(emitente.getInscricaoEstadual());
            }
            // A phone number is always stored: the emitter's when it is non-empty, otherwise the
            // fixed "00000000".
            if (emitente.getEndereco().getTelefone() != null && !emitente.getEndereco().getTelefone().isEmpty()) {
                fornecedor.setTelefone(emitente.getEndereco().getTelefone());
            } else {
                fornecedor.setTelefone("00000000");
            }
            // If the save throws, the assignment never happens, so fornecedor keeps the unsaved
            // object built above and its data is still shown and later attached to the entry.
            try {
                fornecedor = fornecedorService.save(fornecedor);
            } catch (MaximaException ex) {
                Logger.getLogger(EntradaMateriaPrimaImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível cadastrar o fornecedor.\n" + ex.getMessage());
            }
        }
        if (fornecedor != null) {
            tfFornecedorCnpj.setText(fornecedor.getCpf());
            // The name is uppercased only for display; the stored supplier keeps its original
            // case.
            tfFornecedorNome.setText(fornecedor.getNome().toUpperCase());
            tfFornecedorTelefone.setText(fornecedor.getTelefone());
            tfFornecedorEndereco.setText(fornecedor.getEnderecoCompleto());
        }
    }

    /**
     * Builds one bean per invoice item, in invoice order. For each item it picks the lookup code,
     * applies the item discount to unit and total price, matches an existing product, copies the
     * tax data and, for a match, works out stock-unit cost and projected stock. A bean with no
     * matching product keeps existe false, which blocks the save until the row gets a product.
     */
    private void loadItens() {
        this.lista = new ArrayList<>();
        for (NFNotaInfoItem item : nota.getItens()) {
            EntradaProdutoItemBean bean = new EntradaProdutoItemBean();
            // The lookup code is the barcode unless it is null, empty or the literal "SEM GTIN";
            // otherwise the supplier's own product code is used. The reference is always the
            // supplier's code, so existeProduto can try both.
            if (item.getProduto().getCodigoDeBarras() != null && !item.getProduto().getCodigoDeBarras().isEmpty() && !item.getProduto().getCodigoDeBarras().equals("SEM GTIN")) {
                bean.setCodigo(item.getProduto().getCodigoDeBarras());
            } else {
                bean.setCodigo(item.getProduto().getCodigo());
            }
            bean.setReferencia(item.getProduto().getCodigo());
            if (item.getProduto().getValorDesconto() != null) {
                bean.setDesconto(new BigDecimal(item.getProduto().getValorDesconto()));
            } else {
                bean.setDesconto(ZERO);
            }
            bean.setDescricao(item.getProduto().getDescricao().toUpperCase());
            if (item.getProduto().getValorFrete() != null) {
                bean.setFrete(new BigDecimal(item.getProduto().getValorFrete()));
            } else {
                bean.setFrete(ZERO);
            }
            bean.setNumeroItem(item.getNumeroItem());
            // Quantities and values come from the invoice as strings and are parsed with new
            // BigDecimal, keeping the invoice's decimal scale.
            bean.setQuantidade(new BigDecimal(item.getProduto().getQuantidadeComercial()));
            bean.setUnidade(item.getProduto().getUnidadeComercial());
            bean.setPrecoTotal(new BigDecimal(item.getProduto().getValorTotalBruto()));
            bean.setPrecoUnitario(new BigDecimal(item.getProduto().getValorUnitario()));
            // The whole item discount comes off the total, and a per-unit share rounded to 2
            // places comes off the unit price. Example: quantity 3, unit 10.00, total 30.00,
            // discount 1.00 gives 1.00/3 = 0.33 per unit, so unit 9.67 and total 29.00.
            if (item.getProduto().getValorDesconto() != null) {
                BigDecimal valorDescontoTotalItem = new BigDecimal(item.getProduto().getValorDesconto());
                if (valorDescontoTotalItem.compareTo(ZERO) > 0) {
                    BigDecimal valorDescontoItem = valorDescontoTotalItem.divide(bean.getQuantidade(), 2, RoundingMode.HALF_EVEN);
                    bean.setPrecoUnitario(bean.getPrecoUnitario().subtract(valorDescontoItem));
                    bean.setPrecoTotal(bean.getPrecoTotal().subtract(valorDescontoTotalItem));
                }
            }
            Produto produto = existeProduto(bean.getCodigo(), bean.getReferencia());
            bean.setProduto(produto);
            bean.setObservacao(item.getInformacoesAdicionais());
            // existe drives both the red row style and the check that blocks finalizaEntrada.
            bean.setExiste(bean.getProduto() != null);

            bean.setNcm(item.getProduto().getNcm());
            bean.setCfopEntrada(item.getProduto().getCfop());

            bean.setNcm(item.getProduto().getNcm());
            bean.setCfopEntrada(item.getProduto().getCfop());
            // Origin is always set to NACIONAL, whatever the invoice states.
            bean.setOrigem(NFOrigem.NACIONAL);

            // setImpostoItem mutates and returns the same bean, so the reassignment keeps the same
            // instance.
            bean = setImpostoItem(bean, item);

            // By default the cost is the discounted invoice unit price. A positive entry
            // conversion factor on the product replaces it with the total divided by the converted
            // quantity.
            BigDecimal custoUnitario = bean.getPrecoUnitario();
            if (produto != null) {
                bean.setDescricao(bean.getDescricao() + " (" + produto.getNome().toUpperCase() + ")");
                BigDecimal quantidadeAdicionarEstoque = bean.getQuantidade();
                // Example: 2 boxes, factor 12, total 48.00 gives 24 stock units and a cost of
                // 48.00/24 = 2.00. A null or non-positive factor leaves quantity and cost
                // unconverted.
                if (produto.getFatorConversaoEntrada() != null && produto.getFatorConversaoEntrada().compareTo(ZERO) > 0) {
                    quantidadeAdicionarEstoque = quantidadeAdicionarEstoque.multiply(produto.getFatorConversaoEntrada());
                    custoUnitario = bean.getPrecoTotal().divide(quantidadeAdicionarEstoque, 2, RoundingMode.HALF_EVEN).setScale(2, RoundingMode.HALF_EVEN);
                }
                bean.setUnidadeEntrada(MaximaNumber.quantidadeToString(bean.getQuantidade()) + " x " + bean.getUnidade());
                // When the invoice unit and the product's unit have the same sigla (ignoring
                // case), the stock column shows the invoice quantity as it is; otherwise it shows
                // the converted quantity.
                if (produto.getUnidade().getSigla().equalsIgnoreCase(bean.getUnidade())) {
                    bean.setUnidadeEstoque(MaximaNumber.quantidadeToString(bean.getQuantidade()) + " x " + produto.getUnidade().getSigla().toUpperCase());
                } else {
                    bean.setUnidadeEstoque(MaximaNumber.quantidadeToString(quantidadeAdicionarEstoque) + " x " + produto.getUnidade().getSigla().toUpperCase());
                }
                // The projection adds the converted quantity to the product's current stock.
                // Example: stock 10 plus 24 gives "10 | 34" in the format of quantidadeToString.
                bean.setEstoque(MaximaNumber.quantidadeToString(produto.getEstoqueAtual()) + " | " + MaximaNumber.quantidadeToString(produto.getEstoqueAtual().add(quantidadeAdicionarEstoque)));
                bean.setPrecoVenda(produto.getPrecoVenda());
            } else {
                // Without a product, only the entry unit text is set. Stock text and sale price
                // stay unset until atualizaTabela fills them.
                bean.setUnidadeEntrada(MaximaNumber.quantidadeToString(bean.getQuantidade()) + " x " + bean.getUnidade());
            }
            bean.setCustoUnitario(custoUnitario);
            lista.add(bean);
        }
    }

    /**
     * Looks a product up in a fixed order. First it searches by barcode using the lookup code,
     * then by entry code using the same lookup code, and finally by entry code using the supplier
     * reference. The first hit wins, and null means the row has no product yet.
     */
    private Produto existeProduto(String codigo, String referencia) {
        // realiza pesquisa por código de barras
        List<Produto> listaProdutos = produtoService.listaPorCodigoBarras(codigo);
        // When several products share the barcode, the first one in the service's result order is
        // taken.
        if (listaProdutos.size() >= 1) {
            return listaProdutos.get(0);
        }
        System.out.println("== CODIGO: " + codigo);
        // realiza pesquisa por código de entrada
        Produto produto = produtoService.getByCodigoEntrada(codigo);
        if (produto != null) {
            return produto;
        } else {
            // realiza pesquisa por referência de entrada
            produto = produtoService.getByCodigoEntrada(referencia);
            if (produto != null) {
                return produto;
            } else {
                if (produto != null) {
                    return produto;
                }
            }
        }
        return null;
    }

    /**
     * Copies each invoice total from the ICMS totals group into its field, with 2 decimals. Each
     * value is parsed with new BigDecimal, so each total must be present in the invoice.
     */
    private void loadValoresTotais(NFNotaInfoTotal total) {
        this.tfBaseCalculoICMS.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getBaseCalculoICMS()), 2));
        this.tfValorICMS.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalICMS()), 2));
        this.tfBaseCalculoICMSST.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getBaseCalculoICMSST()), 2));
        this.tfValorICMSST.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalICMSST()), 2));
        this.tfValorProdutos.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalDosProdutosServicos()), 2));
        this.tfValorFrete.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalFrete()), 2));
        this.tfValorSeguro.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalSeguro()), 2));
        this.tfValorDesconto.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalDesconto()), 2));
        this.tfValorOutrasDespesas.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getOutrasDespesasAcessorias()), 2));
        this.tfValorIpi.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalIPI()), 2));
        this.tfValorTotal.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalNFe()), 2));
    }

    /**
     * Saves the entry after three checks over lista. A bean without a product stops the loop and
     * the save. Items whose unit differs from the stock unit, and, when cost updating is checked,
     * items whose cost is at or above the sale price, each need a separate yes before saving. On
     * success the window closes; on failure it stays open, so the user can fix the data and retry.
     */
    private void finalizaEntrada() {
        if (lista != null && !lista.isEmpty()) {
            boolean erro = false;
            boolean avisoUnidadeCompra = false;
            boolean avisoPrecoCusto = false;
            // The flags are only gathered up to the first item without a product, but that case
            // returns before any question is asked.
            for (EntradaProdutoItemBean bean : lista) {
                if (!bean.getExiste()) {
                    MaximaAlert.aviso(this.stageManager, "Item '" + bean.getNumeroItem() + "': produto não cadastrado.");
                    erro = true;
                    break;
                }
                if (!bean.validaUnidade()) {
                    avisoUnidadeCompra = true;
                }
                if (ccbAtualizarCusto.isSelected()) {
                    // The comparison uses custoUnitario, the cost per stock unit, against the
                    // product's current sale price.
                    if (bean.getCustoUnitario().compareTo(bean.getProduto().getPrecoVenda()) >= 0) {
                        avisoPrecoCusto = true;
                    }
                }
            }
            if (erro) {
                return;
            }
            if (avisoUnidadeCompra) {
                boolean continuar = MaximaAlert.SIM_NAO(stageManager, "AVISO: Produto(s) com unidade de compra diferente da unidade de controle de estoque. Desejar continuar?");
                if (!continuar) {
                    return;
                }
            }
            if (avisoPrecoCusto) {
                boolean continuar = MaximaAlert.SIM_NAO(stageManager, "AVISO: Produto(s) com preço de custo maior ou igual ao preço de venda. Deseja continuar?");
                if (!continuar) {
                    return;
                }
            }
            // Each item is saved with the discounted invoice unit price as its cost and the
            // invoice quantity. The stock-unit conversion travels separately as the product's
            // factor, set inside createEntradaProdutoItem.
            List<EntradaProdutoItem> entradaProdutoItems = new ArrayList<>();
            lista.forEach((bean) -> {
                entradaProdutoItems.add(createEntradaProdutoItem(bean.getProduto(), bean.getPrecoUnitario(), bean.getPrecoVenda(), bean.getQuantidade(), bean.getCfopEntrada(), bean));
            });

            try {
                // Header and items go to the service in one call. createEntradaProduto rebuilds
                // the header from the current field text at this moment.
                entradaProdutoService.salva(createEntradaProduto(), entradaProdutoItems);
                MaximaAlert.informe(stageManager, "Entrada de produto cadastrada com sucesso.");
                // The window closed is the one holding the finish button, which is this import
                // screen.
                Stage form = (Stage) btnFinaliza.getScene().getWindow();
                form.close();
            } catch (MaximaException ex) {
                Logger.getLogger(EntradaProdutoFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Erro: Não foi possível salvar a entrada de produtos.\nCausa: " + ex.getMessage());
            }
        } else {
            MaximaAlert.aviso(stageManager, "Nenhum produto adicionado na lista.");
        }
    }

    private void cancelaEntrada() {

    }

    /**
     * Rebuilds the table from lista. The sort runs on lista itself using the bean's natural order,
     * so the sorted order also reaches finalizaEntrada and stays after the box is unchecked, until
     * inicializa rebuilds lista.
     */
    private void loadTabela() {
        this.entradaProdutoItemList.clear();
        if (ccbOrdemAlfabetica.isSelected()) {
            Collections.sort(lista);
        }
        this.entradaProdutoItemList.addAll(lista);
        this.tabela.setItems(entradaProdutoItemList);
    }

    /**
     * Binds each column to a bean property by getter name through PropertyValueFactory. Text
     * columns are centred and numeric ones formatted. Row styling marks each row by priority: no
     * product, then a code that matches neither the product's code nor its entry code, then a unit
     * mismatch, otherwise fine.
     */
    private void setColumnProperties() {
        this.colItem.setCellValueFactory(new PropertyValueFactory<>("numeroItem"));
        this.colReferencia.setCellValueFactory(new PropertyValueFactory<>("referencia"));
        this.colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        this.colProduto.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        this.colQuantidade.setCellValueFactory(new PropertyValueFactory<>("unidadeEstoque"));
        this.colUnidade.setCellValueFactory(new PropertyValueFactory<>("unidadeEntrada"));
        this.colEstoque.setCellValueFactory(new PropertyValueFactory<>("estoque"));
        this.colUnitario.setCellValueFactory(new PropertyValueFactory<>("custoUnitario"));
        this.colTotalItem.setCellValueFactory(new PropertyValueFactory<>("precoTotal"));
        this.colPrecoVenda.setCellValueFactory(new PropertyValueFactory<>("precoVenda"));
        this.colMargemCusto.setCellValueFactory(new PropertyValueFactory<>("margemLucroCusto"));
        this.colMargemVenda.setCellValueFactory(new PropertyValueFactory<>("margemLucroVenda"));
        this.colUnidade.setCellFactory(new ColumnCenterFormatter<>());
        this.colEstoque.setCellFactory(new ColumnCenterFormatter<>());
        this.colQuantidade.setCellFactory(new ColumnNumberFormatter<>());
        this.colUnitario.setCellFactory(new ColumnNumberFormatter<>());
        this.colTotalItem.setCellFactory(new ColumnNumberFormatter<>());
        this.colPrecoVenda.setCellFactory(new ColumnNumberFormatter<>());
        this.colMargemCusto.setCellFactory(new ColumnNumberFormatter<>());
        this.colMargemVenda.setCellFactory(new ColumnNumberFormatter<>());
        // TableView reuses row objects, so every branch sets an id, and an empty row also clears
        // its inline style, so a recycled row never keeps the previous item's marking.
        tabela.setRowFactory(view -> {
            final TableRow<EntradaProdutoItemBean> row = new TableRow<EntradaProdutoItemBean>() {
                @Override
                public void updateItem(EntradaProdutoItemBean item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null) {
                        setId(null);
                        setStyle("");
                    } else if (!item.getExiste()) {
                        System.out.println("---- nao existe: " + item.getCodigo());
                        setId("error");
                    } else if (!item.getCodigo().equals(item.getProduto().getCodigo()) && !item.getCodigo().equals(item.getProduto().getCodigoEntrada())) {
                        System.out.println("---- codigo diferente: " + item.getCodigo());
                        setId("error");
                    } else if (!item.validaUnidade()) {
                        if (item.getDescricao().contains("SERRANA")) {
                            System.out.println("=== erro unidade ===");
                        }
                        setId("aviso");
                    } else {
                        setId("not-error");
                    }
                }
            };
            return row;
        });
    }

    /**
     * Connects the buttons, the table's context menu and the sort checkbox. The checkbox listener
     * is an invalidation listener; loadTabela reads isSelected, which revalidates the property, so
     * the next toggle fires it again.
     */
    private void registraAcoes() {
        this.btnFinaliza.setOnAction(event -> {
            finalizaEntrada();
        });
        this.btnCancela.setOnAction(event -> {
            cancelaEntrada();
        });
        this.tabela.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {

            }
        });
        this.tabela.setContextMenu(getTableMenu());
        this.ccbOrdemAlfabetica.selectedProperty().addListener((evt) -> {
            loadTabela();
        });
    }

    /**
     * Opens the product form for the selected row: the matched product for editing, or a new
     * product prefilled from the invoice item. cadastroNovoProduto can return null when the unit
     * cannot be found or created. Afterwards the form's result is applied to the row and the table
     * is redrawn.
     */
    private void cadastraProduto() {
        EntradaProdutoItemBean bean = tabela.getSelectionModel().getSelectedItem();
        if (bean == null) {
            MaximaAlert.aviso(stageManager, "Nenhum item da tabela selecionado.");
            return;
        }
        Produto produto;
        if (bean.getExiste()) {
            produto = bean.getProduto();
        } else {
            produto = cadastroNovoProduto(bean);
        }

        try {
            Stage produtoForm = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoForm.fxml", "Cadastro de Produto");
            ProdutoFormController controller = (ProdutoFormController) produtoForm.getUserData();
            controller.inicializa(produto);
            produtoForm.showAndWait();
            // If the form fails to open, produto stays the prefilled object. It has no id, so
            // atualizaTabela ignores it and the row is unchanged.
            produto = controller.getProdutoCadastrado();
        } catch (IOException ex) {
            Logger.getLogger(EntradaProdutoImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o módulo de cadastro de produto ( ProdutoForm.fxml ).");
        }
        atualizaTabela(bean, produto);
        loadTabela();
    }

    /**
     * Applies a product to the bean with the same invoice item number and recomputes the values
     * that loadItens derives: stock-unit cost, unit texts, projected stock and sale price.
     * Products without an id are ignored, so only stored products can clear the missing-product
     * block. Unlike loadItens, the description is left as it is.
     */
    private void atualizaTabela(EntradaProdutoItemBean item, Produto produto) {
        if (produto == null || produto.getId() == null) {
            return;
        }
        // Only the first bean with a matching item number is updated, then the loop stops.
        for (EntradaProdutoItemBean bean : lista) {
            if (bean.getNumeroItem().equals(item.getNumeroItem())) {
                bean.setProduto(produto);
                bean.setExiste(Boolean.TRUE);
                BigDecimal custoUnitario = bean.getPrecoUnitario();
                if (produto != null) {
                    BigDecimal quantidadeAdicionarEstoque = bean.getQuantidade();
                    if (produto.getFatorConversaoEntrada() != null && produto.getFatorConversaoEntrada().compareTo(ZERO) > 0) {
                        quantidadeAdicionarEstoque = quantidadeAdicionarEstoque.multiply(produto.getFatorConversaoEntrada());
                        // The same conversion as in loadItens: total divided by invoice quantity
                        // times factor, 2 decimals, half-even.
                        custoUnitario = bean.getPrecoTotal().divide(quantidadeAdicionarEstoque, 2, RoundingMode.HALF_EVEN).setScale(2, RoundingMode.HALF_EVEN);
                    }
                    bean.setUnidadeEntrada(MaximaNumber.quantidadeToString(bean.getQuantidade()) + " x " + bean.getUnidade());
                    if (produto.getUnidade().getSigla().equalsIgnoreCase(bean.getUnidade())) {
                        bean.setUnidadeEstoque(MaximaNumber.quantidadeToString(bean.getQuantidade()) + " x " + produto.getUnidade().getSigla().toUpperCase());
                    } else {
                        bean.setUnidadeEstoque(MaximaNumber.quantidadeToString(quantidadeAdicionarEstoque) + " x " + produto.getUnidade().getSigla().toUpperCase());
                    }
                    bean.setEstoque(MaximaNumber.quantidadeToString(produto.getEstoqueAtual()) + " | " + MaximaNumber.quantidadeToString(produto.getEstoqueAtual().add(quantidadeAdicionarEstoque)));
                    bean.setPrecoVenda(produto.getPrecoVenda());
                } else {
                    bean.setUnidadeEntrada(MaximaNumber.quantidadeToString(bean.getQuantidade()) + " x " + bean.getUnidade());
                }
                bean.setCustoUnitario(custoUnitario);
                break;
            }
        }
    }

    /**
     * Builds an unsaved Produto from an invoice row for the product form to complete. Both the
     * product's unit and its entry unit come from the invoice unit's sigla, and a missing Unidade
     * is created with that sigla as its name. Stock starts at zero, and the last cost is the
     * discounted invoice unit price. The result is null only when the unit lookup or save fails,
     * after the user is warned.
     */
    private Produto cadastroNovoProduto(EntradaProdutoItemBean bean) {
        Produto produto = new Produto();
        produto.setNome(bean.getDescricao());
        produto.setNcm(bean.getNcm());
        produto.setCodigo(bean.getCodigo());
        produto.setReferencia(bean.getReferencia());

        Unidade unidade = null;
        try {
            unidade = unidadeService.getBySigla(bean.getUnidade());
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(EntradaProdutoImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
            return null;
        }

        if (unidade == null) {
            unidade = new Unidade();
            unidade.setNome(bean.getUnidade());
            unidade.setSigla(bean.getUnidade());
            try {
                unidade = unidadeService.save(unidade);
            } catch (MaximaException ex) {
                Logger.getLogger(EntradaProdutoImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível cadastrar o tipo de unidade.");
                return null;
            }
        }
        produto.setUnidade(unidade);
        produto.setEstoqueInicial(ZERO);
        produto.setEstoqueAtual(ZERO);
        produto.setEstoqueMinimo(ZERO);
        produto.setUltimoCusto(bean.getPrecoUnitario());
        // Storing the lookup code as both code and entry code lets existeProduto find this product
        // on the next import of the same item.
        produto.setCodigoEntrada(bean.getCodigo());
        produto.setUnidadeEntrada(unidade);

        // Fiscal defaults are looked up by the entry CFOP. When none exist, the user is told to
        // fill them by hand, but the product is still returned without them.
        ConfiguracaoFiscalEntradaSaida configuracaoFiscalEntradaSaida = configuracaoFiscalEntradaSaidaService.getByCfopEntrada(bean.getCfopEntrada());
        if (configuracaoFiscalEntradaSaida == null) {
            MaximaAlert.aviso(stageManager, "AVISO: Nenhuma configuração cadastrada para este CFOP de entrada.\nOs dados fiscais devem ser preenchidos manualmente.");
        } else {
            produto.setCfop(configuracaoFiscalEntradaSaida.getCfopSaida());
            produto.setCfopInterEstad(configuracaoFiscalEntradaSaida.getCfopSaidaInterEstadual());
            produto.setOrigem(configuracaoFiscalEntradaSaida.getOrigem());
            produto.setIcmsSN(configuracaoFiscalEntradaSaida.getCsosn());
            produto.setAliquotaCreditoICMS(configuracaoFiscalEntradaSaida.getAliquotaCreditoICMS());
            produto.setCofins(configuracaoFiscalEntradaSaida.getCofins());
            produto.setAliquotaCofins(configuracaoFiscalEntradaSaida.getAliquotaCofins());
            produto.setPis(configuracaoFiscalEntradaSaida.getPis());
            produto.setAliquotaPis(configuracaoFiscalEntradaSaida.getAliquotaPis());
            produto.setIpi(configuracaoFiscalEntradaSaida.getIpi());
            produto.setAliquotaIpi(configuracaoFiscalEntradaSaida.getAliquotaIpi());
        }
        return produto;
    }

    /**
     * Lets the user pick an existing product for the selected row. The chosen product's code is
     * overwritten with the row's lookup code and its entry code with the supplier reference, then
     * it is saved, so later imports of the same item match it by barcode or by entry code. The
     * table is redrawn even if the search window could not be opened or nothing was chosen.
     */
    private void vinculaProduto() {
        EntradaProdutoItemBean bean = this.tabela.getSelectionModel().getSelectedItem();
        if (bean == null) {
            MaximaAlert.aviso(this.stageManager, "Nenhum item da tabela selecionado.");
            return;
        }
        try {
            Stage form = new MaximaDialogFX().createWindowForm(stageManager, "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) form.getUserData();
            form.showAndWait();
            Produto produto = controller.getProdutoSelecionado();
            if (produto != null) {
                produto.setCodigo(bean.getCodigo());
                produto.setCodigoEntrada(bean.getReferencia());
                try {
                    // If this save throws, the user sees the message, but the row is still linked
                    // to the product as returned by the search, which already has an id.
                    produto = produtoService.save(produto);
                } catch (MaximaException maximaException) {
                    MaximaAlert.aviso(stageManager, maximaException.getMessage());
                }
                vinculados.put(bean.getNumeroItem(), produto);
                atualizaTabela(bean, produto);
            }
        } catch (IOException ex) {
            Logger.getLogger(EntradaMateriaPrimaImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo de pesquisa de matéria prima.");
        }
        loadTabela();
    }

    /**
     * Context menu offering "register/edit" and "link" on the selected row. Both actions read the
     * table's current selection.
     */
    private ContextMenu getTableMenu() {
        ContextMenu cm = new ContextMenu();
        MenuItem menuCadastraProduto = new MenuItem("Cadastrar/Editar Produto");
        menuCadastraProduto.setOnAction(event -> {
            cadastraProduto();
        });
        MenuItem menuVinculaMateriaPrima = new MenuItem("Vincular");
        menuVinculaMateriaPrima.setOnAction(event -> {
            vinculaProduto();
        });
        cm.getItems().add(menuCadastraProduto);
        cm.getItems().add(menuVinculaMateriaPrima);
        return cm;
    }

    private void carregaIcones() {
        MaximaIcone maximaIcone = new MaximaIcone();
        this.btnFinaliza.setGraphic(maximaIcone.getIconeConfirma());
        this.btnCancela.setGraphic(maximaIcone.cancel_24());
    }

    private void carregaCombos() {

    }

    private void carregaMascaras() {

    }

    /**
     * Maps one bean to the item that is saved. The description, code, reference and unit sigla
     * come from the product; the tax fields, CFOP, NCM, origin and note come from the invoice
     * bean. The quantity stays in the invoice unit, and the product's entry conversion factor is
     * stored next to it.
     */
    private EntradaProdutoItem createEntradaProdutoItem(Produto produto, BigDecimal precoCusto, BigDecimal precoVenda, BigDecimal quantidade, String cfop, EntradaProdutoItemBean bean) {
        EntradaProdutoItem item = new EntradaProdutoItem();
        item.setAtivo(Boolean.TRUE);
        item.setCfopEntrada(cfop);
        item.setDataOperacao(LocalDate.now());
        item.setDescricao(produto.getNome().toUpperCase());
        item.setNumItem(1);
        item.setProduto(produto);
        item.setPrecoCusto(precoCusto);
        item.setPrecoVenda(precoVenda);
        item.setQuantidade(quantidade);
        // The total cost is recomputed here rather than taken from the invoice. Example: 9.67 x 3
        // = 29.01, while the discounted invoice total was 29.00.
        item.setTotalCusto(item.getPrecoCusto().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        item.setUnidade(produto.getUnidade().getSigla());
        item.setCodigoBarras(produto.getCodigo());
        item.setReferencia(produto.getReferencia());
        item.setObservacao(bean.getObservacao());
        item.setCfopEntrada(bean.getCfopEntrada());
        item.setNcm(bean.getNcm());
        item.setOrigem(bean.getOrigem());
        item.setCst(bean.getCst());
        item.setCsosn(bean.getCsosn());
        item.setPis(bean.getPis());
        item.setCofins(bean.getCofins());
        item.setIpi(bean.getIpi());
        item.setAliquotaCreditoIcms(bean.getAliquotaCreditoIcms());
        item.setValorCreditoIcms(bean.getValorCreditoIcms());
        item.setBaseCalculoIcms(bean.getBaseCalculoIcms());
        item.setAliquotaIcms(bean.getAliquotaIcms());
        item.setValorIcms(bean.getValorIcms());
        item.setBaseCalculoPis(bean.getBaseCalculoPis());
        item.setAliquotaPis(bean.getAliquotaPis());
        item.setValorPis(bean.getValorPis());
        item.setBaseCalculoCofins(bean.getBaseCalculoCofins());
        item.setAliquotaCofins(bean.getAliquotaCofins());
        item.setValorCofins(bean.getValorCofins());
        item.setBaseCalculoIpi(bean.getBaseCalculoIpi());
        item.setAliquotaIpi(bean.getAliquotaIpi());
        item.setValorIpi(bean.getValorIpi());
        item.setFatorConversao(bean.getProduto().getFatorConversaoEntrada());
        return item;
    }

    /**
     * Reuses the header left by a failed save, or creates a new one, then fills every field from
     * the screen on each call. The money values are parsed back from the two-decimal text that
     * loadValoresTotais wrote. The supplier is whatever loadDadosFornecedor left, possibly null.
     */
    private EntradaProduto createEntradaProduto() {
        if (entradaProduto == null) {
            entradaProduto = new EntradaProduto();
        }
        entradaProduto.setAtualizarCusto(ccbAtualizarCusto.isSelected());
        entradaProduto.setDataEmissao(tfDataEmissao.getValue());
        entradaProduto.setDataEntrada(tfDataEntrada.getValue());
        entradaProduto.setDataOperacao(LocalDateTime.now());
        entradaProduto.setBaseCalculoIcms(MaximaNumber.moneyToBigDecimal(tfBaseCalculoICMS.getText()));
        entradaProduto.setValorIcms(MaximaNumber.moneyToBigDecimal(tfValorICMS.getText()));
        entradaProduto.setBaseCalculoIcmsSt(MaximaNumber.moneyToBigDecimal(tfBaseCalculoICMSST.getText()));
        entradaProduto.setValorIcmsSt(MaximaNumber.moneyToBigDecimal(tfValorICMSST.getText()));
        entradaProduto.setValorProdutos(ZERO);
        entradaProduto.setFrete(MaximaNumber.moneyToBigDecimal(tfValorFrete.getText()));
        entradaProduto.setSeguro(MaximaNumber.moneyToBigDecimal(tfValorSeguro.getText()));
        entradaProduto.setDesconto(MaximaNumber.moneyToBigDecimal(tfValorDesconto.getText()));
        entradaProduto.setDespesa(MaximaNumber.moneyToBigDecimal(tfValorOutrasDespesas.getText()));
        entradaProduto.setIpi(MaximaNumber.moneyToBigDecimal(tfValorIpi.getText()));
        entradaProduto.setTotal(MaximaNumber.moneyToBigDecimal(tfValorTotal.getText()));
        entradaProduto.setExcluida(Boolean.FALSE);
        entradaProduto.setFornecedor(fornecedor);
        entradaProduto.setHistorico("");
        entradaProduto.setHistoricoDespesa("");
        entradaProduto.setNumeroNota(MaximaUtils.getText(tfNumeroNota.getText()));
        entradaProduto.setNfeChaveAcesso(MaximaUtils.removeCaracteres(tfChaveAcessoNfe.getText()));
        return entradaProduto;
    }

    /**
     * Copies the item's ICMS, PIS, COFINS and IPI data into the bean. Every ICMS group is tested
     * in its own if, so if more than one were filled the later one would win. The normal-regime
     * groups set the CST, and the Simples Nacional groups set the CSOSN with a credit rate and
     * value only for 101 and 201. Groups 30 and 51 set only the CST and leave rates and values
     * unset, while 40 and 60 zero them.
     */
    private EntradaProdutoItemBean setImpostoItem(EntradaProdutoItemBean bean, NFNotaInfoItem item) {

        // Regime normal - ICMS CST
        if (item.getImposto().getIcms().getIcms00() != null) {
            bean.setAliquotaIcms(new BigDecimal(item.getImposto().getIcms().getIcms00().getPercentualAliquota()));
            bean.setBaseCalculoIcms(new BigDecimal(item.getImposto().getIcms().getIcms00().getValorBaseCalculo()));
            bean.setValorIcms(new BigDecimal(item.getImposto().getIcms().getIcms00().getValorTributo()));
            bean.setCst(item.getImposto().getIcms().getIcms00().getSituacaoTributaria());
        }
        if (item.getImposto().getIcms().getIcms10() != null) {
            bean.setAliquotaIcms(new BigDecimal(item.getImposto().getIcms().getIcms10().getPercentualAliquota()));
            bean.setBaseCalculoIcms(new BigDecimal(item.getImposto().getIcms().getIcms10().getValorBaseCalculo()));
            bean.setValorIcms(new BigDecimal(item.getImposto().getIcms().getIcms10().getValorTributo()));
            bean.setCst(item.getImposto().getIcms().getIcms10().getSituacaoTributaria());
        }
        if (item.getImposto().getIcms().getIcms20() != null) {
            bean.setAliquotaIcms(new BigDecimal(item.getImposto().getIcms().getIcms20().getPercentualAliquota()));
            bean.setBaseCalculoIcms(new BigDecimal(item.getImposto().getIcms().getIcms20().getValorBCICMS()));
            bean.setValorIcms(new BigDecimal(item.getImposto().getIcms().getIcms20().getValorTributo()));
            bean.setCst(item.getImposto().getIcms().getIcms20().getSituacaoTributaria());
        }
        if (item.getImposto().getIcms().getIcms30() != null) {
            bean.setCst(item.getImposto().getIcms().getIcms30().getSituacaoTributaria());
        }
        if (item.getImposto().getIcms().getIcms40() != null) {
            bean.setAliquotaIcms(ZERO);
            bean.setBaseCalculoIcms(ZERO);
            bean.setValorIcms(ZERO);
            bean.setCst(item.getImposto().getIcms().getIcms40().getSituacaoTributaria());
        }
        if (item.getImposto().getIcms().getIcms51() != null) {
            bean.setCst(item.getImposto().getIcms().getIcms51().getSituacaoTributaria());
        }
        if (item.getImposto().getIcms().getIcms60() != null) {
            bean.setAliquotaIcms(ZERO);
            bean.setBaseCalculoIcms(ZERO);
            bean.setValorIcms(ZERO);
            bean.setCst(item.getImposto().getIcms().getIcms60().getSituacaoTributaria());
        }
        // Group 70 is the only one that also fills the ICMS ST rate, base and value.
        if (item.getImposto().getIcms().getIcms70() != null) {
            bean.setAliquotaIcms(new BigDecimal(item.getImposto().getIcms().getIcms70().getPercentualAliquota()));
            bean.setBaseCalculoIcms(new BigDecimal(item.getImposto().getIcms().getIcms70().getValorBC()));
            bean.setValorIcms(new BigDecimal(item.getImposto().getIcms().getIcms70().getValorTributo()));
            bean.setAliquotaIcmsST(new BigDecimal(item.getImposto().getIcms().getIcms70().getPercentualAliquotaImpostoICMSST()));
            bean.setBaseCalculoIcmsST(new BigDecimal(item.getImposto().getIcms().getIcms70().getValorBCST()));
            bean.setValorIcmsST(new BigDecimal(item.getImposto().getIcms().getIcms70().getValorICMSST()));
            bean.setCst(item.getImposto().getIcms().getIcms70().getSituacaoTributaria());
        }
        // In group 90 the rate, base and value are read only when the rate is present; otherwise
        // all three are zero.
        if (item.getImposto().getIcms().getIcms90() != null) {
            if (item.getImposto().getIcms().getIcms90().getPercentualAliquota() != null) {
                bean.setAliquotaIcms(new BigDecimal(item.getImposto().getIcms().getIcms90().getPercentualAliquota()));
                bean.setBaseCalculoIcms(new BigDecimal(item.getImposto().getIcms().getIcms90().getValorBC()));
                bean.setValorIcms(new BigDecimal(item.getImposto().getIcms().getIcms90().getValorTributo()));
            } else {
                bean.setAliquotaIcms(ZERO);
                bean.setBaseCalculoIcms(ZERO);
                bean.setValorIcms(ZERO);
            }
            bean.setCst(item.getImposto().getIcms().getIcms90().getSituacaoTributaria());
        }

        // Simples Nacional
        if (item.getImposto().getIcms().getIcmssn101() != null) {
            bean.setAliquotaCreditoIcms(new BigDecimal(item.getImposto().getIcms().getIcmssn101().getPercentualAliquotaAplicavelCalculoCreditoSN()));
            bean.setValorCreditoIcms(new BigDecimal(item.getImposto().getIcms().getIcmssn101().getValorCreditoICMSSN()));
            bean.setCsosn(item.getImposto().getIcms().getIcmssn101().getSituacaoOperacaoSN());
        }
        if (item.getImposto().getIcms().getIcmssn102() != null) {
            bean.setCsosn(item.getImposto().getIcms().getIcmssn102().getSituacaoOperacaoSN());
        }
        if (item.getImposto().getIcms().getIcmssn201() != null) {
            bean.setAliquotaCreditoIcms(new BigDecimal(item.getImposto().getIcms().getIcmssn201().getPercentualAliquotaAplicavelCalculoCreditoSN()));
            bean.setValorCreditoIcms(new BigDecimal(item.getImposto().getIcms().getIcmssn201().getValorCreditoICMSSN()));
            bean.setCsosn(item.getImposto().getIcms().getIcmssn201().getSituacaoOperacaoSN());
        }
        if (item.getImposto().getIcms().getIcmssn202() != null) {
            bean.setCsosn(item.getImposto().getIcms().getIcmssn202().getSituacaoOperacaoSN());
        }
        if (item.getImposto().getIcms().getIcmssn500() != null) {
            bean.setCsosn(item.getImposto().getIcms().getIcmssn500().getSituacaoOperacaoSN());
        }
        if (item.getImposto().getIcms().getIcmssn900() != null) {
            bean.setCsosn(item.getImposto().getIcms().getIcmssn900().getSituacaoOperacaoSN());
        }

        // PIS
        if (item.getImposto().getPis() != null) {
            if (item.getImposto().getPis().getAliquota() != null) {
                bean.setPis(item.getImposto().getPis().getAliquota().getSituacaoTributaria());
                bean.setBaseCalculoPis(new BigDecimal(item.getImposto().getPis().getAliquota().getValorBaseCalculo()));
                bean.setAliquotaPis(new BigDecimal(item.getImposto().getPis().getAliquota().getPercentualAliquota()));
                bean.setValorPis(new BigDecimal(item.getImposto().getPis().getAliquota().getValorTributo()));
            } else {
                if (item.getImposto().getPis().getNaoTributado() != null) {
                    bean.setPis(item.getImposto().getPis().getNaoTributado().getSituacaoTributaria());
                }
                if (item.getImposto().getPis().getOutrasOperacoes() != null) {
                    bean.setPis(item.getImposto().getPis().getOutrasOperacoes().getSituacaoTributaria());
                }
                bean.setValorPis(ZERO);
            }
        } else {
            bean.setValorPis(ZERO);
        }

        // COFINS
        if (item.getImposto().getCofins() != null) {
            if (item.getImposto().getCofins().getAliquota() != null) {
                bean.setCofins(item.getImposto().getCofins().getAliquota().getSituacaoTributaria());
                bean.setBaseCalculoCofins(new BigDecimal(item.getImposto().getCofins().getAliquota().getValorBaseCalculo()));
                bean.setAliquotaCofins(new BigDecimal(item.getImposto().getCofins().getAliquota().getPercentualAliquota()));
                bean.setValorCofins(new BigDecimal(item.getImposto().getCofins().getAliquota().getValor()));
            } else {
                if (item.getImposto().getCofins().getNaoTributavel() != null) {
                    bean.setCofins(item.getImposto().getCofins().getNaoTributavel().getSituacaoTributaria());
                }
                if (item.getImposto().getCofins().getOutrasOperacoes() != null) {
                    bean.setCofins(item.getImposto().getCofins().getOutrasOperacoes().getSituacaoTributaria());
                }
                bean.setValorCofins(ZERO);
            }
        } else {
            bean.setValorCofins(ZERO);
        }

        // Taxed IPI always reads its value, while its base and rate are optional. Without a taxed
        // group, the non-taxed group is read for the CST and the value is zero.
        if (item.getImposto().getIpi() != null) {
            if (item.getImposto().getIpi().getTributado() != null) {
                bean.setIpi(item.getImposto().getIpi().getTributado().getSituacaoTributaria());
                if (item.getImposto().getIpi().getTributado().getValorBaseCalculo() != null) {
                    bean.setBaseCalculoIpi(new BigDecimal(item.getImposto().getIpi().getTributado().getValorBaseCalculo()));
                }
                if (item.getImposto().getIpi().getTributado().getPercentualAliquota() != null) {
                    bean.setAliquotaIpi(new BigDecimal(item.getImposto().getIpi().getTributado().getPercentualAliquota()));
                }
                bean.setValorIpi(new BigDecimal(item.getImposto().getIpi().getTributado().getValorTributo()));
            } else {
                bean.setIpi(item.getImposto().getIpi().getNaoTributado().getSituacaoTributaria());
                bean.setValorIpi(ZERO);
            }
        } else {
            bean.setValorIpi(ZERO);
        }
        return bean;
    }

    private void atualizaCodigo() {
        EntradaProdutoItemBean bean = this.tabela.getSelectionModel().getSelectedItem();
        if (bean == null) {
            MaximaAlert.aviso(this.stageManager, "Nenhum item da tabela selecionado.");
            return;
        }
        System.out.println("--- ean code: " + bean.getCodigo());
    }
}
