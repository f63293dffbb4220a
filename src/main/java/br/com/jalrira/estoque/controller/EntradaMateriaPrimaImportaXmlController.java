/*
 * Imports an electronic invoice (NF-e), already parsed into an NFNotaInfo, as a raw-material stock
 * entry in a JavaFX window. inicializa fills the header fields, finds or creates the supplier by
 * CNPJ, shows the invoice totals and builds one table row bean per invoice item, copying tax data
 * from the item's ICMS, PIS, COFINS and IPI groups. A row whose material is not found by code can
 * be fixed from a context menu, either by opening the material registration form or by linking an
 * existing material. After either action the whole table is rebuilt from the invoice. Finalizing
 * requires every row to have a material, then saves the header (built from the displayed fields)
 * together with the items through EntradaMateriaPrimaService.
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
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.bean.EntradaMateriaPrimaItemBean;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;
import br.com.jalrira.estoque.modelo.EntradaMateriaPrimaItem;
import br.com.jalrira.estoque.modelo.MateriaPrima;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.EntradaMateriaPrimaService;
import br.com.jalrira.estoque.service.MateriaPrimaService;
import br.com.jalrira.estoque.service.UnidadeService;
import br.com.jalrira.fiscal.modelo.ConfiguracaoFiscalEntradaSaida;
import br.com.jalrira.fiscal.service.ConfiguracaoFiscalEntradaSaidaService;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;
import br.com.jalrira.geral.service.MunicipioService;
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
import java.util.HashMap;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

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
import javafx.scene.control.TableRow;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyEvent;
import javafx.scene.layout.Pane;
import javafx.scene.layout.VBox;
import javafx.stage.Stage;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

/**
 * Spring-managed JavaFX controller. The FXML loader injects the annotated fields before initialize
 * runs, and inicializa must be called afterwards with the parsed invoice, because the other
 * methods read nota, vinculados and lista, which it prepares.
 */
@Controller
public class EntradaMateriaPrimaImportaXmlController extends MaximaController implements Initializable {

    @Autowired
    @Lazy
    private StageManager stageManager;
    @Autowired
    private FornecedorService fornecedorService;
    @Autowired
    private MateriaPrimaService materiaPrimaService;
    @Autowired
    private EntradaMateriaPrimaService entradaMateriaPrimaService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private UnidadeService unidadeService;
    @Autowired
    private ConfiguracaoFiscalEntradaSaidaService configuracaoFiscalEntradaSaidaService;
    @Autowired
    private MunicipioService municipioService;
    private Configuracao conf;
    /**
     * Supplier resolved from the invoice emitter in loadDadosFornecedor. It stays null if the CNPJ
     * lookup throws, and createEntradaMateriaPrima attaches whatever it holds to the saved entry.
     */
    private Fornecedor fornecedor;
    /**
     * Row beans built from the invoice by loadItens. The list is replaced on every table reload
     * and emptied when an unsupported ICMS group is found; finalizaEntrada saves its items from
     * it.
     */
    private List<EntradaMateriaPrimaItemBean> lista;
    /**
     * Single observable list bound to the table, refilled in place by loadTabela so the TableView
     * keeps the same backing list across reloads.
     */
    private ObservableList<EntradaMateriaPrimaItemBean> entradaMateriaPrimaItemList;
    /**
     * Reset to null for each invoice so that createEntradaMateriaPrima starts a fresh entry; it is
     * reused if a save fails and the user tries again.
     */
    private EntradaMateriaPrima entradaMateriaPrima;
    /**
     * The parsed invoice. loadItens rereads it on every reload, so the rows always reflect the XML
     * plus the current links and registrations.
     */
    private NFNotaInfo nota;
    @FXML
    private VBox vBox;
    @FXML
    private Pane painelTotal;
    @FXML
    private DatePicker tfDataEmissao;
    @FXML
    private DatePicker tfDataEntrada;
    @FXML
    private TextField tfNumeroNota;
    @FXML
    private TextField tfChaveAcessoNfe;

    // Dados do fornecedor
    @FXML
    private TextField tfFornecedorCnpj;
    @FXML
    private TextField tfFornecedorNome;
    @FXML
    private TextField tfFornecedorTelefone;
    @FXML
    private TextField tfFornecedorEndereco;

    // Dados dos impostos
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

