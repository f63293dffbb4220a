/*
 * Drives a JavaFX form that edits a parent product together with its list of per-size child
 * products, and saves them in one call. FXML injects the controls, Spring injects the services,
 * and initialize fills the combos, masks, table columns and button handlers. One of the inicializa
 * overloads must then run to set up the shared size list that the table shows. Handlers copy the
 * form into the shared produto field through getProduto before they act. salva validates, copies
 * the parent's common data onto every size entry and hands parent and sizes to
 * ProdutoService.salva, while sizes are added or edited in a child dialog and removed with the
 * Delete key.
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
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.CategoriaProdutoTamanho;
import br.com.jalrira.estoque.modelo.Produto;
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

import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;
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
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.input.MouseEvent;
import javafx.stage.Stage;

import javax.validation.ConstraintViolation;
import javax.validation.Validation;
import javax.validation.Validator;
import javax.validation.ValidatorFactory;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class ProdutoPorTamanhoFormController extends MaximaController implements Initializable {

    /**
     * Parent product shared by all handlers; getProduto creates it when null and otherwise
     * overwrites this same instance with the form values.
     */
    private Produto produto;
    /**
     * Per-size child products that back the table; it is null until one of the inicializa
     * overloads assigns a list, and salva refuses to save while it is empty.
     */
    private List<Produto> subProdutosTamanho;
    /**
     * Principal photo path, set by setProduto and written back by getProduto, so the photo
     * survives round trips through the form.
     */
    private String produtoFoto;
    /**
     * Configuration assigned only by the no-argument inicializa; validaForm reads its
     * getProdutoFiscal flag to decide whether fiscal fields are checked.
     */
    private Configuracao conf; 

    @Lazy
    @Autowired
    StageManager stageManager;

    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tabFiscal;
    @FXML
    private CheckBox cbAtivo;
    @FXML
    private CheckBox cbEstoqueNegativo;
    @FXML
    private CheckBox ccbBalanca;
    @FXML
    private CheckBox ccbAgrupar;
    @FXML
    private ComboBox<CategoriaProduto> cbCategoria;
    @FXML
    private ComboBox<Unidade> cbUnidade;
    @FXML
    private TextField tfId;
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
    private TextField tfCodigoNcm;
    @FXML
    private TextField tfCodigoCest;
    @FXML
    private TextField tfCfopDentroEstado;
    @FXML
    private TextField tfCfopForaEstado;
    @FXML
    private TextField tfAliquotaCreditoIcms;
    @FXML
    private TextField tfAliquotaIVA;
    @FXML
    private TextField tfAliquotaPis;
    @FXML
    private TextField tfAliquotaCofins;
    @FXML
    private TextField tfUltimaAlteracao;
    @FXML
    private TextField tfDescricao2;
    @FXML
    private TextField tfEstoqueInicial;
    @FXML
    private TextField tfEstoqueAtual;
    @FXML
    private TextField tfEstoqueMinimo;
    @FXML
    private Button btnCategoriaProdutoAdd;
    @FXML
    private Button btnSalva;
    @FXML
    private Button btnCodigo;
    @FXML
    private Button btnImage;
    @FXML
    private Button btnTamanhoAdd;
    @FXML
    private Button btnDadosFiscais;
    @FXML
    private Button btnVIncularProduto;

    @FXML
    private ComboBox<NFOrigem> cbOrigem;
    @FXML
    private ComboBox<NFNotaSituacaoOperacionalSimplesNacional> cbCSOSN;
    @FXML
    private ComboBox<NFNotaInfoSituacaoTributariaPIS> cbPis;
    @FXML
    private ComboBox<NFNotaInfoSituacaoTributariaCOFINS> cbCofins;

    @FXML
    private ImageView imagePrincipal;
    @FXML
    private TextArea txtComposicao;
    @FXML
    private TableView<Produto> tblProdutoTamanhos;
    @FXML
    private TableColumn<Produto, String> colTamanho;
    @FXML
    private TableColumn<Produto, BigDecimal> colEstoque;
    @FXML
    private TableColumn<Produto, BigDecimal> colValor;

    @Autowired
    CategoriaProdutoService categoriaProdutoService;
    @Autowired
    UnidadeService unidadeService;
    @Autowired
    NcmService ncmService;
    @Autowired
    ProdutoService produtoService;
    @Autowired
    ConfiguracaoService configuracaoService;

    @Override
    public void initialize(URL url, ResourceBundle rb) {

        carregaIcones();
        loadCombos();
        setMascaras();
        registraAcoes();
        setColumnProperties();

    }

    /**
     * Set-up for a new product: empty size list, configuration loaded, and grouping checked by
     * default.
     */
    @Override
    public void inicializa() {
        subProdutosTamanho = new ArrayList<>();
        conf = configuracaoService.load();
        ccbAgrupar.setSelected(true);
    }

    /**
     * Set-up for a given product; when it has an id, the stored version is reloaded so the form
     * shows persisted data, and its sizes come from listaProdutosTamanhos. With a null argument
     * the list stays empty and loadTabela clears nothing, leaving the table as it was.
     */
    public void inicializa(Produto novoProduto) {
        subProdutosTamanho = new ArrayList<>();
        produto = novoProduto;
        if (produto != null) {
            if (produto.getId() != null) {
                produto = produtoService.getById(produto.getId());
            }
            setProduto(produto);
            subProdutosTamanho = produtoService.listaProdutosTamanhos(produto);
        }
        loadTabela();
    }

    /**
     * Copies each product field into its control; the four rates are shown with two decimals,
     * matching the monetary masks on those fields. loadTabela runs even when the argument is null.
     */
    public void setProduto(Produto novoProduto) {
        produto = novoProduto;
        if (produto != null) {

            if (produto.getId() != null) {
                tfId.setText(produto.getId().toString());
            }
            cbAtivo.setSelected(produto.isAtivo());
            tfUltimaAlteracao.setText(MaximaDate.getDataHora(produto.getUltimaAlteracao()));
            tfNome.setText(produto.getNome());
            tfDescricao2.setText(produto.getObservacao());
            cbCategoria.getSelectionModel().select(produto.getCategoriaProduto());
            cbUnidade.getSelectionModel().select(produto.getUnidade());
            cbEstoqueNegativo.setSelected(produto.isEstoqueNegativo());
            tfCodigoBarras.setText(produto.getCodigo());
            tfCodigoInterno.setText(produto.getReferencia());
            tfCodigoNcm.setText(produto.getNcm());
            tfCodigoCest.setText(produto.getCest());
            tfCfopDentroEstado.setText(produto.getCfop());
            tfCfopForaEstado.setText(produto.getCfopInterEstad());
            cbOrigem.getSelectionModel().select(produto.getOrigem());
            cbCSOSN.getSelectionModel().select(produto.getIcmsSN());
            cbPis.getSelectionModel().select(produto.getPis());
            cbCofins.getSelectionModel().select(produto.getCofins());
            tfAliquotaCreditoIcms.setText(MaximaNumber.bigDecimalToString(produto.getAliquotaCreditoICMS(), 2));
            tfAliquotaIVA.setText(MaximaNumber.bigDecimalToString(produto.getAliquotaIVA(), 2));
            tfAliquotaPis.setText(MaximaNumber.bigDecimalToString(produto.getAliquotaPis(), 2));
            tfAliquotaCofins.setText(MaximaNumber.bigDecimalToString(produto.getAliquotaCofins(), 2));
            ccbBalanca.setSelected(produto.getBalanca());
            ccbAgrupar.setSelected(produto.getAgrupar());
            txtComposicao.setText(produto.getComposicao());
            produtoFoto = produto.getFotoPrincipal();

            // A null or empty photo path falls back to a fixed placeholder image path.
            String foto;
            if (produto.getFotoPrincipal() != null && !produto.getFotoPrincipal().isEmpty()) {
                foto = produto.getFotoPrincipal();
            } else {
                foto = "C:/Maxima/images/no-image.jpg";
            }
            this.exibeImagem(foto);

            tfNome.requestFocus();
        }

        loadTabela();
    }

    /**
     * Builds the parent from the controls into the shared instance, so references held elsewhere
     * see the update. Stock, price, cost, conversion factor, discount and commission on the parent
     * are forced to zero, because those values are kept on each size entry instead.
     */
    private Produto getProduto() {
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
        produto.setUltimoCusto(BigDecimal.ZERO);

        produto.setPrecoVenda(BigDecimal.ZERO);
        produto.setNcm(MaximaUtils.getText(tfCodigoNcm.getText()));
        produto.setCest(MaximaUtils.getText(tfCodigoCest.getText()));
        produto.setCfop(MaximaUtils.getText(tfCfopDentroEstado.getText()));
        produto.setCfopInterEstad(MaximaUtils.getText(tfCfopForaEstado.getText()));
        produto.setOrigem(cbOrigem.getSelectionModel().getSelectedItem());
        produto.setIcmsSN(cbCSOSN.getSelectionModel().getSelectedItem());
        produto.setPis(cbPis.getSelectionModel().getSelectedItem());
        produto.setCofins(cbCofins.getSelectionModel().getSelectedItem());
        // The masked rate text is parsed back to BigDecimal, the reverse of the two-decimal
        // formatting in setProduto.
        produto.setAliquotaCreditoICMS(MaximaNumber.moneyToBigDecimal(tfAliquotaCreditoIcms.getText()));
        produto.setAliquotaIVA(MaximaNumber.moneyToBigDecimal(tfAliquotaIVA.getText()));
        produto.setAliquotaPis(MaximaNumber.moneyToBigDecimal(tfAliquotaPis.getText()));
        produto.setAliquotaCofins(MaximaNumber.moneyToBigDecimal(tfAliquotaCofins.getText()));
        produto.setBalanca(ccbBalanca.isSelected());
        produto.setAgrupar(ccbAgrupar.isSelected());
        produto.setFotoPrincipal(produtoFoto);
        produto.setComposicao(MaximaUtils.getText(txtComposicao.getText()));
        produto.setEstoqueAtual(BigDecimal.ZERO);
        produto.setEstoqueInicial(BigDecimal.ZERO);
        produto.setEstoqueMinimo(BigDecimal.ZERO);
        produto.setPrecoVenda(BigDecimal.ZERO);
        produto.setUltimoCusto(BigDecimal.ZERO);
        produto.setFatorConversaoEntrada(BigDecimal.ZERO);
        produto.setDescontoPermitido(BigDecimal.ZERO);
        produto.setComissao(BigDecimal.ZERO);

        // The produto_fiscal setting defaults to "s"; any other value, compared without case,
        // disables fiscal validation here, and an empty NCM is then replaced by "0".
        boolean validarDadosFiscais = MaximaConfig.getInstance().getProperty("produto_fiscal", "s").equalsIgnoreCase("s");

        if (!validarDadosFiscais) {
            if (produto.getNcm() == null || produto.getNcm().isEmpty()) {
                produto.setNcm("0");
            }
        }

        return produto;
    }

    /**
     * Loads the image from a file path on disk; when the file is missing, a console message is
     * printed and the previous image stays shown.
     */
    private void exibeImagem(String foto) {
        try {
            InputStream stream = new FileInputStream(foto);
            Image image = new Image(stream);
            imagePrincipal.setImage(image);
        } catch (FileNotFoundException ex) {
            System.out.println("== ERRO: Arquivo 'C:/Maxima/images/no-image.jpg' não encontrado.");
        }
    }

    /**
     * Categories and units are read once, at initialization; the four fiscal combos list every
     * constant of the matching NF-e library enum.
     */
    private void loadCombos() {
        cbCategoria.setItems(FXCollections.observableArrayList(categoriaProdutoService.list()));
        cbUnidade.setItems(FXCollections.observableArrayList(unidadeService.list()));
        cbOrigem.setItems(FXCollections.observableArrayList(NFOrigem.values()));
        cbCSOSN.setItems(FXCollections.observableArrayList(NFNotaSituacaoOperacionalSimplesNacional.values()));
        cbPis.setItems(FXCollections.observableArrayList(NFNotaInfoSituacaoTributariaPIS.values()));
        cbCofins.setItems(FXCollections.observableArrayList(NFNotaInfoSituacaoTributariaCOFINS.values()));
    }

    private void carregaIcones() {
        btnSalva.setGraphic(new MaximaIcone().getIconeConfirma());
        btnCategoriaProdutoAdd.setGraphic(new MaximaIcone().getIconeNovo());
        btnCodigo.setGraphic(new MaximaIcone().getIconeAtualiza());
        btnCodigo.setGraphic(new MaximaIcone().getIconeAtualiza());
    }

    /**
     * The four rate fields get monetary masks, so their text is in the format that
     * moneyToBigDecimal parses in getProduto.
     */
    private void setMascaras() {
        MaximaMask.monetaryField(tfAliquotaCreditoIcms);
        MaximaMask.monetaryField(tfAliquotaIVA);
        MaximaMask.monetaryField(tfAliquotaPis);
        MaximaMask.monetaryField(tfAliquotaCofins);
    }

    /**
     * PropertyValueFactory reads each row's categoriaProdutoTamanho, precoVenda and estoqueAtual
     * getters. Only the stock column uses the number formatter; the value column keeps the default
     * cells and is just right-aligned.
     */
    private void setColumnProperties() {
        colTamanho.setCellValueFactory(new PropertyValueFactory<>("categoriaProdutoTamanho"));
        colValor.setCellValueFactory(new PropertyValueFactory<>("precoVenda"));
        colEstoque.setCellValueFactory(new PropertyValueFactory<>("estoqueAtual"));

        ColumnNumberFormatter numberFormatter = new ColumnNumberFormatter();
        colEstoque.setCellFactory(numberFormatter);
        colValor.setStyle("-fx-alignment: CENTER-RIGHT;");
        colEstoque.setStyle("-fx-alignment: CENTER-RIGHT;");
    }

    /**
     * Replaces the table items with a new observable copy of the list, so later changes to
     * subProdutosTamanho appear only after another call; a null list leaves the table untouched.
     */
    private void loadTabela() {

        if (subProdutosTamanho != null) {

            subProdutosTamanho.forEach(item -> {
                System.out.println("preco: " + item.getCodigo());

            });

            tblProdutoTamanhos.getItems().clear();
            tblProdutoTamanhos.setItems(FXCollections.observableArrayList(subProdutosTamanho));
        }
    }

    /**
     * Checks the shared produto field, so getProduto must have run first. Each basic check adds or
     * removes the "error" style class, and all of them run so every bad field is marked at once.
     * The fiscal checks run only when the basic ones pass.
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

        if (valido) {

            // Fiscal mode requires a known NCM, a four-character CFOP and all four tax combos.
            if (conf.getProdutoFiscal()) {

                if (produto.getNcm() != null && !produto.getNcm().isEmpty()) {

                    try {
                        // The NCM text is parsed as a long for the lookup, e.g. "61091000" becomes
                        // 61091000; text such as "6109.10" throws NumberFormatException and is
                        // treated the same as an unknown NCM.
                        Ncm ncm = ncmService.loadByNCM(Long.parseLong(produto.getNcm()));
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

                } else {

                    //obriga a tela estar na aba fiscal
                    tabPane.getSelectionModel().select(tabFiscal);

                    tfCodigoNcm.getStyleClass().add("error");
                    valido = false;
                }

                // Only the length is checked: "5102" passes, while "510" or a null CFOP fails.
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

                if (produto.getIcmsSN() == null) {
                    cbCSOSN.getStyleClass().add("error");
                    valido = false;
                } else {
                    cbCSOSN.getStyleClass().remove("error");
                }

                if (produto.getPis() == null) {
                    cbPis.getStyleClass().add("error");
                    valido = false;
                } else {
                    cbPis.getStyleClass().remove("error");
                }

                if (produto.getCofins() == null) {
                    cbCofins.getStyleClass().add("error");
                    valido = false;
                } else {
                    cbCofins.getStyleClass().remove("error");
                }

            } else {

                // Outside fiscal mode an empty NCM is filled on the product object with eight
                // zeros instead of being rejected.
                if (produto.getNcm() == null || produto.getNcm().isEmpty()) {
                    produto.setNcm("00000000");
                }
            }
        }

        return valido;
    }

    /**
     * Closes whichever window holds the name field, which is this form's stage.
     */
    private void fechaForm() {
        Stage stage = (Stage) tfNome.getScene().getWindow();
        stage.close();
    }

    /**
     * Refreshes produto from the form, then applies Bean Validation and validaForm; any failure
     * returns early with the form still open.
     */
    private void salva() {

        String mensagemError = "";
        produto = getProduto();
        ValidatorFactory factory = Validation.buildDefaultValidatorFactory();
        Validator validator = factory.getValidator();
        Set<ConstraintViolation<Produto>> violations = validator.validate(this.produto);

        if (!validaForm()) {
            return;
        }

        // Joins the violation messages, each followed by a newline; for example, messages "A" and
        // "B" become "A\nB\n".
        mensagemError = violations.stream()
                .map(violation -> violation.getMessage() + "\n")
                .reduce(mensagemError, String::concat);

        if (!mensagemError.isEmpty()) {
            MaximaAlert.aviso(stageManager, mensagemError);
            return;
        }

        // A product saved through this form needs at least one size entry.
        if (subProdutosTamanho.size() < 1) {
            MaximaAlert.aviso(stageManager, "Adicione um tamanho para o produto.");
            return;
        }

        // Propagates the parent's shared data onto every size; name, code, prices and stock stay
        // as each size entry set them.
        for (Produto obj : subProdutosTamanho) {

            obj.setObservacao(MaximaUtils.getText(this.produto.getObservacao()));
            obj.setAtivo(this.produto.isAtivo());
            obj.setEstoqueNegativo(this.produto.isEstoqueNegativo());
            obj.setCategoriaProduto(this.produto.getCategoriaProduto());
            obj.setUnidade(this.produto.getUnidade());
            obj.setReferencia(this.produto.getReferencia());
            obj.setNcm(this.produto.getNcm());
            obj.setCest(this.produto.getCest());
            obj.setCfop(this.produto.getCfop());
            obj.setCfopInterEstad(this.produto.getCfopInterEstad());
            obj.setOrigem(this.produto.getOrigem());
            obj.setIcmsSN(this.produto.getIcmsSN());
            obj.setPis(this.produto.getPis());
            obj.setCofins(this.produto.getCofins());
            obj.setAliquotaCreditoICMS(this.produto.getAliquotaCreditoICMS());
            obj.setAliquotaIVA(this.produto.getAliquotaIVA());
            obj.setAliquotaPis(this.produto.getAliquotaPis());
            obj.setAliquotaCofins(this.produto.getAliquotaCofins());
            obj.setBalanca(this.produto.getBalanca());
            obj.setAgrupar(this.produto.getAgrupar());
            obj.setFotoPrincipal(this.produto.getFotoPrincipal());
            obj.setComposicao(this.produto.getComposicao());
        }

        try {
            // Parent and sizes go to the service together; on MaximaException the message is shown
            // and the form stays open so the user can retry.
            produtoService.salva(this.produto, subProdutosTamanho);
            MaximaAlert.informe(stageManager, "Produto salvo com sucesso.");
            fechaForm();
        } catch (MaximaException ex) {
            Logger.getLogger(ProdutoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }
    }

    /**
     * Opens the product search modally; showAndWait blocks until it closes, and the dialog's
     * controller is read from the stage's user data.
     */
    private void vincularProdutoTamanho() {
        Stage formPesquisa = null;
        Produto produtoVinculado = null;
        try {
            formPesquisa = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/estoque/produto/ProdutoPesquisa.fxml", "Pesquisa de Produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) formPesquisa.getUserData();
            formPesquisa.showAndWait();
            produtoVinculado = controller.getProdutoSelecionado();

        } catch (IOException ex) {
            Logger.getLogger(ProdutoPorTamanhoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo para vincular produto.");
        }
        // The chosen product is edited as a size of the current parent, which is refreshed from
        // the form first.
        if (produtoVinculado != null) {
            produto = getProduto();
            formTamanho(produtoVinculado, produto);
        }
    }

    /**
     * The first parameter shadows the produto field; null opens the dialog for a new size entry.
     * After the dialog closes, a returned product either updates the matching entry or is
     * appended.
     */
    private void formTamanho(Produto produto, Produto produtoPai) {

        try {
            Stage stage = new MaximaDialogFX().createWindowForm(stageManager,
                    "/fxml/estoque/produto/ProdutoPorTamanhoItemForm.fxml", "Adicionar Tamanhos");

            ProdutoPorTamanhoItemFormController iformController = (ProdutoPorTamanhoItemFormController) stage.getUserData();
            iformController.inicializa(produto, produtoPai);
            stage.showAndWait();

            Produto produtoAdicionado = iformController.getProduto();
            if (produtoAdicionado != null) {
                System.out.println("=== produto adicionado id: " + produtoAdicionado.getId());
                boolean existeTamanho = false;
                for (Produto p : subProdutosTamanho) {

                    // A match needs the same size id; when both products have ids, the product ids
                    // must also be equal. For example, an unsaved entry of size 3 is matched by a
                    // new result of size 3, but saved products 10 and 11, both size 3, do not
                    // match, so 11 is appended. Every entry must have a size set, since its getter
                    // is dereferenced here.
                    if (Objects.equals(p.getCategoriaProdutoTamanho().getId(), produtoAdicionado.getCategoriaProdutoTamanho().getId())) {

                        // == se produto possui id, atualiza os itens 
                        if (produtoAdicionado.getId() != null && p.getId() != null) {
                            if (Objects.equals(produtoAdicionado.getId(), p.getId())) {
                                existeTamanho = true;
                            }
                        } else {
                            existeTamanho = true;
                        }
                    }

                    // On a match, only code, stock, cost and price are copied into the existing
                    // entry, and the search stops.
                    if (existeTamanho) {
                        p.setCodigo(produtoAdicionado.getCodigo());
                        p.setEstoqueAtual(produtoAdicionado.getEstoqueAtual());
                        p.setUltimoCusto(produtoAdicionado.getUltimoCusto());
                        p.setPrecoVenda(produtoAdicionado.getPrecoVenda());
                        break;
                    }

                }
                System.out.println("=== existe tamanho: " + existeTamanho);
                if (!existeTamanho) {
                    subProdutosTamanho.add(produtoAdicionado);
                    MaximaAlert.informe(stageManager, "Tamanho de produto salvo com sucesso.");
                }

            }
            // Runs even when nothing was appended, so values updated in place become visible.
            loadTabela();
        } catch (IOException ex) {
            Logger.getLogger(ProdutoController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo de cadastro de tamanhos por produto.");
        }
    }

    /**
     * The local variable shadows the field; the row and its own parent link are passed to
     * formTamanho for editing.
     */
    private void editaProduto() {

        Produto produto = tblProdutoTamanhos.getSelectionModel().getSelectedItem();
        if (produto == null) {
            MaximaAlert.aviso(stageManager, "Selecione um produto para editar.");
            return;
        }

        formTamanho(produto, produto.getProdutoPaiTamanho());
    }

    /**
     * A null argument means the selected row is used; with nothing selected the method returns
     * silently. The user must confirm, using the size's description.
     */
    private void deleteItem(Produto item) throws MaximaException {

        if (item == null) {
            item = tblProdutoTamanhos.getSelectionModel().getSelectedItem();
            if (item == null) {
                return;
            }
        }

        if (!MaximaAlert.SIM_NAO(stageManager,
                "Deseja remover o item: " + item.getCategoriaProdutoTamanho().getDescricao() + " ?")) {
            return;
        }
        // The service removal comes first; if it throws, the entry stays in both the list and the
        // table.
        produtoService.remove(item);
        subProdutosTamanho.remove(item);
        loadTabela();
        MaximaAlert.informe(stageManager, "Item removido com sucesso.");
    }

    /**
     * Opens the fiscal data search, undecorated and owned by this form's window; a selection fills
     * NCM, both CFOPs and the four tax combos, while CEST and the rates are left unchanged.
     */
    private void carregarDadosFiscais() {

        FiscalProduto fiscalProduto;
        Stage formPesquisa = null;
        try {

            formPesquisa = new MaximaDialogFX().createWindowUndecaredForm_(stageManager,
                    (Stage) btnDadosFiscais.getScene().getWindow(),
                    "/fxml/fiscal/produtoFiscal/FiscalProdutoPesquisa.fxml",
                    "Pesquisar Dados Fiscais");
            FiscalProdutoPesquisaController controller = (FiscalProdutoPesquisaController) formPesquisa.getUserData();
            formPesquisa.showAndWait();

            fiscalProduto = controller.getItemSelecionado();

        } catch (IOException ex) {
            Logger.getLogger(ProdutoFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: Erro ao abrir janela com os dados fiscais.");
            return;
        }

        if (fiscalProduto != null) {
            tfCodigoNcm.setText(fiscalProduto.getNcm());
            tfCfopDentroEstado.setText(fiscalProduto.getCfop());
            tfCfopForaEstado.setText(fiscalProduto.getCfopInterEstad());
            cbOrigem.getSelectionModel().select(fiscalProduto.getOrigem());
            cbCSOSN.getSelectionModel().select(fiscalProduto.getIcmsSN());
            cbPis.getSelectionModel().select(fiscalProduto.getPis());
            cbCofins.getSelectionModel().select(fiscalProduto.getCofins());

        }

    }

    private void registraAcoes() {

        btnDadosFiscais.setOnAction(evt -> {
            carregarDadosFiscais();
        });

        btnSalva.setOnAction(
                event -> {
                    salva();
                });

        // Refreshes the parent from the form, then requires a category with at least one
        // registered size before opening the size dialog for a new entry.
        btnTamanhoAdd.setOnAction(
                event -> {
                    produto = getProduto();

                    if (produto.getCategoriaProduto() != null) {

                        List<CategoriaProdutoTamanho> tamanhos = categoriaProdutoService
                                .listaCategoriaProdutoTamanhos(produto.getCategoriaProduto().getId());

                        if (tamanhos != null && !tamanhos.isEmpty()) {

                            formTamanho(null, produto);

                        } else {
                            MaximaAlert.aviso(stageManager, "Categoria selecionada não possui Tamanhos vinculados");
                        }
                    } else {
                        MaximaAlert.aviso(stageManager, "Selecione a categoria");
                    }
                }
        );

        btnVIncularProduto.setOnAction(evt -> {
            vincularProdutoTamanho();
        }
        );

        // Only a double click edits; the parent is refreshed from the form first.
        tblProdutoTamanhos.setOnMouseClicked((MouseEvent event) -> {
            if (event.getClickCount() == 2) {
                produto = getProduto();
                editaProduto();
            }
        });

        // The generated code goes only into the barcode field and reaches produto on the next
        // getProduto call.
        btnCodigo.setOnAction(evt -> {
            String codigo = produtoService.geraCodigo();
            tfCodigoBarras.setText(codigo);
        });

        // On the Delete key, a failed removal is only logged, with no alert to the user.
        tblProdutoTamanhos.setOnKeyPressed((KeyEvent event) -> {

            if (event.getCode() == KeyCode.DELETE) {
                try {
                    deleteItem(null);
                } catch (MaximaException ex) {
                    Logger.getLogger(ProdutoPorTamanhoFormController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }

        });
    }
}
