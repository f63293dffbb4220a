/*
 * Drives a JavaFX form that creates or edits a Produto together with its ingredient list, two
 * photos and its tax data, and saves them all through ProdutoService. initialize wires the combos,
 * masks and handlers once, inicializa() then loads the Configuracao and resets photos and
 * ingredients, and inicializa(Produto) reloads a persisted product and copies it into the fields.
 * On save, getProduto copies the fields back into the shared produto, validaForm and Bean
 * Validation check it, and the product, ingredients and photos go to the service in one call. The
 * conf field is set only in inicializa(), and the save path, the photo pickers and the cost price
 * handler all read it, so that call must come before the user interacts with the form.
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
import br.com.jalrira.core.MaximaImage;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoFoto;
import br.com.jalrira.estoque.modelo.ProdutoIngrediente;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.CategoriaProdutoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.fiscal.controller.FiscalProdutoPesquisaController;
import br.com.jalrira.fiscal.modelo.FiscalProduto;
import br.com.jalrira.fiscal.modelo.Ncm;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoImpostoTributacaoICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;
import com.fincatto.documentofiscal.nfe400.classes.NFRegimeTributario;

import java.awt.image.BufferedImage;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.Set;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.control.Button;
import javafx.scene.control.CheckBox;
import javafx.scene.control.ComboBox;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.stage.FileChooser;
import javafx.stage.Stage;
import javafx.util.Callback;

import javax.imageio.ImageIO;
import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ProdutoRegimeNormalFormController extends MaximaController implements Initializable {

    /**
     * Product being edited; null for a new product until getProduto creates it, and replaced by
     * the instance the service returns after a successful save, which getProdutoCadastrado hands
     * back.
     */
    private Produto produto;
    /**
     * Main photo, loaded from the service for a persisted product or created by carregaImagem;
     * null means no main photo, and it is passed to the service on every save whether it changed
     * or not.
     */
    private ProdutoFoto produtoFoto;
    /**
     * Second photo, handled like produtoFoto but loaded with getFoto and shown in imagePrincipal2.
     */
    private ProdutoFoto produtoFoto2;
    /**
     * Working ingredient list; addIngrediente and deleteIngrediente keep numeroItem as 1, 2, 3 and
     * so on in list order, and the table only shows a copy, so loadTabela must run after each
     * change.
     */
    private List<ProdutoIngrediente> ingredientes;
    /**
     * Configuracao loaded in inicializa(); its flags decide the NCM default, which fiscal checks
     * run, how cost edits recalculate prices and whether photos may be picked.
     */
    private Configuracao conf;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private CategoriaProdutoService categoriaProdutoService;
    @Autowired
    private UnidadeService unidadeService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private NcmService ncmService;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tabFiscal;
    @FXML
    private TextField tfId;
    @FXML
    private CheckBox cbAtivo;
    @FXML
    private CheckBox cbEstoqueNegativo;
    @FXML
    private CheckBox ccbServico;
    @FXML
    private CheckBox ccbBalanca;
    @FXML
    private CheckBox ccbAgrupar;
    @FXML
    private CheckBox ccbVendasExternas;
    @FXML
    private CheckBox ccbDestaque;
    @FXML
    private ComboBox<CategoriaProduto> cbCategoria;
    @FXML
    private Button btnCategoriaProdutoAdd;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnCodigo;
    @FXML
    private Button btnImage;
    @FXML
    private Button btnImage2;
    @FXML
    private Button btnIngredienteAdd;
    @FXML
    private Button btnDadosFiscais;
    @FXML
    private ComboBox<Unidade> cbUnidade;
    @FXML
    private ComboBox<Unidade> cbbUnidadeEntrada;
    @FXML
    private TextField tfNome;
    @FXML
    private TextField tfCodigoBarras;
    @FXML
    private TextField tfCodigoInterno;
    @FXML
    private TextField tfPrecoCusto;
    @FXML
    private TextField tfPrecoVenda;
    @FXML
    private TextField tfPreco2;
    @FXML
    private TextField tfEstoqueInicial;
    @FXML
    private TextField tfEstoqueAtual;
    @FXML
    private TextField tfEstoqueMinimo;
    @FXML
    private TextField tfCodigoNcm;
    @FXML
    private TextField tfCodigoCest;
    @FXML
    private TextField tfCfopDentroEstado;
    @FXML
    private TextField tfCfopForaEstado;
    @FXML
    private TextField tfAliquotaIcms;
    @FXML
    private TextField tfAliquotaCreditoIcms;
    @FXML
    private TextField tfAliquotaIVA;
    @FXML
    private TextField tfAliquotaPis;
    @FXML
    private TextField tfAliquotaCofins;
    @FXML
    private TextField tfDescontoPermitido;
    @FXML
    private TextField tfUltimaAlteracao;
    @FXML
    private TextField tfComissao;
    @FXML
    private TextField tfMargemCusto;
    @FXML
    private TextField tfMargemVenda;
    @FXML
    private TextField tfDescricao2;
    @FXML
    private TextField tfFatorConversaoEntrada;
    @FXML
    private TextField tfCodigoEntrada;
    @FXML
    private TextField tfQuantidadeMinimaVenda;
    @FXML
    private ComboBox<NFOrigem> cbOrigem;
    @FXML
    private ComboBox<NFNotaInfoImpostoTributacaoICMS> cbCSOSN;
    @FXML
    private ComboBox<NFNotaInfoSituacaoTributariaPIS> cbPis;
    @FXML
    private ComboBox<NFNotaInfoSituacaoTributariaCOFINS> cbCofins;
    @FXML
    private ImageView imagePrincipal;
    @FXML
    private ImageView imagePrincipal2;
    @FXML
    private TextArea txtComposicao;
    @FXML
    private TableView<ProdutoIngrediente> tabelaIngredientes;
    @FXML
    private TableColumn<Produto, String> colMateriaPrima;
    @FXML
    private TableColumn<Produto, BigDecimal> colQuantidade;

    /**
     * Método padrão da interface Initializable. Método chamado assim que o
     * formulario é inicializado (não deve ser chamado manualmente).
     *
     * @param url
     * @param rb
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        // Initial stock is disabled here; the remaining calls are independent setup steps that
        // only need the injected controls and services.
        tfEstoqueInicial.setDisable(true);
        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
        setColumnProperties();
    }

    /**
     * Returns the current produto: the saved instance after a successful save, otherwise whatever
     * was passed to inicializa or built by a failed save attempt, or null if neither happened.
     */
    public Produto getProdutoCadastrado() {
        return produto;
    }

    /**
     * Método que fecha este form.
     */
    private void fechaForm() {
        // Any node of the form leads to the same window; tfNome is used only to reach the Stage
        // that shows this form.
        Stage stage = (Stage) tfNome.getScene().getWindow();
        stage.close();
    }

    /**
     * Método que valida e salva o produto.
     */
    private void salva() {
        // Fields are copied into produto first because both the bean validator and validaForm
        // inspect the object, not the controls.
        produto = getProduto();

        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Produto>> violations = validator.validate(produto);

        // validaForm runs before the constraint messages are shown, so missing required fields are
        // highlighted first and the bean messages appear only once those pass; validaForm may also
        // default an empty NCM on produto.
        if (!validaForm()) {
            return;
        }

        String mensagemError = "";
        // Joins every constraint message with a trailing newline, so two violations give the first
        // message, a newline, the second message and another newline; an empty set leaves the
        // string empty and the save continues.
        mensagemError = violations.stream().map((obj) -> obj.getMessage() + "\n").reduce(mensagemError, String::concat);
        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return;
        }

        // compareTo is used so that 0.00 and 0 both count as zero, which equals would not do
        // because it also compares scale.
        if(produto.getPrecoVenda().compareTo(BigDecimal.ZERO) == 0) {
            if(!MaximaAlert.SIM_NAO(stageManager, "Deseja cadastrar o produto com preço de venda zerado?")) {
                return;
            }
        }
        
        try {
            // The service receives the product, the ingredient list and both photos in one call;
            // the returned product replaces the local one so callers see the persisted state.
            produto = produtoService.salva(produto, null, ingredientes, produtoFoto, produtoFoto2);
            MaximaAlert.informe(stageManager, "Produto salvo com sucesso.");
            fechaForm();
        } catch (MaximaException ex) {
            // On a service error the form stays open with its fields and produto intact, so the
            // user can correct the data and save again.
            Logger.getLogger(ProdutoRegimeNormalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Método que seta os dados da produto no formulario.
     */
    private void setProduto() {
        // Precondition: produto is non-null. Only a persisted product has stored ingredients and
        // photos to load; for a new one the ingredient list and photos already held by the fields
        // remain.
        if (produto.getId() != null) {
            tfId.setText(produto.getId().toString());
            ingredientes = produtoService.listaIngredientes(produto);
            produtoFoto = produtoService.getFotoPrincipal(produto.getId());
            produtoFoto2 = produtoService.getFoto(produto.getId());
        }
        
        cbAtivo.setSelected(produto.isAtivo());
        cbEstoqueNegativo.setSelected(produto.isEstoqueNegativo());
        tfUltimaAlteracao.setText(MaximaDate.getDataHora(produto.getUltimaAlteracao()));
        tfNome.setText(produto.getNome());
        tfDescricao2.setText(produto.getObservacao());
        cbCategoria.getSelectionModel().select(produto.getCategoriaProduto());
        cbUnidade.getSelectionModel().select(produto.getUnidade());
        tfCodigoBarras.setText(produto.getCodigo());
        tfCodigoInterno.setText(produto.getReferencia());
        tfPrecoCusto.setText(MaximaNumber.bigDecimalToString(produto.getUltimoCusto(), 2));
        tfMargemCusto.setText(MaximaNumber.bigDecimalToString(produto.getMargemLucroCusto(), 2));
        tfMargemVenda.setText(MaximaNumber.bigDecimalToString(produto.getMargemLucroVenda(), 2));
        tfPrecoVenda.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
        tfPreco2.setText(MaximaNumber.bigDecimalToString(produto.getPreco2(), 2));
        tfEstoqueInicial.setText(MaximaNumber.bigDecimalToString(produto.getEstoqueInicial(), 2));

        tfQuantidadeMinimaVenda.setText(MaximaNumber.bigDecimalToString(produto.getQuantidadeMinimaVenda(), 2));
        tfEstoqueAtual.setText(MaximaNumber.bigDecimalToString(produto.getEstoqueAtual(), 2));
        tfEstoqueMinimo.setText(MaximaNumber.bigDecimalToString(produto.getEstoqueMinimo(), 2));
        
        tfCodigoNcm.setText(produto.getNcm());
        tfCodigoCest.setText(produto.getCest());
        tfCfopDentroEstado.setText(produto.getCfop());
        tfCfopForaEstado.setText(produto.getCfopInterEstad());

        cbOrigem.getSelectionModel().select(produto.getOrigem());
        cbCSOSN.getSelectionModel().select(produto.getTributacaoICMS());
        cbPis.getSelectionModel().select(produto.getPis());
        cbCofins.getSelectionModel().select(produto.getCofins());

        tfAliquotaIcms.setText(MaximaNumber.bigDecimalToString(produto.getAliquotaICMS(), 2));
        // The credit ICMS rate always starts at zero, and getProduto does not read this field
        // back.
        tfAliquotaCreditoIcms.setText(MaximaNumber.bigDecimalToString(BigDecimal.ZERO, 2));
        tfAliquotaIVA.setText(MaximaNumber.bigDecimalToString(produto.getAliquotaIVA(), 2));
        tfAliquotaPis.setText(MaximaNumber.bigDecimalToString(produto.getAliquotaPis(), 2));
        tfAliquotaCofins.setText(MaximaNumber.bigDecimalToString(produto.getAliquotaCofins(), 2));
        tfDescontoPermitido.setText(MaximaNumber.bigDecimalToString(produto.getDescontoPermitido(), 2));
        tfComissao.setText(MaximaNumber.bigDecimalToString(produto.getComissao(), 2));
        ccbServico.setSelected(produto.getServico());
        ccbBalanca.setSelected(produto.getBalanca());
        ccbAgrupar.setSelected(produto.getAgrupar());
        // The conversion factor is shown with four decimals, unlike the two used for prices, stock
        // and rates, and is read back with quantidadeToBigDecimal.
        tfFatorConversaoEntrada.setText(MaximaNumber.bigDecimalToString(produto.getFatorConversaoEntrada(), 4));
        cbbUnidadeEntrada.getSelectionModel().select(produto.getUnidadeEntrada());
        tfCodigoEntrada.setText(produto.getCodigoEntrada());
        txtComposicao.setText(produto.getComposicao());
        ccbVendasExternas.setSelected(produto.getVendasExternas());
        ccbDestaque.setSelected(produto.getDestaque());

        // Photos are decoded from their stored bytes; with no photo the image views are left as
        // they were.
        if (produtoFoto != null) {
            exibeImagem(new ByteArrayInputStream(produtoFoto.getBytes()));
        }

        if (produtoFoto2 != null) {
            exibeImagem2(new ByteArrayInputStream(produtoFoto2.getBytes()));
        }

        tfNome.requestFocus();
    }

    /**
     * Método que retorna a produto digitada.
     *
     * @return
     */
    private Produto getProduto() {
        // Edits the existing instance in place so its id and any property this form does not show
        // survive; only a new product gets a fresh object.
        if (produto == null) {
            produto = new Produto();
        }
        
        produto.setNome(MaximaUtils.getText(tfNome.getText()));
        produto.setObservacao(MaximaUtils.getText(tfDescricao2.getText()));
        produto.setAtivo(cbAtivo.isSelected());
        produto.setEstoqueNegativo(cbEstoqueNegativo.isSelected());
        produto.setCategoriaProduto(cbCategoria.getSelectionModel().getSelectedItem());
        produto.setUnidade(cbUnidade.getSelectionModel().getSelectedItem());
        produto.setCodigo(MaximaUtils.getText(tfCodigoBarras.getText()));
        produto.setReferencia(MaximaUtils.getText(tfCodigoInterno.getText()));
        produto.setUltimoCusto(MaximaNumber.moneyToBigDecimal(tfPrecoCusto.getText()));
        produto.setPrecoVenda(MaximaNumber.moneyToBigDecimal(tfPrecoVenda.getText()));
        produto.setPreco2(MaximaNumber.moneyToBigDecimal(tfPreco2.getText()));
        produto.setEstoqueInicial(MaximaNumber.moneyToBigDecimal(tfEstoqueInicial.getText()));
        produto.setEstoqueAtual(MaximaNumber.moneyToBigDecimal(tfEstoqueAtual.getText()));
        produto.setEstoqueMinimo(MaximaNumber.moneyToBigDecimal(tfEstoqueMinimo.getText()));
        produto.setQuantidadeMinimaVenda(MaximaNumber.moneyToBigDecimal(tfQuantidadeMinimaVenda.getText()));
        produto.setNcm(MaximaUtils.getText(tfCodigoNcm.getText()));
        
        // When Configuracao does not require fiscal data, a null or empty NCM is replaced by eight
        // zeros.
        if ((produto.getNcm() == null || produto.getNcm().isEmpty()) && !conf.getProdutoFiscal()) {
            produto.setNcm("00000000");
        }
        
        produto.setCest(MaximaUtils.getText(tfCodigoCest.getText()));
        produto.setCfop(MaximaUtils.getText(tfCfopDentroEstado.getText()));
        produto.setCfopInterEstad(MaximaUtils.getText(tfCfopForaEstado.getText()));
        
        produto.setOrigem(cbOrigem.getSelectionModel().getSelectedItem());
        produto.setTributacaoICMS(cbCSOSN.getSelectionModel().getSelectedItem());
        
        produto.setPis(cbPis.getSelectionModel().getSelectedItem());
        produto.setCofins(cbCofins.getSelectionModel().getSelectedItem());
        produto.setAliquotaICMS(MaximaNumber.moneyToBigDecimal(tfAliquotaIcms.getText()));
        produto.setAliquotaIVA(MaximaNumber.moneyToBigDecimal(tfAliquotaIVA.getText()));
        produto.setAliquotaPis(MaximaNumber.moneyToBigDecimal(tfAliquotaPis.getText()));
        produto.setAliquotaCofins(MaximaNumber.moneyToBigDecimal(tfAliquotaCofins.getText()));
        produto.setDescontoPermitido(MaximaNumber.moneyToBigDecimal(tfDescontoPermitido.getText()));
        produto.setComissao(MaximaNumber.moneyToBigDecimal(tfComissao.getText()));
        produto.setServico(ccbServico.isSelected());
        produto.setUnidadeEntrada(cbbUnidadeEntrada.getSelectionModel().getSelectedItem());
        produto.setFatorConversaoEntrada(MaximaNumber.quantidadeToBigDecimal(tfFatorConversaoEntrada.getText()));
        produto.setCodigoEntrada(MaximaUtils.getText(tfCodigoEntrada.getText()));
        produto.setBalanca(ccbBalanca.isSelected());
        produto.setAgrupar(ccbAgrupar.isSelected());
        produto.setComposicao(MaximaUtils.getText(txtComposicao.getText()));
        produto.setVendasExternas(ccbVendasExternas.isSelected());
        produto.setDestaque(ccbDestaque.isSelected());
        
        // A second switch, the local produto_fiscal property with default "s", applies after the
        // Configuracao one; since that one already filled the NCM when fiscal data is off, this
        // branch only changes an NCM that is still empty, setting it to "0", for example when
        // Configuracao requires fiscal data but the property is "n".
        boolean validarDadosFiscais = MaximaConfig.getInstance().getProperty("produto_fiscal", "s").equalsIgnoreCase("s");
        if (!validarDadosFiscais) {
            if (produto.getNcm() == null || produto.getNcm().isEmpty()) {
                produto.setNcm("0");
            }
        }

        return produto;
    }

    /**
     * Resets per-opening state: photos and ingredients are cleared and the configuration is
     * reloaded, but produto is not reset here. Current stock becomes editable only when the global
     * setting allows stock changes, and grouping starts checked.
     */
    @Override
    public void inicializa() {
        if (MaximaConfig.getAlteraEstoque()) {
            tfEstoqueAtual.setDisable(false);
        }
        produtoFoto = null;
        produtoFoto2 = null;
        ingredientes = new ArrayList<>();
        
        conf = configuracaoService.load();
        
        ccbAgrupar.setSelected(true);
    }

    /**
     * Fills the form from an existing product, or leaves it blank for null. A product with an id
     * is re-read from the service so the form shows the stored state rather than the caller's
     * copy; setProduto may then replace the empty ingredient list set here, and loadTabela
     * refreshes the table in every case.
     */
    public void inicializa(Produto produto) {
        ingredientes = new ArrayList<>();
        this.produto = produto;
        if (this.produto != null) {
            if (this.produto.getId() != null) {
                this.produto = produtoService.getById(this.produto.getId());
            }
            setProduto();
        }
        loadTabela();
    }

    /**
     * Encodes the image with ImageIO in the named format into memory and returns the bytes; the
     * photo pickers use it to turn resized pictures into the byte arrays a ProdutoFoto stores.
     */
    public static byte[] toByteArray(BufferedImage bi, String format) throws IOException {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        ImageIO.write(bi, format, baos);
        byte[] bytes = baos.toByteArray();
        return bytes;
    }

    /**
     * Decodes the stream synchronously into a JavaFX Image and shows it in the main image view;
     * exibeImagem2 does the same for the second view.
     */
    private void exibeImagem(ByteArrayInputStream stream) {
        Image image = new Image(stream);
        imagePrincipal.setImage(image);
    }

    private void exibeImagem2(ByteArrayInputStream stream) {
        Image image = new Image(stream);
        imagePrincipal2.setImage(image);
    }

    /**
     * Monetary masks go on prices, stock quantities, rates and margins, matching the
     * moneyToBigDecimal reads in getProduto and the calculation methods; tfAliquotaIcms and
     * tfFatorConversaoEntrada get no mask here.
     */
    private void setMascaras() {
        MaximaMask.monetaryField(tfPrecoCusto);
        MaximaMask.monetaryField(tfPrecoVenda);
        MaximaMask.monetaryField(tfPreco2);
        MaximaMask.monetaryField(tfEstoqueInicial);
        MaximaMask.monetaryField(tfEstoqueAtual);
        MaximaMask.monetaryField(tfEstoqueMinimo);
        MaximaMask.monetaryField(tfQuantidadeMinimaVenda);
        MaximaMask.monetaryField(tfAliquotaCreditoIcms);
        MaximaMask.monetaryField(tfAliquotaIVA);
        MaximaMask.monetaryField(tfAliquotaPis);
        MaximaMask.monetaryField(tfAliquotaCofins);
        MaximaMask.monetaryField(tfDescontoPermitido);
        MaximaMask.monetaryField(tfComissao);
        MaximaMask.monetaryField(tfMargemCusto);
        MaximaMask.monetaryField(tfMargemVenda);
    }

    /**
     * Each unit combo gets its own list from a separate service call; the tax combos list every
     * constant of their fiscal enums.
     */
    private void loadCombos() {
        cbCategoria.setItems(FXCollections.observableArrayList(categoriaProdutoService.list()));
        cbUnidade.setItems(FXCollections.observableArrayList(unidadeService.list()));
        cbbUnidadeEntrada.setItems(FXCollections.observableArrayList(unidadeService.list()));
        cbOrigem.setItems(FXCollections.observableArrayList(NFOrigem.values()));
        cbCSOSN.setItems(FXCollections.observableArrayList(NFNotaInfoImpostoTributacaoICMS.values()));
        cbPis.setItems(FXCollections.observableArrayList(NFNotaInfoSituacaoTributariaPIS.values()));
        cbCofins.setItems(FXCollections.observableArrayList(NFNotaInfoSituacaoTributariaCOFINS.values()));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnCategoriaProdutoAdd.setGraphic(new MaximaIcone().getIconeNovo());
        btnCodigo.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    /**
     * All event handlers are attached once here; the cost handler, the photo pickers and the save
     * button read conf, which only inicializa() sets.
     */
    private void registraAcoes() {
        btnDadosFiscais.setOnAction(evt -> carregarDadosFiscais());

        // Delete on the ingredient table removes the selected row through deleteIngrediente.
        tabelaIngredientes.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteIngrediente();
            }
        });

        btnIngredienteAdd.setOnAction(evt -> addIngrediente());

        // Typing in the initial stock copies its text into current stock, keeping both equal while
        // initial stock is entered.
        tfEstoqueInicial.setOnKeyReleased(event -> tfEstoqueAtual.setText(tfEstoqueInicial.getText()));
        btnSalva.setOnAction(t -> salva());
        btnImage.setOnAction(evt -> carregaImagem());
        btnImage2.setOnAction(evt -> carregaImagem2());
        
        // Editing the cost follows the configured rule: with price updating on, the sale price is
        // recomputed from cost and margin; otherwise the sale price is kept and the margins are
        // recomputed.
        tfPrecoCusto.setOnKeyReleased(evt -> {
            if(conf.getAlteraPrecoVenda() == true) {
                calculaPrecoVenda();
            }else {
                calculaMargem();
            }
        });
        
        // Editing the sale price recomputes both margins, and editing the cost margin recomputes
        // the sale price; the sale margin field has no handler and is only written by
        // calculaMargem.
        tfPrecoVenda.setOnKeyReleased(evt -> calculaMargem());
        tfMargemCusto.setOnKeyReleased(evt -> calculaPrecoVenda());

        // One generated code fills both the barcode and the internal reference.
        btnCodigo.setOnAction(evt -> {
            String codigo = produtoService.geraCodigo();
            tfCodigoBarras.setText(codigo);
            tfCodigoInterno.setText(codigo);
        });

        btnCategoriaProdutoAdd.setOnAction(evt -> addCategoria());
    }
    
    /**
     * Opens the fiscal data search as an undecorated dialog owned by this window and, if the user
     * picks an entry, copies its NCM, CFOPs, origin, ICMS, PIS and COFINS into the fields; CEST
     * and the rate fields are left as they are.
     */
    private void carregarDadosFiscais() {
        FiscalProduto fiscalProduto;
        Stage formPesquisa;
        FiscalProdutoPesquisaController controller;
        try {
            formPesquisa = new MaximaDialogFX().createWindowUndecaredForm_(stageManager,
                    (Stage) btnDadosFiscais.getScene().getWindow(),
                    "/fxml/fiscal/produtoFiscal/FiscalProdutoPesquisa.fxml",
                    "Pesquisar Dados Fiscais");
            // The search controller is taken from the stage's user data before showing, because
            // showAndWait blocks until the dialog closes and the selection is read afterwards.
            controller = (FiscalProdutoPesquisaController) formPesquisa.getUserData();
            formPesquisa.showAndWait();
            fiscalProduto = controller.getItemSelecionado();
        } catch (IOException ex) {
            Logger.getLogger(ProdutoRegimeNormalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Erro ao abrir janela com os dados fiscais.");
            return;
        }

        // A null selection means the dialog closed without a choice, so the form is not touched.
        if(fiscalProduto != null) {
            tfCodigoNcm.setText(fiscalProduto.getNcm());
            tfCfopDentroEstado.setText(fiscalProduto.getCfop());
            tfCfopForaEstado.setText(fiscalProduto.getCfopInterEstad());
            cbOrigem.getSelectionModel().select(fiscalProduto.getOrigem());
            cbCSOSN.getSelectionModel().select(fiscalProduto.getTributacaoICMS());
            cbPis.getSelectionModel().select(fiscalProduto.getPis());
            cbCofins.getSelectionModel().select(fiscalProduto.getCofins());
        }
    }

    /**
     * Removes the selected ingredient and renumbers the rest. The match is by numeroItem, which
     * the renumbering keeps unique, rather than by reference.
     */
    private void deleteIngrediente() {
        ProdutoIngrediente ingrediente = tabelaIngredientes.getSelectionModel().getSelectedItem();
        if (ingrediente == null) {
            return;
        }
        int cont = 0;
        for (ProdutoIngrediente ing : this.ingredientes) {
            if (ingrediente.getNumeroItem().equals(ing.getNumeroItem())) {
                this.ingredientes.remove(cont);
                // Leaving the loop right after remove stops the for-each from continuing over a
                // list that has just changed, which could throw ConcurrentModificationException.
                break;
            }
            cont++;
        }
        // Renumbering closes the gap: deleting item 2 from items 1, 2, 3 leaves 1, 3, which become
        // 1, 2.
        cont = 1;
        for (ProdutoIngrediente ing : this.ingredientes) {
            ing.setNumeroItem(cont);
            cont++;
        }
        loadTabela();
    }

    /**
     * Opens the ingredient dialog with nothing to edit; a null result after it closes means the
     * user cancelled and the list is unchanged.
     */
    private void addIngrediente() {
        try {
            Stage form = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/estoque/produto/IngredienteForm.fxml",
                    "Adicionar ingrediente");
            ProdutoIngredienteFormController controller = (ProdutoIngredienteFormController) form.getUserData();
            controller.inicializa(null);
            form.showAndWait();
            ProdutoIngrediente ingrediente = controller.getIngrediente();
            if (ingrediente != null) {
                if (this.ingredientes == null) {
                    this.ingredientes = new ArrayList<>();
                }
                // The new item takes the number after the current count, so with two ingredients
                // it becomes item 3, keeping the numbering contiguous.
                ingrediente.setNumeroItem(this.ingredientes.size() + 1);
                this.ingredientes.add(ingrediente);
                loadTabela();
            }
        } catch (IOException ex) {
            Logger.getLogger(ProdutoRegimeNormalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo de adicionar ingrediente.");
        }
    }

    /**
     * Lets the user pick the main photo; the photo directory must be configured, although the
     * chosen bytes are only kept in produtoFoto here and sent to the service on save.
     */
    private void carregaImagem() {
        if (conf.getProdutoDiretorioFoto() == null || conf.getProdutoDiretorioFoto().isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: Diretório de imagens do produto não configurado.");
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Selecionar imagem produto");
        // The filter labelled JPG accepts both .jpg and .png files.
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("JPG", "*.jpg", "*.png");
        chooser.getExtensionFilters().add(filter);

        File file = chooser.showOpenDialog(btnImage.getScene().getWindow());
        if (file != null) {
            try {
                BufferedImage inputImage = ImageIO.read(file);
                // The picture is passed to MaximaImage.resizeImage with 1080 by 1080 and always
                // re-encoded as JPEG, and the preview is built from those same bytes, so what is
                // shown is what will be saved.
                BufferedImage outputImage = MaximaImage.resizeImage(inputImage, 1080, 1080);
                byte[] bytes = toByteArray(outputImage, "jpg");
                exibeImagem(new ByteArrayInputStream(bytes));
                // An existing ProdutoFoto is reused so a stored photo is replaced in that same
                // object; a read or encode failure is only logged and the previous image stays.
                if (produtoFoto == null) {
                    produtoFoto = new ProdutoFoto();
                }
                produtoFoto.setBytes(bytes);
            } catch (IOException ex) {
                Logger.getLogger(ProdutoRegimeNormalFormController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Same flow as carregaImagem for the second photo, writing produtoFoto2 and imagePrincipal2;
     * the file dialog is owned by the window of btnImage, which is this same form.
     */
    private void carregaImagem2() {
        if (conf.getProdutoDiretorioFoto() == null || conf.getProdutoDiretorioFoto().isEmpty()) {
            MaximaAlert.aviso(stageManager, "AVISO: Diretório de imagens do produto não configurado.");
            return;
        }
        FileChooser chooser = new FileChooser();
        chooser.setTitle("Selecionar imagem produto");
        FileChooser.ExtensionFilter filter = new FileChooser.ExtensionFilter("JPG", "*.jpg", "*.png");
        chooser.getExtensionFilters().add(filter);

        File file = chooser.showOpenDialog(btnImage.getScene().getWindow());
        if (file != null) {
            try {
                BufferedImage inputImage = ImageIO.read(file);
                BufferedImage outputImage = MaximaImage.resizeImage(inputImage, 1080, 1080);
                byte[] bytes = toByteArray(outputImage, "jpg");
                exibeImagem2(new ByteArrayInputStream(bytes));
                if (produtoFoto2 == null) {
                    produtoFoto2 = new ProdutoFoto();
                }
                produtoFoto2.setBytes(bytes);
            } catch (IOException ex) {
                Logger.getLogger(ProdutoRegimeNormalFormController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    private void setColumnProperties() {
        // Cells read materiaPrima and quantidade from each ProdutoIngrediente row by property
        // name, and the quantity column renders them through ColumnNumberFormatter, hence the raw
        // Callback cast.
        this.colMateriaPrima.setCellValueFactory(new PropertyValueFactory("materiaPrima"));
        this.colQuantidade.setCellValueFactory(new PropertyValueFactory("quantidade"));
        ColumnNumberFormatter numberFormatter = new ColumnNumberFormatter();
        this.colQuantidade.setCellFactory((Callback) numberFormatter);
    }

    /**
     * Shows a fresh observable copy of ingredientes, so the table never changes the working list
     * and must be reloaded after each change; a null list is replaced by an empty one first.
     */
    private void loadTabela() {
        if (this.ingredientes == null) {
            this.ingredientes = new ArrayList<>();
        }
        ObservableList<ProdutoIngrediente> lista = FXCollections.observableArrayList(this.ingredientes);
        tabelaIngredientes.setItems(lista);
    }

    /**
     * Opens the category form for a new category and, after it closes, reloads all categories so
     * one created there can be chosen; the reload runs even when the dialog was cancelled.
     */
    private void addCategoria() {
        try {
            Stage form = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/estoque/categoriaProduto/CategoriaProdutoForm.fxml",
                    "Cadastro de Categoria de Produto");
            CategoriaProdutoFormController controller = (CategoriaProdutoFormController) form.getUserData();
            controller.inicializa(null);
            form.showAndWait();
            cbCategoria.setItems(FXCollections.observableArrayList(categoriaProdutoService.list()));
        } catch (IOException ex) {
            Logger.getLogger(ProdutoRegimeNormalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Não foi possível abrir o módulo de cadastro de categoria de produto.");
        }
    }

    /**
     * Computes the sale price as cost plus the cost margin percent: cost 10,00 with margin 25,00
     * gives 10 + 10 × 0.25 = 12,50, rounded half-even to two decimals.
     */
    private void calculaPrecoVenda() {
        BigDecimal precoCusto = MaximaNumber.moneyToBigDecimal(tfPrecoCusto.getText());
        BigDecimal margem = MaximaNumber.moneyToBigDecimal(tfMargemCusto.getText());

        // A missing, zero or negative cost or margin writes 0,00 as the sale price instead of
        // computing one.
        if (precoCusto == null || margem == null || precoCusto.compareTo(BigDecimal.ZERO) <= 0 || margem.compareTo(BigDecimal.ZERO) <= 0) {
            tfPrecoVenda.setText("0,00");
            return;
        }

        // Dividing by 100 always gives a terminating decimal, so this unscaled divide cannot fail
        // on a repeating result.
        BigDecimal precoVenda = precoCusto
                .add(precoCusto.multiply(margem.divide(new BigDecimal(100))))
                .setScale(2, RoundingMode.HALF_EVEN);

        tfPrecoVenda.setText(MaximaNumber.bigDecimalToString(precoVenda, 2));
    }

    /**
     * Derives both margins from the cost and sale fields: the cost margin is profit over cost and
     * the sale margin is profit over sale price, both as percentages.
     */
    private void calculaMargem() {
        BigDecimal precoCusto = MaximaNumber.moneyToBigDecimal(tfPrecoCusto.getText());
        BigDecimal precoVenda = MaximaNumber.moneyToBigDecimal(tfPrecoVenda.getText());

        // If either price is missing, zero or negative, both margins show 0,00; a sale price below
        // cost is accepted and yields negative margins, for example cost 10 and sale 8 give -20,00
        // and -25,00.
        if (precoCusto == null || precoVenda == null || precoCusto.compareTo(BigDecimal.ZERO) <= 0 || precoVenda.compareTo(BigDecimal.ZERO) <= 0) {
            tfMargemCusto.setText("0,00");
            tfMargemVenda.setText("0,00");
            return;
        }

        // Cost margin: cost 10 and sale 15 give 5 × 100 / 10 = 50,00, rounded half-even to two
        // decimals.
        BigDecimal margemCusto = precoVenda.subtract(precoCusto)
                .multiply(new BigDecimal("100"))
                .divide(precoCusto, 2, RoundingMode.HALF_EVEN);

        BigDecimal lucro = precoVenda.subtract(precoCusto);
        // Sale margin rounds with UP, away from zero: the same cost 10 and sale 15 give 500 / 15 =
        // 33.333, shown as 33,34.
        BigDecimal margemVenda = lucro
                .multiply(new BigDecimal("100"))
                .divide(precoVenda, 2, RoundingMode.UP);

        tfMargemCusto.setText(MaximaNumber.bigDecimalToString(margemCusto, 2));
        tfMargemVenda.setText(MaximaNumber.bigDecimalToString(margemVenda, 2));
    }

    /**
     * Método que retorna se o formulario de produto esta preenchido
     * corretamente.
     *
     * @return boolean
     */
    private boolean validaForm() {
        
        // Checks the values already copied into produto, marking each failing control with the
        // error style class and removing it from controls that now pass; every problem in a group
        // is collected rather than stopping at the first.
        boolean valido = true;

        if (produto.getNome() == null || produto.getNome().isEmpty()) {
            tfNome.getStyleClass().add("error");
            valido = false;
        } else {
            tfNome.getStyleClass().remove("error");
        }
        
        if (produto.getCategoriaProduto()== null) {
            cbCategoria.getStyleClass().add("error");
            valido = false;
        } else {
            cbCategoria.getStyleClass().remove("error");
        }
        
        if (produto.getUnidade()== null) {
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
        
        // Fiscal checks run only once name, category, unit and barcode are all present, so their
        // alerts never appear together with basic gaps.
        if(valido == false) {
            return valido;
        }
        
        // Fiscal data is required only when Configuracao asks for it and the product is not a
        // service.
        if (conf.getProdutoFiscal() && !produto.getServico()) {
            if (produto.getNcm() == null || produto.getNcm().isEmpty()) {
                // An empty NCM also switches to the fiscal tab so the highlighted field is
                // visible.
                tabPane.getSelectionModel().select(tabFiscal);
                tfCodigoNcm.getStyleClass().add("error");
                valido = false;
            } else {
                Ncm ncm;
                try {
                    // The NCM is looked up by its numeric value, so leading zeros are dropped:
                    // 01012100 is searched as 1012100. Text with dots or letters fails parsing and
                    // is reported the same way as an unknown code.
                    ncm = ncmService.loadByNCM(Long.parseLong(produto.getNcm()));
                    if (ncm == null) {
                        MaximaAlert.aviso(stageManager, "NCM informado não é válido");
                        tfCodigoNcm.getStyleClass().add("error");
                        valido = false;
                    } else {
                        tfCodigoNcm.getStyleClass().remove("error");
                    }
                } catch (NumberFormatException numberFormatException) {
                    MaximaAlert.aviso(stageManager, "NCM informado não é válido");
                    tfCodigoNcm.getStyleClass().add("error");
                    valido = false;
                }
            }
            // The in-state CFOP must be exactly four characters; the interstate CFOP is not
            // checked.
            if (produto.getCfop() == null || produto.getCfop().length() != 4) {
                tfCfopDentroEstado.getStyleClass().add("error");
                valido = false;
            } else {
                tfCfopDentroEstado.getStyleClass().remove("error");
            }
            if (produto.getOrigem() == null) {
                cbOrigem.getStyleClass().add("error");
                valido = false;
            } else {
                cbOrigem.getStyleClass().remove("error");
            }
            // The ICMS combo is checked against a different property depending on the company
            // regime: tributacaoICMS outside Simples Nacional, icmsSN under it.
            // conf.getEmpresaNFe() must be non-null here.
            if (!conf.getEmpresaNFe().getRegime().equals(NFRegimeTributario.SIMPLES_NACIONAL)) {
                if (produto.getTributacaoICMS()== null) {
                    cbCSOSN.getStyleClass().add("error");
                    valido = false;
                } else {
                    cbCSOSN.getStyleClass().remove("error");
                }
            } else {
                if (produto.getIcmsSN() == null){
                    cbCSOSN.getStyleClass().add("error");
                    valido = false;
                } else {
                    cbCSOSN.getStyleClass().remove("error");
                }
            }
            if(produto.getPis()== null) {
                cbPis.getStyleClass().add("error");
                valido = false;
            } else {
                cbPis.getStyleClass().remove("error");
            }
            if(produto.getCofins()== null) {
                cbCofins.getStyleClass().add("error");
                valido = false;
            } else {
                cbCofins.getStyleClass().remove("error");
            }
        }else {
            // Without the fiscal requirement, or for a service, an empty NCM is defaulted to eight
            // zeros and the form still counts as valid.
            if(produto.getNcm() == null || produto.getNcm().isEmpty()){
                produto.setNcm("00000000");
            }
        }
        
        return valido;
    }
}