    // Tabela de produtos
    @FXML
    private TableView<EntradaMateriaPrimaItemBean> tabela;
    @FXML
    private TableColumn<EntradaMateriaPrimaItemBean, String> colProduto;
    @FXML
    private TableColumn<EntradaMateriaPrimaItemBean, String> colCodigo;
    @FXML
    private TableColumn<EntradaMateriaPrimaItemBean, String> colReferencia;
    @FXML
    private TableColumn<EntradaMateriaPrimaItemBean, String> colItem;
    @FXML
    private TableColumn<EntradaMateriaPrimaItemBean, BigDecimal> colUnitario;
    @FXML
    private TableColumn<EntradaMateriaPrimaItemBean, BigDecimal> colQuantidade;
    @FXML
    private TableColumn<EntradaMateriaPrimaItemBean, BigDecimal> colTotalItem;

    // Botões
    @FXML
    private Button btnCancela;
    @FXML
    private Button btnFinaliza;
    /**
     * Manual links from invoice item number to a chosen material. vinculaMateriaPrima fills it,
     * and loadItens consults it only for items whose code lookup found nothing. inicializa starts
     * a new empty map for each invoice.
     */
    private HashMap<Integer, MateriaPrima> vinculados;
    /**
     * Raw XML text of the invoice, stored unchanged on the saved entry by
     * createEntradaMateriaPrima.
     */
    private String xml;

    /**
     * Runs once after FXML injection. The observable list must exist before loadTabela fills it.
     * The method registers this controller as the main stage's user data, then wires icons, button
     * and table actions, and column bindings.
     */
    public void initialize(URL location, ResourceBundle resources) {
        entradaMateriaPrimaItemList = FXCollections.observableArrayList();
        conf = configuracaoService.load();
        stageManager.getStage().setUserData(this);
        this.carregaCombos();
        this.carregaIcones();
        this.registraAcoes();
        this.setColumnProperties();
        this.carregaMascaras();
    }

    /**
     * Entry point for each invoice. It clears the state left by any earlier invoice, then fills
     * the form. Order matters: nota and vinculados are set before loadTabela, which reads both.
     * The entry date field is not set here and is left for the user to fill.
     */
    public void inicializa(NFNotaInfo nota, String xml) {

        entradaMateriaPrima = null;
        fornecedor = null;
        lista = null;
        this.xml = xml;
        this.vinculados = new HashMap();
        this.nota = nota;
        tfDataEmissao.setValue(nota.getIdentificacao().getDataHoraEmissao().toLocalDate());
        tfNumeroNota.setText(nota.getIdentificacao().getNumeroNota());
        tfChaveAcessoNfe.setText(nota.getChaveAcesso());
        loadDadosFornecedor(nota.getEmitente());
        loadValoresTotais(nota.getTotal());
        loadTabela();
    }

    /**
     * Looks up the supplier by the emitter CNPJ. If none is found, it builds a new supplier from
     * the emitter data and saves it, then shows the result in the supplier fields.
     */
    private void loadDadosFornecedor(NFNotaInfoEmitente emitente) {
        String cnpj = emitente.getCnpj();
        try {
            this.fornecedor = fornecedorService.getByCnpj(cnpj);
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(EntradaMateriaPrimaImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
            return;
        }
        if (fornecedor == null) {
            // Fornecedor não cadastrado
            fornecedor = new Fornecedor();
            fornecedor.setAtivo(Boolean.TRUE);
            // The new supplier takes its address, names, state registration and phone from the
            // emitter. Optional parts (complement, trade name, state registration) are copied only
            // when present.
            fornecedor.setBairro(emitente.getEndereco().getBairro());
            fornecedor.setCep(emitente.getEndereco().getCep());
            if (emitente.getEndereco().getComplemento() != null) {
                fornecedor.setComplemento(emitente.getEndereco().getComplemento());
            }
            // The CNPJ is stored in the cpf field, which is also the value tfFornecedorCnpj
            // displays below.
            fornecedor.setCpf(cnpj);
            fornecedor.setDataCadastro(LocalDate.now());
            fornecedor.setEndereco(emitente.getEndereco().getLogradouro());
            if (emitente.getNomeFantasia() != null) {
                fornecedor.setFantasia(emitente.getNomeFantasia());
            }
            // The municipality is resolved from the emitter address by its IBGE code through
            // MunicipioService.
            fornecedor.setMunicipio(municipioService.getByIbge(emitente.getEndereco().getCodigoMunicipio()));
            fornecedor.setNome(emitente.getRazaoSocial());
            fornecedor.setNumero(emitente.getEndereco().getNumero());
            if (emitente.getInscricaoEstadual() != null) {
                fornecedor.setRg(emitente.getInscricaoEstadual());
            }
            // A missing or empty phone is replaced by a fixed placeholder string, so the new
            // supplier always gets a phone value.
            if (emitente.getEndereco().getTelefone() != null && !emitente.getEndereco().getTelefone().isEmpty()) {
                fornecedor.setTelefone(emitente.getEndereco().getTelefone());
            } else {
                fornecedor.setTelefone("00000000");
            }
            // If save throws, the assignment never happens and fornecedor keeps the unsaved
            // instance built above. Its data is still displayed and later attached to the entry.
            try {
                fornecedor = fornecedorService.save(fornecedor);
            } catch (MaximaException ex) {
                Logger.getLogger(EntradaMateriaPrimaImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível cadastrar o fornecedor.\n" + ex.getMessage());
            }
        }
        // After a successful lookup or creation this is null only if a service call itself
        // returned null.
        if (fornecedor != null) {
            tfFornecedorCnpj.setText(fornecedor.getCpf());
            tfFornecedorNome.setText(fornecedor.getNome().toUpperCase());
            tfFornecedorTelefone.setText(fornecedor.getTelefone());
            tfFornecedorEndereco.setText(fornecedor.getEnderecoCompleto());
        }
    }

    /**
     * Rebuilds lista from scratch from every invoice item: code, prices, quantity, material match,
     * unit check, CFOP mapping and taxes. Optional discount and freight default to zero, and
     * numeric XML values become BigDecimal.
     */
    private void loadItens() {
        lista = new ArrayList();
        for (NFNotaInfoItem item : nota.getItens()) {
            EntradaMateriaPrimaItemBean bean = new EntradaMateriaPrimaItemBean();
            // Sem código de barras válido, usa o código do produto
            if (item.getProduto().getCodigoDeBarras() != null && !item.getProduto().getCodigoDeBarras().isEmpty() && !item.getProduto().getCodigoDeBarras().equals("SEM GTIN")) {
                bean.setCodigo(item.getProduto().getCodigoDeBarras());
            } else {
                bean.setCodigo(item.getProduto().getCodigo());
            }
            if (item.getProduto().getValorDesconto() != null) {
                bean.setDesconto(new BigDecimal(item.getProduto().getValorDesconto()));
            } else {
                bean.setDesconto(BigDecimal.ZERO);
            }
            bean.setDescricao(item.getProduto().getDescricao().toUpperCase());
            if (item.getProduto().getValorFrete() != null) {
                bean.setFrete(new BigDecimal(item.getProduto().getValorFrete()));
            } else {
                bean.setFrete(BigDecimal.ZERO);
            }
            bean.setNumeroItem(item.getNumeroItem());
            bean.setPrecoTotal(new BigDecimal(item.getProduto().getValorTotalBruto()));
            bean.setPrecoUnitario(new BigDecimal(item.getProduto().getValorUnitario()));
            bean.setQuantidade(new BigDecimal(item.getProduto().getQuantidadeComercial()));
            bean.setReferencia(item.getProduto().getCodigo());
            // The material is matched by codigo first, then by referencia. A manual link from
            // vinculados replaces it only when both lookups miss, and such a row then counts as
            // existing.
            bean.setMateriaPrima(existeMateriaPrima(bean.getCodigo(), bean.getReferencia()));
            bean.setExiste(bean.getMateriaPrima() != null);
            if (bean.getExiste() == false) {
                if (vinculados.containsKey(bean.getNumeroItem())) {
                    bean.setMateriaPrima(vinculados.get(bean.getNumeroItem()));
                    bean.setExiste(true);
                }
            }
            bean.setNcm(item.getProduto().getNcm());
            System.out.println("**& &*&* : " + bean.getMateriaPrima());
            if (bean.getMateriaPrima() != null) {
                // This only warns. The warning appears when the XML commercial unit differs from
                // the material's unit and also from its entry unit, or when no entry unit is set;
                // the row is still accepted. Because loadItens runs on every reload, the warning
                // repeats each time the table is rebuilt.
                if (!bean.getMateriaPrima().getUnidade().getSigla().equals(item.getProduto().getUnidadeComercial())) {
                    if (bean.getMateriaPrima().getUnidadeEntrada() == null) {
                        MaximaAlert.aviso(stageManager, bean.getMateriaPrima().getNome() + ": unidade de entrada diferente da unidade configurada.");
                    } else if (!bean.getMateriaPrima().getUnidadeEntrada().getSigla().equals(item.getProduto().getUnidadeComercial())) {
                        MaximaAlert.aviso(stageManager, bean.getMateriaPrima().getNome() + ": unidade de entrada diferente da unidade configurada.");
                    }
                }
            }
            bean.setUnidade(item.getProduto().getUnidadeComercial());
            // Maps the supplier's CFOP to the value kept as cfopFiscal: 5101 and 5102 give 1101,
            // and 6101 and 6102 give 2101. Any other CFOP leaves cfopFiscal unset.
            bean.setCfopEntrada(item.getProduto().getCfop());
            if (bean.getCfopEntrada().equals("5101")) {
                bean.setCfopFiscal("1101");
            }
            if (bean.getCfopEntrada().equals("6101")) {
                bean.setCfopFiscal("2101");
            }
            if (bean.getCfopEntrada().equals("5102")) {
                bean.setCfopFiscal("1101");
            }
            if (bean.getCfopEntrada().equals("6102")) {
                bean.setCfopFiscal("2101");
            }
            // Origin is always set to national, whatever the XML item says.
            bean.setOrigem(NFOrigem.NACIONAL);

            // Importação do ICMS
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
            // For ICMS groups 30, 51 and 70 the method shows an alert, empties the list and stops
            // the loop. The table then shows no rows, and finalizaEntrada refuses to save.
            if (item.getImposto().getIcms().getIcms30() != null) {
                MaximaAlert.aviso(stageManager, "Importação não implementada. Entre em contato com a empresa responsável pelo software.");
                lista.clear();
                break;
            }
            if (item.getImposto().getIcms().getIcms40() != null) {
                bean.setAliquotaIcms(BigDecimal.ZERO);
                bean.setBaseCalculoIcms(BigDecimal.ZERO);
                bean.setValorIcms(BigDecimal.ZERO);
                bean.setCst(item.getImposto().getIcms().getIcms40().getSituacaoTributaria());
            }
            if (item.getImposto().getIcms().getIcms51() != null) {
                MaximaAlert.aviso(stageManager, "Importação não implementada. Entre em contato com a empresa responsável pelo software.");
                lista.clear();
                break;
            }
            if (item.getImposto().getIcms().getIcms60() != null) {
                bean.setAliquotaIcms(BigDecimal.ZERO);
                bean.setBaseCalculoIcms(BigDecimal.ZERO);
                bean.setValorIcms(BigDecimal.ZERO);
                bean.setCst(item.getImposto().getIcms().getIcms60().getSituacaoTributaria());
            }
            if (item.getImposto().getIcms().getIcms70() != null) {
                MaximaAlert.aviso(stageManager, "Importação não implementada. Entre em contato com a empresa responsável pelo software.");
                lista.clear();
                break;
            }
            if (item.getImposto().getIcms().getIcms90() != null) {
                bean.setAliquotaIcms(new BigDecimal(item.getImposto().getIcms().getIcms90().getPercentualAliquota()));
                bean.setBaseCalculoIcms(new BigDecimal(item.getImposto().getIcms().getIcms90().getValorBC()));
                bean.setValorIcms(new BigDecimal(item.getImposto().getIcms().getIcms90().getValorTributo()));
                bean.setCst(item.getImposto().getIcms().getIcms90().getSituacaoTributaria());
            }
            // The Simples Nacional groups fill CSOSN instead of CST. Groups 101 and 201 also copy
            // the credit rate and credit value; 102, 202 and 500 copy only the CSOSN.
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
            // Importação do PIS
            if (item.getImposto().getPis() != null) {
                if (item.getImposto().getPis().getAliquota() != null) {
                    bean.setPis(item.getImposto().getPis().getAliquota().getSituacaoTributaria());
                    bean.setBaseCalculoPis(new BigDecimal(item.getImposto().getPis().getAliquota().getValorBaseCalculo()));
                    bean.setAliquotaPis(new BigDecimal(item.getImposto().getPis().getAliquota().getPercentualAliquota()));
                    bean.setValorPis(new BigDecimal(item.getImposto().getPis().getAliquota().getValorTributo()));
                } else if (item.getImposto().getPis().getOutrasOperacoes() != null) {
                    bean.setPis(item.getImposto().getPis().getOutrasOperacoes().getSituacaoTributaria());
                    bean.setBaseCalculoPis(new BigDecimal(item.getImposto().getPis().getOutrasOperacoes().getValorBaseCalculo()));
                    bean.setAliquotaPis(new BigDecimal(item.getImposto().getPis().getOutrasOperacoes().getPercentualAliquota()));
                    bean.setValorPis(new BigDecimal(item.getImposto().getPis().getOutrasOperacoes().getValorTributo()));
                } else {
                    bean.setPis(item.getImposto().getPis().getNaoTributado().getSituacaoTributaria());
                    bean.setValorPis(BigDecimal.ZERO);
                }
            } else {
                bean.setValorPis(BigDecimal.ZERO);
            }
            // Importação do COFINS
            if (item.getImposto().getCofins() != null) {
                if (item.getImposto().getCofins().getAliquota() != null) {
                    bean.setCofins(item.getImposto().getCofins().getAliquota().getSituacaoTributaria());
                    bean.setBaseCalculoCofins(new BigDecimal(item.getImposto().getCofins().getAliquota().getValorBaseCalculo()));
                    bean.setAliquotaCofins(new BigDecimal(item.getImposto().getCofins().getAliquota().getPercentualAliquota()));
                    bean.setValorCofins(new BigDecimal(item.getImposto().getCofins().getAliquota().getValor()));
                } else if (item.getImposto().getCofins().getOutrasOperacoes() != null) {
                    bean.setCofins(item.getImposto().getCofins().getOutrasOperacoes().getSituacaoTributaria());
                    bean.setBaseCalculoCofins(new BigDecimal(item.getImposto().getCofins().getOutrasOperacoes().getValorBaseCalculo()));
                    bean.setAliquotaCofins(new BigDecimal(item.getImposto().getCofins().getOutrasOperacoes().getPercentualCOFINS()));
                    bean.setValorCofins(new BigDecimal(item.getImposto().getCofins().getOutrasOperacoes().getValorCOFINS()));
                } else {
                    bean.setCofins(item.getImposto().getCofins().getNaoTributavel().getSituacaoTributaria());
                    bean.setValorCofins(BigDecimal.ZERO);
                }
            } else {
                bean.setValorCofins(BigDecimal.ZERO);
            }
            // Importação do IPI
            if (item.getImposto().getIpi() != null) {
                if (item.getImposto().getIpi().getTributado() != null) {
                    bean.setIpi(item.getImposto().getIpi().getTributado().getSituacaoTributaria());
                    bean.setBaseCalculoIpi(new BigDecimal(item.getImposto().getIpi().getTributado().getValorBaseCalculo()));
                    bean.setAliquotaIpi(new BigDecimal(item.getImposto().getIpi().getTributado().getPercentualAliquota()));
                    bean.setValorIpi(new BigDecimal(item.getImposto().getIpi().getTributado().getValorTributo()));
                } else {
                    bean.setIpi(item.getImposto().getIpi().getNaoTributado().getSituacaoTributaria());
                    bean.setValorIpi(BigDecimal.ZERO);
                }
            } else {
                bean.setValorIpi(BigDecimal.ZERO);
            }
            lista.add(bean);
        }
    }

    /**
     * Both lookups go through getByCodigo: first the chosen code (barcode or product code), then
     * the supplier reference. The result is null when neither matches; the caller then falls back
     * to vinculados.
     */
    private MateriaPrima existeMateriaPrima(String codigo, String referencia) {
        MateriaPrima materiaPrima = null;
        //Verifica pelo código
        materiaPrima = materiaPrimaService.getByCodigo(codigo);
        if (materiaPrima != null) {
            return materiaPrima;
        }
        //Verifica pela referência
        materiaPrima = materiaPrimaService.getByCodigo(referencia);
        if (materiaPrima != null) {
            return materiaPrima;
        }
        return null;
    }

    /**
     * Copies the invoice totals into the text fields, formatted with two decimals.
     * createEntradaMateriaPrima later parses these same fields back, so the saved header holds the
     * displayed values.
     */
    private void loadValoresTotais(NFNotaInfoTotal total) {
        tfBaseCalculoICMS.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getBaseCalculoICMS()), 2));
        tfValorICMS.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalICMS()), 2));
        tfBaseCalculoICMSST.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getBaseCalculoICMSST()), 2));
        tfValorICMSST.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalICMSST()), 2));
        tfValorProdutos.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalDosProdutosServicos()), 2));
        tfValorFrete.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalFrete()), 2));
        tfValorSeguro.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalSeguro()), 2));
        tfValorDesconto.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalDesconto()), 2));
        tfValorOutrasDespesas.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getOutrasDespesasAcessorias()), 2));
        tfValorIpi.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalIPI()), 2));
        tfValorTotal.setText(MaximaNumber.bigDecimalToString(new BigDecimal(total.getIcmsTotal().getValorTotalNFe()), 2));
    }

    /**
     * Refuses to save when there are no rows, or when any row lacks a material; in that case it
     * names the first such item number. Otherwise it converts each bean to an entity and saves
     * header and items in one service call, closing the window on success.
     */
    private void finalizaEntrada() {
        if (lista == null || lista.isEmpty()) {
            MaximaAlert.aviso(stageManager, "Nenhum materiaPrima adicionado na lista.");
            return;
        }
        for (EntradaMateriaPrimaItemBean bean : lista) {
            if (bean.getExiste() == false) {
                MaximaAlert.aviso(stageManager, "Item '" + bean.getNumeroItem() + "': materiaPrima não cadastrado.");
                return;
            }
        }
        List<EntradaMateriaPrimaItem> entradaMateriaPrimaItems = new ArrayList();
        lista.forEach((bean) -> {
            entradaMateriaPrimaItems.add(createEntradaMateriaPrimaItem(bean.getMateriaPrima(), bean.getPrecoUnitario(), bean.getQuantidade(), bean));
        });
        try {
            // On failure the window stays open with the same rows, so the user can retry.
            // createEntradaMateriaPrima then refills the same header object.
            entradaMateriaPrimaService.salva(createEntradaMateriaPrima(), entradaMateriaPrimaItems);
            MaximaAlert.informe(stageManager, "Entrada de materiaPrima cadastrada com sucesso.");
            Stage form = (Stage) this.btnFinaliza.getScene().getWindow();
            form.close();
        } catch (MaximaException ex) {
            Logger.getLogger(EntradaMateriaPrimaImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível salvar a entrada de materiaPrimas.\nCausa: " + ex.getMessage());
        }
    }

    private void cancelaEntrada() {

    }

    /**
     * Always rebuilds the rows from the invoice, so registrations and links made since the last
     * call are picked up. The bound list is cleared and refilled rather than replaced.
     */
    private void loadTabela() {
        loadItens();
        entradaMateriaPrimaItemList.clear();
        entradaMateriaPrimaItemList.addAll(lista);
        tabela.setItems(entradaMateriaPrimaItemList);
    }

    /**
     * Binds columns to bean properties by name through PropertyValueFactory, so each name must
     * match a getter on EntradaMateriaPrimaItemBean. The quantity, unit price and total columns
     * use ColumnNumberFormatter for display.
     */
    private void setColumnProperties() {
        this.colItem.setCellValueFactory(new PropertyValueFactory<>("numeroItem"));
        this.colReferencia.setCellValueFactory(new PropertyValueFactory<>("referencia"));
        this.colCodigo.setCellValueFactory(new PropertyValueFactory<>("codigo"));
        this.colProduto.setCellValueFactory(new PropertyValueFactory<>("descricao"));
        this.colQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidade"));
        this.colUnitario.setCellValueFactory(new PropertyValueFactory<>("precoUnitario"));
        this.colTotalItem.setCellValueFactory(new PropertyValueFactory<>("precoTotal"));
        colQuantidade.setCellFactory(new ColumnNumberFormatter());
        colUnitario.setCellFactory(new ColumnNumberFormatter());
        colTotalItem.setCellFactory(new ColumnNumberFormatter());
        // Each row gets a CSS id by material status ("error" or "not-error") so a stylesheet can
        // target unmatched items. Empty rows clear the id and the inline style, because JavaFX
        // reuses row objects while scrolling.
        tabela.setRowFactory(row -> {
            return new TableRow<EntradaMateriaPrimaItemBean>() {
                @Override
                public void updateItem(EntradaMateriaPrimaItemBean item, boolean empty) {
                    super.updateItem(item, empty);
                    if (item == null) {
                        setId(null);
                        setStyle("");
                    } else if (item.getExiste() == false) {
                        setId("error");
                    } else {
                        setId("not-error");
                    }
                }
            };
        });
    }

    /**
     * Wires the footer buttons and attaches the context menu whose actions drive registration and
     * linking of unmatched rows.
     */
    private void registraAcoes() {
        this.btnFinaliza.setOnAction((ActionEvent event) -> {
            finalizaEntrada();
        });
        this.btnCancela.setOnAction((ActionEvent event) -> {
            cancelaEntrada();
        });
        this.tabela.setOnKeyPressed((KeyEvent event) -> {
            if (event.getCode() == KeyCode.DELETE) {

            }
        });
        this.tabela.setContextMenu(getTableMenu());
    }

    /**
     * Opens the material registration form prefilled from the selected unmatched row: name and
     * code come from the XML, stock starts at zero and the last cost is the unit price. The form
     * opens only if a fiscal configuration exists for the row's entry CFOP.
     */
    private void cadastraMateriaPrima() {
        EntradaMateriaPrimaItemBean bean = this.tabela.getSelectionModel().getSelectedItem();
        if (bean == null) {
            MaximaAlert.aviso(stageManager, "Nenhum item da tabela selecionado.");
            return;
        }
        if (bean.getExiste() == true) {
            MaximaAlert.aviso(stageManager, "AVISO: MateriaPrima já cadastrado.");
            return;
        }
        MateriaPrima materiaPrima = new MateriaPrima();
        materiaPrima.setNome(bean.getDescricao());
        // The code is the row's codigo, the same value existeMateriaPrima tries first. A material
        // saved with it is therefore matched when the table is rebuilt at the end.
        materiaPrima.setCodigo(bean.getCodigo());

        // Buscando unidade pela sigla informada
        Unidade unidade = null;
        try {
            unidade = unidadeService.getBySigla(bean.getUnidade());
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(EntradaMateriaPrimaImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "AVISO: " + ex.getMessage());
            return;
        }

        // An unknown unit abbreviation is saved as a new Unidade using the abbreviation as both
        // name and abbreviation. If that save fails, the method stops before opening the form.
        if (unidade == null) {
            // Unidade não cadastrada
            unidade = new Unidade();
            unidade.setNome(bean.getUnidade());
            unidade.setSigla(bean.getUnidade());
            try {
                unidade = unidadeService.save(unidade);
            } catch (MaximaException ex) {
                Logger.getLogger(EntradaMateriaPrimaImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível cadastrar o tipo de unidade.");
                return;
            }
        }

        materiaPrima.setUnidade(unidade);
        materiaPrima.setEstoqueInicial(BigDecimal.ZERO);
        materiaPrima.setEstoqueAtual(BigDecimal.ZERO);
        materiaPrima.setUltimoCusto(bean.getPrecoUnitario());

        // Recuperando configurações fiscais
        ConfiguracaoFiscalEntradaSaida configuracaoFiscalEntradaSaida = configuracaoFiscalEntradaSaidaService.getByCfopEntrada(bean.getCfopEntrada());
        if (configuracaoFiscalEntradaSaida == null) {
            // Não possui configuração fiscal para o CFOP de entrada informado
            MaximaAlert.aviso(stageManager, "AVISO: Nenhuma configuração cadastrada para este CFOP de entrada.");
            return;
        }

        //Exibe form de cadastro de materiaPrimas.
        try {
            MaximaDialogFX dialog = new MaximaDialogFX();
            Stage materiaPrimaForm = dialog.createWindowForm(stageManager, "/fxml/estoque/materiaPrima/MateriaPrimaForm.fxml", "Cadastro de MateriaPrima");
            MateriaPrimaFormController controller = (MateriaPrimaFormController) materiaPrimaForm.getUserData();
            controller.inicializa(materiaPrima);
            // showAndWait blocks until the modal form closes, so the loadTabela call below sees
            // whatever was saved there.
            materiaPrimaForm.showAndWait();
        } catch (IOException ex) {
            Logger.getLogger(EntradaMateriaPrimaImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não foi possível abrir o módulo de cadastro de materiaPrima ( MateriaPrimaForm.fxml ).");
        }
        loadTabela();
    }

    /**
     * Lets the user pick an existing material for the selected row and records it under the item
     * number; a cancelled search stores nothing. The link only matters for rows whose code lookup
     * fails, and it lasts until the next inicializa.
     */
    private void vinculaMateriaPrima() {
        EntradaMateriaPrimaItemBean bean = this.tabela.getSelectionModel().getSelectedItem();
        if (bean == null) {
            MaximaAlert.aviso(stageManager, "Nenhum item da tabela selecionado.");
            return;
        }
        try {
            MaximaDialogFX dialog = new MaximaDialogFX();
            Stage form = dialog.createWindowForm(stageManager, "/fxml/estoque/materiaPrima/MateriaPrimaPesquisa.fxml", "Pesquisa de matéria prima");
            MateriaPrimaPesquisaController controller = (MateriaPrimaPesquisaController) form.getUserData();
            form.showAndWait();
            MateriaPrima materiaPrima = controller.getMateriaPrimaSelecionado();
            if (materiaPrima != null) {
                vinculados.put(bean.getNumeroItem(), materiaPrima);
            }
        } catch (IOException ex) {
            Logger.getLogger(EntradaMateriaPrimaImportaXmlController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo de pesquisa de matéria prima.");
        }
        loadTabela();
    }

    /**
     * Context menu on the table. Both actions work on the currently selected row and warn when no
     * row is selected.
     */
    private ContextMenu getTableMenu() {
        ContextMenu cm = new ContextMenu();
        MenuItem menuCadastraMateriaPrima = new MenuItem("Cadastrar");
        menuCadastraMateriaPrima.setOnAction((ActionEvent event) -> {
            cadastraMateriaPrima();
        });
        MenuItem menuVinculaMateriaPrima = new MenuItem("Vincular");
        menuVinculaMateriaPrima.setOnAction((ActionEvent event) -> {
            vinculaMateriaPrima();
        });
        cm.getItems().add(menuCadastraMateriaPrima);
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
     * Builds the persisted item from a bean. The material, unit abbreviation, upper-cased
     * description and code all come from the matched material, while CFOPs, NCM, origin and every
     * tax field come from the bean. A material with a name and a unit is required.
     */
    private EntradaMateriaPrimaItem createEntradaMateriaPrimaItem(MateriaPrima materiaPrima, BigDecimal precoCusto, BigDecimal quantidade, EntradaMateriaPrimaItemBean bean) {
        EntradaMateriaPrimaItem item = new EntradaMateriaPrimaItem();
        item.setAtivo(true);
        item.setDescricao(materiaPrima.getNome().toUpperCase());
        item.setMateriaPrima(materiaPrima);
        item.setPrecoCusto(precoCusto);
        item.setQuantidade(quantidade);
        // Total cost is recomputed as unit price times quantity, rounded to two decimals with
        // HALF_EVEN, instead of being taken from precoTotal. Examples: 0.125 × 1 gives 0.12 and
        // 0.135 × 1 gives 0.14.
        item.setTotalCusto(item.getPrecoCusto().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        item.setUnidade(materiaPrima.getUnidade().getSigla());
        item.setCodigoBarras(materiaPrima.getCodigo());
        item.setCfopEntrada(bean.getCfopEntrada());
        item.setCfopFiscal(bean.getCfopFiscal());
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
        return item;
    }

    /**
     * Fills the header from the form fields and the invoice. Monetary values are parsed back from
     * the displayed text, while the PIS and COFINS totals come straight from the invoice. The
     * operation time is the current moment.
     */
    private EntradaMateriaPrima createEntradaMateriaPrima() {
        // Created once per invoice and overwritten on each attempt, so a retry after a failed save
        // refills the same object.
        if (entradaMateriaPrima == null) {
            entradaMateriaPrima = new EntradaMateriaPrima();
        }
        entradaMateriaPrima.setDataEmissao(tfDataEmissao.getValue());
        entradaMateriaPrima.setDataEntrada(tfDataEntrada.getValue());
        entradaMateriaPrima.setDataOperacao(LocalDateTime.now());
        entradaMateriaPrima.setBaseCalculoIcms(MaximaNumber.moneyToBigDecimal(tfBaseCalculoICMS.getText()));
        entradaMateriaPrima.setValorIcms(MaximaNumber.moneyToBigDecimal(tfValorICMS.getText()));
        entradaMateriaPrima.setBaseCalculoIcmsSt(MaximaNumber.moneyToBigDecimal(tfBaseCalculoICMSST.getText()));
        entradaMateriaPrima.setValorIcmsSt(MaximaNumber.moneyToBigDecimal(tfValorICMSST.getText()));
        entradaMateriaPrima.setValorProdutos(BigDecimal.ZERO);
        entradaMateriaPrima.setFrete(MaximaNumber.moneyToBigDecimal(tfValorFrete.getText()));
        entradaMateriaPrima.setSeguro(MaximaNumber.moneyToBigDecimal(tfValorSeguro.getText()));
        entradaMateriaPrima.setDesconto(MaximaNumber.moneyToBigDecimal(tfValorDesconto.getText()));
        entradaMateriaPrima.setDespesa(MaximaNumber.moneyToBigDecimal(tfValorOutrasDespesas.getText()));
        entradaMateriaPrima.setIpi(MaximaNumber.moneyToBigDecimal(tfValorIpi.getText()));
        entradaMateriaPrima.setPis(new BigDecimal(nota.getTotal().getIcmsTotal().getValorPIS()));
        entradaMateriaPrima.setCofins(new BigDecimal(nota.getTotal().getIcmsTotal().getValorCOFINS()));
        entradaMateriaPrima.setTotal(MaximaNumber.moneyToBigDecimal(tfValorTotal.getText()));
        entradaMateriaPrima.setExcluida(Boolean.FALSE);
        entradaMateriaPrima.setFornecedor(fornecedor);
        entradaMateriaPrima.setHistorico("");
        entradaMateriaPrima.setHistoricoDespesa("");
        entradaMateriaPrima.setSerie(nota.getIdentificacao().getSerie());
        entradaMateriaPrima.setNumeroNota(MaximaUtils.getText(tfNumeroNota.getText()));
        entradaMateriaPrima.setNfeChaveAcesso(MaximaUtils.removeCaracteres(tfChaveAcessoNfe.getText()));
        entradaMateriaPrima.setModalidadeFrete(nota.getTransporte().getModalidadeFrete());
        // Uses the indicator of the first payment detail. An invoice with an empty detail list
        // makes get(0) throw IndexOutOfBoundsException, which the MaximaException handler in
        // finalizaEntrada does not catch.
        entradaMateriaPrima.setCondicaoPagamento(nota.getPagamento().getDetalhamentoFormasPagamento().get(0).getIndicadorFormaPagamento());
        entradaMateriaPrima.setXml(xml);
        return entradaMateriaPrima;
    }

}
