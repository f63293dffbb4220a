/*
 * JavaFX form controller that edits one NF-e (Brazilian electronic invoice) and drives its life
 * cycle: typing, saving, signing and transmitting, status query, cancellation, correction letter,
 * DANFE preview or print, and e-mailing. The note header, recipient, emitter, transport snapshots
 * and the item, billing and linked-document lists live in instance fields. They are rebuilt from
 * the widgets by the get* builders, persisted through NotaFiscalService, then reloaded into both
 * fields and widgets by detalha. Calls must run in order: FXML initialize first, then
 * inicializa(Scene) for permissions and the F1 shortcut, then inicializa(NFeCabecalho), which
 * loads the configuration that combos, columns and tax rules read. Network operations run in
 * JavaFX Services off the UI thread; their success handlers close the progress window, show the
 * result and call inicializa again so the form matches the stored status.
 */
package br.com.jalrira.nfe.controller;

import br.com.jalrira.administrativo.core.PermissaoControleValida;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaFile;
import br.com.jalrira.core.MaximaIcone;
import br.com.jalrira.core.MaximaResposta;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.controller.ProdutoPesquisaController;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoMva;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.validacao.ProdutoValidacao;
import br.com.jalrira.financeiro.controller.ContaPagarFormController;
import br.com.jalrira.fiscal.certificado.AssinaturaDigitalA3;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.core.NFeUtil;
import br.com.jalrira.fiscal.form.NFIcms900Form;
import br.com.jalrira.fiscal.form.NFIpiForm;
import br.com.jalrira.fiscal.modelo.GrupoICMS;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.fiscal.modelo.NFeCobranca;
import br.com.jalrira.fiscal.modelo.NFeDestinatario;
import br.com.jalrira.fiscal.modelo.NFeDetalhe;
import br.com.jalrira.fiscal.modelo.NFeDocumento;
import br.com.jalrira.fiscal.modelo.NFeEmitente;
import br.com.jalrira.fiscal.modelo.NFeEvento;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.fiscal.modelo.NFeTransportadora;
import br.com.jalrira.fiscal.modelo.NFeVeiculo;
import br.com.jalrira.fiscal.modelo.Ncm;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.geral.form.ClientePesquisaForm;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Transportadora;
import br.com.jalrira.geral.modelo.Veiculo;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.geral.service.TransportadoraService;
import br.com.jalrira.geral.service.VeiculoService;
import br.com.jalrira.javafx.formatter.ColumnDateFormatter;
import br.com.jalrira.javafx.formatter.ColumnNumberFormatter;
import br.com.jalrira.nfe.repository.GrupoICMSRepository;
import br.com.jalrira.nfe.service.GrupoICMSService;
import br.com.jalrira.nfe.service.NotaFiscalService;
import br.com.jalrira.nfe.service.NotaFiscalServiceImpl;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaMask;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.NFFinalidade;
import com.fincatto.documentofiscal.nfe400.classes.NFIndicadorFormaPagamento;
import com.fincatto.documentofiscal.nfe400.classes.NFModalidadeFrete;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoImpostoTributacaoICMS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFRegimeTributario;
import com.fincatto.documentofiscal.nfe400.classes.NFTipo;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteEnvio;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFMeioPagamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFOperacaoConsumidorFinal;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.net.URL;
import java.sql.SQLException;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.collections.FXCollections;
import javafx.collections.ObservableList;
import javafx.concurrent.Service;
import javafx.concurrent.Task;
import javafx.fxml.FXML;
import javafx.fxml.Initializable;
import javafx.scene.Scene;
import javafx.scene.control.Button;
import javafx.scene.control.ComboBox;
import javafx.scene.control.ContextMenu;
import javafx.scene.control.MenuItem;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.TableColumn;
import javafx.scene.control.TableView;
import javafx.scene.control.TextArea;
import javafx.scene.control.TextField;
import javafx.scene.control.cell.PropertyValueFactory;
import javafx.scene.input.KeyCode;
import javafx.scene.input.KeyCodeCombination;
import javafx.scene.input.KeyCombination;
import javafx.scene.layout.AnchorPane;
import javafx.stage.Stage;

import net.sf.jasperreports.engine.JRException;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;

@Controller
public class NotaFiscalFormController extends MaximaController implements Initializable {

    @FXML
    private Button btnSalva;
    @FXML
    private Button btnEnvia;
    @FXML
    private Button btnImprime;
    @FXML
    private Button btnDestPesquisa;
    @FXML
    private Button btnConsulta;
    @FXML
    private Button btnCancela;
    @FXML
    private Button btnCartaCorrecao;
    @FXML
    private TabPane tabPane;
    @FXML
    private Tab tabDadosGerais;
    @FXML
    private Tab tabDestinatario;
    @FXML
    private Tab tabProdutos;
    @FXML
    private AnchorPane paneDadosGerais;
    @FXML
    private AnchorPane paneDestinatario;
    @FXML
    private AnchorPane paneProdutos;
    @FXML
    private AnchorPane paneCobranca;
    @FXML
    private AnchorPane paneTransporte;
    @FXML
    private AnchorPane paneNfeVinculada;
    @FXML
    private TextField tfStatusNota;
    /**
     * Shows the 43-digit access key followed by its check digit, concatenated by salva and
     * detalha.
     */
    @FXML
    private TextField tfChaveAcesso;
    @FXML
    private TextField tfSerie;
    @FXML
    private TextField tfNumero;
    @FXML
    private TextField tfDataEmissao;
    @FXML
    private TextField tfDataEntradaSaida;
    @FXML
    private TextField tfHoraEntradaSaida;
    @FXML
    private TextField tfNaturezaOperacao;
    @FXML
    private TextField tfBaseCalculoICMS;
    @FXML
    private TextField tfValorICMS;
    @FXML
    private TextField tfBaseCalculoICMSST;
    @FXML
    private TextField tfValorICMSST;
    @FXML
    private TextField tfValorPIS;
    @FXML
    private TextField tfValorCOFINS;
    @FXML
    private TextField tfValorIPI;
    @FXML
    private TextField tfValorProdutos;
    @FXML
    private TextField tfValorFrete;
    @FXML
    private TextField tfValorOutrasDespesas;
    @FXML
    private TextField tfValorDesconto;
    @FXML
    private TextField tfValorTotal;
    /**
     * Reference key of a linked coupon; getNFe removes its spaces before storing it in the header.
     */
    @FXML
    private TextField txtChaveCupom;
    @FXML
    private TextArea tfInfContribuinte;
    @FXML
    private TextArea tfInfFisco;
    /**
     * Filled with every NFTipo value by carregaCombos; novo preselects SAIDA and detalha selects
     * the stored value.
     */
    @FXML
    private ComboBox<NFTipo> cbbTipoOperacao;
    @FXML
    private ComboBox<NFFinalidade> cbbFinalidade;
    @FXML
    private ComboBox<NFOperacaoConsumidorFinal> cbbConsumidorFinal;
    /**
     * Columns are bound to dataEvento, tipoEvento, protocolo and numeroSeq in setColumnProperties.
     */
    @FXML
    private TableView<NFeEvento> tabelaEventos;
    @FXML
    private TableColumn<NFeEvento, String> colEventoData;
    @FXML
    private TableColumn<NFeEvento, String> colEventoTipo;
    @FXML
    private TableColumn<NFeEvento, String> colEventoProtocolo;
    @FXML
    private TableColumn<NFeEvento, String> colEventoNumero;
    /////////////////////////// dados do destinatário ///////////////////
    @FXML
    private TextField tfDestPesquisa;
    @FXML
    private TextField tfDestRazaoSocial;
    @FXML
    private TextField tfDestFantasia;
    @FXML
    private TextField tfDestCnpj;
    @FXML
    private TextField tfDestInscEstadual;
    @FXML
    private TextField tfDestTelefone;
    @FXML
    private TextField tfDestEndereco;
    @FXML
    private TextField tfDestNumero;
    @FXML
    private TextField tfDestBairro;
    @FXML
    private TextField tfDestComplemento;
    @FXML
    private TextField tfDestCep;
    @FXML
    private TextField tfDestMunicipio;
    @FXML
    private TextField tfDestEmail;
    /////////////////////////// produtos ///////////////////
    @FXML
    private TextField tfProdutoPesquisa;
    @FXML
    private TextField tfProdutoDescricao;
    @FXML
    private TextField tfProdutoCfop;
    @FXML
    private TextField tfProdutoQuantidade;
    @FXML
    private TextField tfProdutoValorUnitario;
    @FXML
    private TextField tfProdutoValorTotal;
    /**
     * Typed as Object because it holds one of two enum types, chosen by the company's tax regime
     * in carregaCombos: Simples Nacional CSOSN values or regular ICMS CST values. addProduto casts
     * the selection using the same regime test, so both places must keep the same condition.
     */
    @FXML
    private ComboBox<Object> cbbProdutoCstCsosn;
    @FXML
    private Button btnProdutoPesquisa;
    @FXML
    private Button btnProdutoAdd;
    @FXML
    private TableView<NFeDetalhe> tabelaProdutos;
    @FXML
    private TableColumn<NFeDetalhe, String> colProdutoItem;
    @FXML
    private TableColumn<NFeDetalhe, String> colProdutoCodigo;
    @FXML
    private TableColumn<NFeDetalhe, String> colProdutoDescricao;
    @FXML
    private TableColumn<NFeDetalhe, String> colProdutoCst;
    @FXML
    private TableColumn<NFeDetalhe, String> colProdutoCfop;
    @FXML
    private TableColumn<NFeDetalhe, String> colProdutoUnidade;
    @FXML
    private TableColumn<NFeDetalhe, BigDecimal> colProdutoQuantidade;
    @FXML
    private TableColumn<NFeDetalhe, BigDecimal> colProdutoValorUnitario;
    @FXML
    private TableColumn<NFeDetalhe, BigDecimal> colProdutoValorTotal;
    /////////////////////////// cobrança ///////////////////
    @FXML
    private ComboBox<NFIndicadorFormaPagamento> cbbCobrancaCondicaoPagamento;
    @FXML
    private ComboBox<NFMeioPagamento> cbbCobrancaFormaPagamento;
    @FXML
    private Button btnCobrancaAdd;
    @FXML
    private TextField tfCobrancaVencimento;
    @FXML
    private TextField tfCobrancaValor;
    @FXML
    private TableView<NFeCobranca> tabelaCobranca;
    @FXML
    private TableColumn<NFeCobranca, String> colCobrancaNumero;
    @FXML
    private TableColumn<NFeCobranca, String> colCobrancaVencimento;
    @FXML
    private TableColumn<NFeCobranca, String> colCobrancaValor;
    /////////////////////////// transporte ///////////////////
    @FXML
    private ComboBox<NFModalidadeFrete> cbbTransporteModalidade;
    /**
     * Items come from transportadoraService.combo(); getTransportadora copies the selected carrier
     * into an NFeTransportadora snapshot.
     */
    @FXML
    private ComboBox<Transportadora> cbbTransporteTransportadora;
    /**
     * Items come from veiculoService.combo(); getVeiculo copies the selection into an NFeVeiculo
     * snapshot with the plate stripped of formatting.
     */
    @FXML
    private ComboBox<Veiculo> cbbTransporteVeiculo;
    @FXML
    private TextField tfTransporteEspecie;
    @FXML
    private TextField tfTransporteQuantidade;
    @FXML
    private TextField tfTransportePesoBruto;
    @FXML
    private TextField tfTransportePesoLiquido;
    /////////////////////////// documentos (NFe) ///////////////////
    @FXML
    private TextField tfNfeVinculadaChave;
    /**
     * Adds the typed key to documentoLista after addDocumento checks that it has exactly 44
     * characters once spaces are removed.
     */
    @FXML
    private Button btnNfeVinculadaAdd;
    @FXML
    private TableView<NFeDocumento> tabelaNfeVinculada;
    @FXML
    private TableColumn<NFeDocumento, String> colNfeVinculadaChave;

    /**
     * Injected lazily through a Spring proxy. It supplies the logged-in user for permission lookup
     * and serves as the owner window for every dialog and alert.
     */
    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private NotaFiscalService notaFiscalService;
    @Autowired
    private ClienteService clienteService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private TransportadoraService transportadoraService;
    @Autowired
    private VeiculoService veiculoService;
    @Autowired
    private UsuarioService usuarioService;
    @Autowired
    private GrupoICMSService grupoICMSService;
    /**
     * Looked up by the recipient's state (UF) to give the XML builder the ICMS data of the
     * destination state, both in preview and in transmission.
     */
    @Autowired
    private GrupoICMSRepository iCMSRepository;
    @Autowired
    private NcmService ncmService;

    /**
     * Loaded on each inicializa(NFeCabecalho). Most methods dereference conf.getEmpresaNFe()
     * without a null check, so that call must come before any item, combo, column or key work.
     */
    private Configuracao conf;
    /**
     * Recipient chosen by search or restored by detalha. validaDadosGerais requires it, and
     * loadDadosProduto and addProduto read its state to choose the CFOP and decide on ICMS-ST.
     */
    private Cliente cliente;
    /**
     * Header being edited. It is null for a new note until getNFe creates it, and is replaced by
     * the instance the service returns after save, update, transmission, query, correction or
     * cancellation.
     */
    private NFeCabecalho nfe;
    /**
     * The four snapshots are reused when they already carry a database id, so a later save updates
     * the stored rows instead of inserting new ones.
     */
    private NFeEmitente emitente;
    private NFeDestinatario destinatario;
    private NFeTransportadora transportadora;
    private NFeVeiculo veiculo;
    /**
     * Product currently loaded in the item-entry fields; inicializaItem sets it back to null after
     * each add or delete.
     */
    private Produto produto;
    /**
     * Working lists that salva persists. New entries take size()+1 as their sequence number.
     */
    private List<NFeDetalhe> produtoLista;
    private List<NFeCobranca> cobrancaLista;
    private List<NFeDocumento> documentoLista; // NFe Vinculada
    /**
     * Table-backing lists, recreated in inicializa(NFeCabecalho) and refilled by the loadTabela*
     * methods from the working lists.
     */
    private ObservableList<NFeDetalhe> produtoListaTabela;
    private ObservableList<NFeCobranca> cobrancaListaTabela;
    private ObservableList<NFeDocumento> documentoListaTabela;

    /**
     * Runs when the FXML loader has injected the widgets, before conf and the permission set
     * exist. Only setup that does not read them belongs here; handlers registered now read state
     * only when fired later.
     */
    @Override
    public void initialize(URL url, ResourceBundle rb) {
        carregaIcones();
        registraAcoes();
        carregaMascaras();
    }

    /**
     * Loads the permitted actions for the logged-in user into the inherited acoes field, which
     * every PermissaoControleValida check reads. It must be called before print, send, query,
     * cancel or correction can be allowed.
     */
    public void inicializa(Scene scene) {
        acoes = usuarioService.acoes(stageManager.getUsuario(), PermissaoControle.NotaFiscal);
        carregaAtalhos(scene);
    }

    /**
     * Binds F1 on the whole scene. Unlike the per-item IPI context-menu entry, the value returned
     * from the IPI dialog is written to the note header as devolved IPI and saved at once.
     */
    private void carregaAtalhos(Scene scene) {
        final KeyCombination kCombF1 = new KeyCodeCombination(KeyCode.F1);
        final Runnable rnF1 = () -> {
            NFeDetalhe item = (NFeDetalhe) tabelaProdutos.getSelectionModel().getSelectedItem();
            NFIpiForm ipiForm = null;
            try {
                Stage form = new MaximaDialogFX().createWindowForm(
                        stageManager,
                        "/fxml/fiscal/nfe/NotaFiscalIpiForm.fxml",
                        "IPI - Valores");
                // The dialog stage carries its controller as user data; the value is read only
                // after showAndWait returns, that is after the user closes the dialog.
                NotaFiscalIpiFormController controller = (NotaFiscalIpiFormController) form.getUserData();
                controller.inicializa();
                form.showAndWait();
                ipiForm = controller.getIcms900Form();
            } catch (IOException ex) {
                Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o módulo para edição de icms 900.\n" + ex.getMessage());
            }
            // Needs both a dialog result and an existing header. atualiza persists the header and
            // returns the instance kept from then on, and loadTabelaProdutos then adds the
            // header's devolved IPI to the displayed note total.
            if (ipiForm != null && nfe != null) {
                nfe.setValorIpiDev(ipiForm.getValorDev());

                nfe = notaFiscalService.atualiza(nfe);
                loadTabelaProdutos();
            }
        };
        scene.getAccelerators().put(kCombF1, rnF1);
    }

    /**
     * Main entry point, and also the refresh step after every background operation. Table lists
     * are recreated and conf reloaded first; carregaCombos must fill the combos before detalha
     * selects values in them; columns and buttons are set up after conf and the header are known.
     * Returns false only when an existing note cannot be reloaded, leaving the form unfilled.
     */
    public boolean inicializa(NFeCabecalho nfe) {
        produtoListaTabela = FXCollections.observableArrayList();
        cobrancaListaTabela = FXCollections.observableArrayList();
        documentoListaTabela = FXCollections.observableArrayList();

        conf = configuracaoService.load();
        carregaCombos();
        if (nfe == null) {
            // A null argument means a new note: novo clears all state and fills defaults,
            // including the next number for the configured series.
            novo();
        } else {
            try {
                // Reloads by id so the form works on the stored record returned by the service,
                // not on the instance passed in.
                nfe = notaFiscalService.getById(nfe.getId());
            } catch (MaximaValidacaoException ex) {
                Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Não foi possível carregar os dados da nota fiscal.");
                return false;
            }
            detalha(nfe);
        }
        setColumnProperties();
        loadBotoes();
        loadTabelaProdutos();
        loadTabelaCobrancas();
        loadTabelaDocumentos();
        return true;
    }

    /**
     * Builds one NFeDetalhe from the entry fields and the loaded product. Steps run in order:
     * field checks, fiscal product check, commercial and taxable values, CST or CSOSN by regime,
     * PIS/COFINS, ICMS or ICMS-ST, transparency taxes, and only then the append. Any early return
     * or exception leaves the list and the entry fields unchanged.
     */
    private void addProduto() throws MaximaException {
        if (!validaProduto()) {
            return;
        }
        // The Simples Nacional fiscal check runs for every item whatever the regime; on failure
        // its message is shown and nothing is added.
        MaximaResposta validacaoProdutoResposta = ProdutoValidacao.validaFiscalSimplesNacional(produto);
        if (!validacaoProdutoResposta.getSucesso()) {
            MaximaAlert.aviso(stageManager, validacaoProdutoResposta.getMensagem());
            return;
        }
        if (produtoLista == null) {
            produtoLista = new ArrayList<>();
        }
        NFeDetalhe item = new NFeDetalhe();
        // Provisional number only, because loadTabelaProdutos renumbers every item from 1 after
        // each change. Example: with items 1, 2 and 3, deleting 2 leaves 1 and 2, and the next add
        // gets 3.
        item.setNumeroItem(produtoLista.size() + 1);
        item.setProduto(produto); // para persistir
        item.setNomeProduto(produto.getNome().toUpperCase());
        item.setCodigoProduto(produto.getCodigo());
        // Bruto and total both come from the displayed total, which produtoCalculaTotal computed
        // as quantity times unit price rounded to 2 places; for example 3 × 10,00 gives 30,00.
        item.setQuantidadeComercial(MaximaNumber.quantidadeToBigDecimal(tfProdutoQuantidade.getText()));
        item.setUnidadeComercial(produto.getUnidade().getSigla());
        item.setValorUnitarioComercial(MaximaNumber.moneyToBigDecimal(tfProdutoValorUnitario.getText()));
        item.setValorBrutoProdutos(MaximaNumber.moneyToBigDecimal(tfProdutoValorTotal.getText()));
        item.setValorTotal(MaximaNumber.moneyToBigDecimal(tfProdutoValorTotal.getText()));

        item.setUnidadeTributavel(produto.getUnidade().getSigla().toUpperCase());
        // The taxable unit, quantity and unit value copy the commercial ones. valorSubtotal keeps
        // the item value before IPI, freight, other expenses and discount, and ipiForm and
        // editaValor use it as the base when they recompute valorTotal.
        item.setQuantidadeTributavel(item.getQuantidadeComercial());
        item.setValorUnitarioTributacao(item.getValorUnitarioComercial());
        item.setValorSubtotal(item.getValorTotal());
        item.setInformacoesAdicionais(produto.getInfAdd());
        item.setCfop(Integer.valueOf(tfProdutoCfop.getText()));
        item.setNcm(MaximaUtils.getText(produto.getNcm()));
        item.setOrigemMercadoria(produto.getOrigem().getCodigo());
        // The cast matches the combo contents because carregaCombos filled the combo with the enum
        // chosen by this same regime test.
        if (conf.getEmpresaNFe().getRegime().equals(NFRegimeTributario.SIMPLES_NACIONAL)) {
            item.setCsosn(((NFNotaSituacaoOperacionalSimplesNacional) cbbProdutoCstCsosn.getSelectionModel().getSelectedItem()).getCodigo());
        } else {
            item.setCstIcms(((NFNotaInfoImpostoTributacaoICMS) cbbProdutoCstCsosn.getSelectionModel().getSelectedItem()).getCodigo());
        }
        // Simples Nacional items carry only the PIS and COFINS CST codes. Other regimes also
        // compute both taxes as base × rate / 100, rounded HALF_EVEN to 2 places. Example: total
        // 200,00 at 1,65% gives 330,00 / 100 = 3,30.
        if (conf.getEmpresaNFe().getRegime().equals(NFRegimeTributario.SIMPLES_NACIONAL)) {
            item.setCstPis(produto.getPis().getCodigo());
            item.setCstCofins(produto.getCofins().getCodigo());
        } else {
            item.setValorBaseCalculoPis(item.getValorTotal());
            item.setAliquotaPisPercentual(produto.getAliquotaPis());
            // Dividing by 100 always ends in a finite decimal, so the unscaled BigDecimal.divide
            // cannot throw for a non-terminating result; the scale is set afterwards.
            item.setValorPis(item.getValorBaseCalculoPis().multiply(item.getAliquotaPisPercentual()).divide(new BigDecimal("100")).setScale(2, RoundingMode.HALF_EVEN));
            item.setCstPis(produto.getPis().getCodigo());
            item.setBaseCalculoCofins(item.getValorTotal());
            item.setAliquotaCofinsPercentual(produto.getAliquotaCofins());
            item.setValorCofins(item.getBaseCalculoCofins().multiply(item.getAliquotaCofinsPercentual()).divide(new BigDecimal("100")).setScale(2, RoundingMode.HALF_EVEN));
            item.setCstCofins(produto.getCofins().getCodigo());
        }

        if (!conf.getEmpresaNFe().getRegime().equals(NFRegimeTributario.SIMPLES_NACIONAL)) {
            // Full taxation: the ICMS base is the item total and the value is base × product rate
            // / 100, HALF_EVEN to 2 places. Example: 200,00 at 18% gives 36,00.
            if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.TRIBUTACAO_INTEGRALMENTE)) {
                item.setBaseCalculoIcms(item.getValorTotal());
                item.setAliquotaIcms(produto.getAliquotaICMS());
                item.setValorIcms(item.getBaseCalculoIcms().multiply(item.getAliquotaIcms()).divide(new BigDecimal("100")).setScale(2, RoundingMode.HALF_EVEN));
            }
            // Tax already charged by substitution: base, rate and value are forced to zero so the
            // item adds nothing to the ICMS totals.
            if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.ICMS_COBRADO_ANTERIORMENTE_POR_SUBSTITUICAO_TRIBUTARIA)) {
                item.setCstIcms(NFNotaInfoImpostoTributacaoICMS.ICMS_COBRADO_ANTERIORMENTE_POR_SUBSTITUICAO_TRIBUTARIA.getCodigo());
                item.setBaseCalculoIcms(BigDecimal.ZERO);
                item.setAliquotaIcms(BigDecimal.ZERO);
                item.setValorIcms(BigDecimal.ZERO);
            }
            // ICMS-ST is computed only when the recipient's state differs from the emitter's; for
            // a same-state recipient this CST leaves all ICMS fields unset on the item.
            if (NFNotaInfoImpostoTributacaoICMS.valueOfCodigo(item.getCstIcms()).equals(NFNotaInfoImpostoTributacaoICMS.TRIBUTADA_COM_COBRANCA_ICMS_POR_SUBSTITUICAO_TRIBUTARIA)) {
                // ICMS-ST apenas para destinatário de outro estado
                if (!cliente.getMunicipio().getEstado().getId().equals(conf.getEmpresaNFe().getMunicipio().getEstado().getId())) {
                    System.out.println("--- teste 1" + cliente.getMunicipio().getEstado());
                    System.out.println("--- teste 2" + grupoICMSService);

                    // Rates come from the recipient state's ICMS group: the interstate rate drives
                    // the own ICMS and the intrastate rate drives the ST total.
                    GrupoICMS grupoICMS = grupoICMSService.getByEstado(cliente.getMunicipio().getEstado());
                    item.setCstIcms(NFNotaInfoImpostoTributacaoICMS.TRIBUTADA_COM_COBRANCA_ICMS_POR_SUBSTITUICAO_TRIBUTARIA.getCodigo());
                    item.setBaseCalculoIcms(item.getValorTotal());
                    item.setAliquotaIcms(grupoICMS.getIcmsInterEstadual());
                    // icms normal
                    item.setValorIcms((item.getBaseCalculoIcms().multiply(item.getAliquotaIcms())).divide(new BigDecimal("100")).setScale(2, RoundingMode.HALF_EVEN));

                    // The MVA percentage is looked up per product and destination state; it raises
                    // the ST base above the item total.
                    ProdutoMva mva = produtoService.getMva(item.getProduto().getId(), cliente.getMunicipio().getEstado());
                    item.setAliquotaIcmsSt(grupoICMS.getIcmsInterEstadual());
                    item.setPercentualMvaIcmsSt(mva.getAliquotaIva());
                    // ST base = total + total × MVA / 100, the product rounded HALF_UP to 2
                    // places. Example: total 100,00 with MVA 40 gives 40,00 + 100,00 = 140,00.
                    item.setBaseCalculoIcmsSt((item.getValorTotal().multiply(mva.getAliquotaIva().divide(new BigDecimal("100")))).setScale(2, RoundingMode.HALF_UP).add(item.getValorTotal()));
                    // Own ICMS is the subtotal at the interstate rate, and the gross ST ICMS is
                    // the ST base at the intrastate rate; ST due is their difference. Example:
                    // 140,00 × 18% = 25,20, minus 100,00 × 12% = 12,00, gives 13,20.
                    BigDecimal valorIcmsProprio = item.getValorSubtotal().multiply(grupoICMS.getIcmsInterEstadual().divide(new BigDecimal("100"))).setScale(2, RoundingMode.HALF_UP);
                    BigDecimal valorIcms = item.getBaseCalculoIcmsSt().multiply(grupoICMS.getIcmsIntraEstadual().divide(new BigDecimal("100"))).setScale(2, RoundingMode.HALF_UP);
                    System.out.println("Base Calculo ST: " + item.getBaseCalculoIcmsSt());
                    System.out.println("Valor ICMS:" + valorIcms);
                    System.out.println("Valor ICMS Próprio: " + valorIcmsProprio);
                    BigDecimal valorIcmsST = valorIcms.subtract(valorIcmsProprio);
                    item.setValorIcmsSt(valorIcmsST);
                }
            }
        } else {
            // tributação simples nacional
            if (item.getCsosn().equals("202") || item.getCsosn().equals("201")) {
                System.out.println("--- get estado: " + cliente.getMunicipio().getEstado());
                GrupoICMS grupoICMS = grupoICMSService.getByEstado(cliente.getMunicipio().getEstado());

                item.setAliquotaIcmsSt(grupoICMS.getIcmsInterEstadual());
                item.setPercentualMvaIcmsSt(produto.getAliquotaIVA());
                item.setBaseCalculoIcmsSt((item.getValorTotal().multiply(produto.getAliquotaIVA().divide(new BigDecimal("100")))).setScale(2, RoundingMode.HALF_UP).add(item.getValorTotal()));
                BigDecimal valorIcms = item.getBaseCalculoIcmsSt().multiply(grupoICMS.getIcmsIntraEstadual().divide(new BigDecimal("100"))).setScale(2, RoundingMode.HALF_UP);
                // Same split as the regular regime. Example: total 50,00, IVA 30, intra 17, inter
                // 12 gives ST base 65,00, gross 11,05, own 6,00 and ST 5,05.
                BigDecimal valorIcmsProprio = item.getValorSubtotal().multiply(grupoICMS.getIcmsInterEstadual().divide(new BigDecimal("100"))).setScale(2, RoundingMode.HALF_UP);
                BigDecimal valorIcmsST = valorIcms.subtract(valorIcmsProprio);
                item.setValorIcmsSt(valorIcmsST);
            }
        }

        // lei da transparência
        try {
            // The NCM text must parse as a long and exist in the NCM table; both failures become
            // the same MaximaException, which the button and ENTER handlers show as an alert, and
            // the item is not added.
            Ncm ncm = ncmService.loadByNCM(Long.parseLong(item.getNcm()));
            if (ncm == null) {
                throw new MaximaException("NCM não encontrado na tabela do banco de dados.");
            }
            // Approximate federal and state tax shares for the transparency law: rate × total /
            // 100, HALF_UP to 2 places. Example: rate 13,45 on 100,00 gives 13,45.
            item.setTributoNacional(ncm.getAliqNac().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
            item.setTributoEstadual(ncm.getAliqEstadual().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, RoundingMode.HALF_UP));
        } catch (NumberFormatException numberFormatException) {
            throw new MaximaException("NCM não encontrado na tabela do banco de dados.");
        }

        // Appended last so a failure in any tax step leaves the list unchanged; the refresh
        // recomputes all note totals and the reset clears the entry fields for the next item.
        produtoLista.add(item);
        loadTabelaProdutos();
        inicializaItem();
    }

    /**
     * Removes the selected row by matching its item number and then renumbers through
     * loadTabelaProdutos. Nothing happens without a selection.
     */
    private void deleteProduto() {
        NFeDetalhe item = (NFeDetalhe) tabelaProdutos.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        int count = 0;
        for (NFeDetalhe i : produtoLista) {
            if (i.getNumeroItem().equals(item.getNumeroItem())) {
                // Removes by index and breaks at once, so the for-each iterator is never advanced
                // after the list changes and cannot throw ConcurrentModificationException.
                produtoLista.remove(count);
                break;
            }
            ++count;
        }
        loadTabelaProdutos();
        inicializaItem();
    }

    /**
     * Runs on every key release in quantity or unit price. Any missing, unparseable, zero or
     * negative input shows 0,00; otherwise quantity × price is rounded HALF_EVEN to 2 places, for
     * example 2,500 × 4,00 = 10,00.
     */
    private void produtoCalculaTotal() {
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfProdutoQuantidade.getText());
        if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
            tfProdutoValorTotal.setText("0,00");
            return;
        }
        BigDecimal valorUnitario = MaximaNumber.moneyToBigDecimal(tfProdutoValorUnitario.getText());
        if (valorUnitario == null || valorUnitario.compareTo(BigDecimal.ZERO) <= 0) {
            tfProdutoValorTotal.setText("0,00");
            return;
        }
        BigDecimal valorTotalItem = quantidade.multiply(valorUnitario).setScale(2, RoundingMode.HALF_EVEN);
        tfProdutoValorTotal.setText(MaximaNumber.formataNumero(valorTotalItem));
    }

    /**
     * Checks all item fields instead of stopping at the first failure, so every bad field gets the
     * "error" style at once, and valid fields lose it. On failure it switches to the products tab
     * so the marks are visible.
     */
    private Boolean validaProduto() {
        boolean valido = true;
        if (produto == null) {
            tfProdutoPesquisa.getStyleClass().add("error");
            tfProdutoDescricao.getStyleClass().add("error");
            valido = false;
        } else {
            tfProdutoPesquisa.getStyleClass().remove("error");
            tfProdutoDescricao.getStyleClass().remove("error");
        }
        if (cbbProdutoCstCsosn.getSelectionModel().getSelectedItem() == null) {
            cbbProdutoCstCsosn.getStyleClass().add("error");
            valido = false;
        } else {
            cbbProdutoCstCsosn.getStyleClass().remove("error");
        }
        // Only the length is checked here: a CFOP must have exactly 4 characters.
        if (tfProdutoCfop.getText() == null || tfProdutoCfop.getText().length() != 4) {
            tfProdutoCfop.getStyleClass().add("error");
            valido = false;
        } else {
            tfProdutoCfop.getStyleClass().remove("error");
        }
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfProdutoQuantidade.getText());
        if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
            tfProdutoQuantidade.getStyleClass().add("error");
            valido = false;
        } else {
            tfProdutoQuantidade.getStyleClass().remove("error");
        }
        BigDecimal valorUnitario = MaximaNumber.quantidadeToBigDecimal(tfProdutoValorUnitario.getText());
        if (valorUnitario == null || valorUnitario.compareTo(BigDecimal.ZERO) <= 0) {
            tfProdutoValorUnitario.getStyleClass().add("error");
            valido = false;
        } else {
            tfProdutoValorUnitario.getStyleClass().remove("error");
        }
        if (!valido) {
            tabPane.getSelectionModel().select(tabProdutos);
        }
        return valido;
    }

    /**
     * Series and number must parse as integers, the emission date must convert, and the nature of
     * operation must be non-empty. The general tab is selected first on failure; the recipient tab
     * is selected only when general data passed, so the earlier tab takes priority.
     */
    private Boolean validaDadosGerais() {
        boolean valido = true;
        try {
            Integer serie = Integer.parseInt(tfSerie.getText());
            tfSerie.getStyleClass().remove("error");
        } catch (NumberFormatException numberFormatException) {
            tfSerie.getStyleClass().add("error");
            valido = false;
        }
        try {
            Integer numero = Integer.parseInt(tfNumero.getText());
            tfNumero.getStyleClass().remove("error");
        } catch (NumberFormatException numberFormatException) {
            tfNumero.getStyleClass().add("error");
            valido = false;
        }
        LocalDate dataEmissao = MaximaDate.convertToLocalDate(tfDataEmissao.getText());
        if (dataEmissao == null) {
            tfDataEmissao.getStyleClass().add("error");
            valido = false;
        } else {
            tfDataEmissao.getStyleClass().remove("error");
        }
        String naturezaOperacao = MaximaUtils.getText(tfNaturezaOperacao.getText());
        if (naturezaOperacao == null || naturezaOperacao.isEmpty()) {
            tfNaturezaOperacao.getStyleClass().add("error");
            valido = false;
        } else {
            tfNaturezaOperacao.getStyleClass().remove("error");
        }
        if (!valido) {
            tabPane.getSelectionModel().select(tabDadosGerais);
        }

        // The missing-recipient mark goes on the tab itself because no single recipient field can
        // show it.
        if (cliente == null) {
            tabDestinatario.getStyleClass().add("error");
            if (valido) {
                tabPane.getSelectionModel().select(tabDestinatario);
            }
            valido = false;

        } else {
            tabDestinatario.getStyleClass().remove("error");
        }
        return valido;
    }

    /**
     * Requires a non-null cliente; salva calls it only after validaDadosGerais has confirmed one,
     * and loadDestinatario only with a loaded client. It marks fields on the recipient tab and
     * selects that tab when anything is missing.
     */
    private Boolean validaCliente() {
        boolean valido = true;
        String cpf = MaximaUtils.removeCaracteres(cliente.getCpf());
        if (cpf == null || cpf.isEmpty()) {
            valido = false;
            tfDestCnpj.getStyleClass().add("error");
        } else {
            tfDestCnpj.getStyleClass().remove("error");
        }
        // A document with more than 11 digits after formatting is removed is treated as a company,
        // which must also have a state registration. Example: a 14-digit CNPJ needs it, an
        // 11-digit CPF does not.
        if (valido && cpf.length() > 11) {
            // cliente pessoa jurídica, é obrigatória a IE
            String inscEstadual = MaximaUtils.removeCaracteres(cliente.getRg());
            if (inscEstadual == null || inscEstadual.isEmpty()) {
                valido = false;
                tfDestInscEstadual.getStyleClass().add("error");
            } else {
                tfDestInscEstadual.getStyleClass().remove("error");
            }
        }
        String endereco = MaximaUtils.getText(cliente.getEndereco());
        if (endereco == null || endereco.isEmpty()) {
            valido = false;
            tfDestEndereco.getStyleClass().add("error");
        } else {
            tfDestEndereco.getStyleClass().remove("error");
        }
        String numero = MaximaUtils.getText(cliente.getNumero());
        if (numero == null || numero.isEmpty()) {
            valido = false;
            tfDestNumero.getStyleClass().add("error");
        } else {
            tfDestNumero.getStyleClass().remove("error");
        }
        String bairro = MaximaUtils.getText(cliente.getBairro());
        if (bairro == null || bairro.isEmpty()) {
            valido = false;
            tfDestBairro.getStyleClass().add("error");
        } else {
            tfDestBairro.getStyleClass().remove("error");
        }
        String cep = MaximaUtils.removeCaracteres(cliente.getCep());
        if (cep == null || cep.isEmpty()) {
            valido = false;
            tfDestCep.getStyleClass().add("error");
        } else {
            tfDestCep.getStyleClass().remove("error");
        }
        if (cliente.getMunicipio() == null) {
            valido = false;
            tfDestMunicipio.getStyleClass().add("error");
        } else {
            tfDestMunicipio.getStyleClass().remove("error");
        }
        if (!valido) {
            tabPane.getSelectionModel().select(tabDestinatario);
        }
        return valido;
    }

    /**
     * Cargo data is all or nothing. If any of species, quantity, gross or net weight is present,
     * all four become mandatory and positive. Example: only species filled marks the other three;
     * all empty passes.
     */
    private Boolean validaTransporteCarga() {
        boolean valido = true;
        String especie = MaximaUtils.getText(tfTransporteEspecie.getText());
        BigDecimal quantidade = MaximaNumber.quantidadeToBigDecimal(tfTransporteQuantidade.getText());
        BigDecimal pesoBruto = MaximaNumber.quantidadeToBigDecimal(tfTransportePesoBruto.getText());
        BigDecimal pesoLiquido = MaximaNumber.quantidadeToBigDecimal(tfTransportePesoLiquido.getText());
        if ((especie != null && !especie.isEmpty())
                || (quantidade != null && quantidade.compareTo(BigDecimal.ZERO) > 0)
                || (pesoBruto != null && pesoBruto.compareTo(BigDecimal.ZERO) > 0)
                || (pesoLiquido != null && pesoLiquido.compareTo(BigDecimal.ZERO) > 0)) {
            // possui pelo menos um dos campos de carga preenchido
            // então todos os campos de carga passam a ser obrigatório
            if (especie == null || especie.isEmpty()) {
                valido = false;
                tfTransporteEspecie.getStyleClass().add("error");
            } else {
                tfTransporteEspecie.getStyleClass().remove("error");
            }
            if (quantidade == null || quantidade.compareTo(BigDecimal.ZERO) <= 0) {
                valido = false;
                tfTransporteQuantidade.getStyleClass().add("error");
            } else {
                tfTransporteQuantidade.getStyleClass().remove("error");
            }
            if (pesoBruto == null || pesoBruto.compareTo(BigDecimal.ZERO) <= 0) {
                valido = false;
                tfTransportePesoBruto.getStyleClass().add("error");
            } else {
                tfTransportePesoBruto.getStyleClass().remove("error");
            }
            if (pesoLiquido == null || pesoLiquido.compareTo(BigDecimal.ZERO) <= 0) {
                valido = false;
                tfTransportePesoLiquido.getStyleClass().add("error");
            } else {
                tfTransportePesoLiquido.getStyleClass().remove("error");
            }
        }
        return valido;
    }

    /**
     * Math.random() × 99999999 truncated gives 0 to 99999998. The loop redraws until the decimal
     * string has 8 characters (a value of at least 10000000), so the result always has exactly 8
     * digits and no leading zero.
     */
    private String getCodigoNumero() {
        long cod = (long) (Math.random() * 99999999); // 8 números
        String codigo = String.valueOf(cod);
        while (codigo.length() < 8) {
            cod = (long) (Math.random() * 99999999);
            codigo = String.valueOf(cod);
        }
        return codigo;
    }

    /**
     * Builds the 43-character key body by concatenation, in order: UF IBGE code, two-digit year,
     * two-digit month, company document as stored, model, series padded to 3, number padded to 9,
     * a literal "1", then the 8-digit numeric code. Example: series "01" becomes "001" and number
     * "123" becomes "000000123". The check digit is kept in a separate field.
     */
    private void setChaveAcesso() {
        // obter os 43 dígitos da chave de acesso sem o dígito verificador
        String ibge = DFUnidadeFederativa.valueOfCodigo(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla()).getCodigoIbge();
        String ano = nfe.getDataEmissao().format(DateTimeFormatter.ofPattern("yy"));
        String mes = nfe.getDataEmissao().format(DateTimeFormatter.ofPattern("MM"));
        String cnpj = nfe.getEmpresa().getCpf();
        String codModelo = nfe.getCodigoModelo();
        String serie = MaximaUtils.completaZeroEsquerda(nfe.getSerie().trim(), 3);
        String numero = MaximaUtils.completaZeroEsquerda(nfe.getNumero().trim(), 9);
        String codNumerico = nfe.getCodigoNumerico();
        // An existing numeric code is reused, so regenerating the key with unchanged dates, series
        // and number yields the same key.
        if (codNumerico == null || codNumerico.isEmpty()) {
            codNumerico = getCodigoNumero();
        }
        String chaveAcesso = ibge + ano + mes + cnpj + codModelo + serie + numero + "1" + codNumerico;
        // modulo11 computes the check digit over the 43 characters; the digit is stored on its own
        // and appended only for display.
        String digChaveAcesso = NFeUtil.modulo11(chaveAcesso).toString();
        nfe.setChaveAcesso(chaveAcesso);
        nfe.setDigitoChaveAcesso(digChaveAcesso);
        nfe.setCodigoNumerico(codNumerico);
    }

    /**
     * Preview without saving: getNFe(true) fills the header from the form and generates a key. The
     * XML is built from the recipient, emitter, transport snapshots and lists held in the fields,
     * as last set by detalha or salva, then written to danfe.xml in the working directory for the
     * preview report.
     */
    private void visualizarNota() {
        try {
            nfe = getNFe(true);
            NotaFiscalGeraXml xml = new NotaFiscalGeraXml();
            NFNota nota = xml.getNFNota(nfe, destinatario, emitente, produtoLista, conf, transportadora, veiculo, cobrancaLista, documentoLista, iCMSRepository.get(DFUnidadeFederativa.valueOfCodigo(destinatario.getUf())));
            String arquivoXml = "danfe.xml";
            File file = new File(arquivoXml);
            try (OutputStream out = new FileOutputStream(file)) {
                // The note's toString() output is written as UTF-8. A write error is only logged,
                // and the next step checks just whether the file exists.
                out.write(nota.toString().getBytes("UTF-8"));
            } catch (Exception ex) {
                Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (!file.exists()) {
                MaximaAlert.aviso(stageManager, "Não foi possível carregar o arquivo XML.");
                return;
            }
            try {
                PrintReport print = new PrintReport();
                print.showPreDanfe(file);
            } catch (JRException | ClassNotFoundException | SQLException ex) {
                Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Não foi possível visualizar nota fiscal.\n" + ex.getMessage());
            }

        } catch (MaximaException ex) {
            Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
            // Exceptions raised while building the header or XML end here, with a generic message
            // pointing the user to the mandatory fields.
            MaximaAlert.aviso(stageManager, "Ops. Não foi possível visualizar a NFe.\nVerifique se todos os campos obrigatórios estão preenchidos.");
        }
    }

    /**
     * Needs the print permission. A note still being typed is only previewed from current form
     * data. Any other status prints from the XML stored on the header, where line breaks are kept
     * as '#' and turned back into newlines before writing.
     */
    private void imprimeNota() {
        if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_IMPRIMIR)) {
            return;
        }
        if (nfe.getStatusNota().equals(NFeStatus.EM_DIGITACAO)) {
            visualizarNota();
        } else {
            String arquivoXml = "danfe.xml";
            File file = new File(arquivoXml);
            try (OutputStream out = new FileOutputStream(file)) {
                String textoXml = nfe.getXmlTxt().replace("#", "\n");
                out.write(textoXml.getBytes("UTF-8"));
            } catch (Exception ex) {
                Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
            }
            if (!file.exists()) {
                MaximaAlert.aviso(stageManager, "Não foi possível carregar o arquivo XML.");
                return;
            }
            try {
                PrintReport print = new PrintReport();
                print.showDanfe(file);
            } catch (JRException | ClassNotFoundException | SQLException ex) {
                Logger.getLogger(NotaFiscalController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "AVISO: Não foi possível visualizar nota fiscal.\n" + ex.getMessage());
            }
        }
    }

    /**
     * Validation runs in order, general data, recipient, cargo, and short-circuits, so
     * validaCliente runs only once a client exists. The service persists header, snapshots and all
     * three lists in one call, and detalha reloads them so the fields hold persisted ids and the
     * next save updates. gerarChave is false for the save button and true before transmission.
     */
    private boolean salva(boolean exibeMensagem, Boolean gerarChave) {
        try {
            if (!validaDadosGerais()) {
                return false;
            }
            if (!validaCliente()) {
                return false;
            }
            if (!validaTransporteCarga()) {
                return false;
            }
            nfe = notaFiscalService.salva(getNFe(gerarChave), getEmitente(), getDestinatario(), produtoLista, cobrancaLista, documentoLista, getTransportadora(), getVeiculo());
            tfChaveAcesso.setText(nfe.getChaveAcesso() + nfe.getDigitoChaveAcesso());
            detalha(nfe);
            if (exibeMensagem) {
                MaximaAlert.informe(stageManager, "NF-e salva com sucesso.");
            }
            return true;
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
            return false;
        }
    }

    /**
     * Reuses the header only when it is already persisted and otherwise starts a new one, then
     * copies every form value onto it. Status is reset to in-typing on each call. Totals come from
     * the displayed fields, which loadTabelaProdutos keeps in step with the item list.
     */
    private NFeCabecalho getNFe(Boolean gerarChave) {
        if (nfe == null || nfe.getId() == null) {
            nfe = new NFeCabecalho();
        }
        nfe.setEmpresa(conf.getEmpresaNFe());
        nfe.setNumero(tfNumero.getText().trim());
        nfe.setDataEmissao(MaximaDate.convertToLocalDate(tfDataEmissao.getText()));
        // The exit time is stored only together with an exit date; with no date, both are cleared.
        if (tfDataEntradaSaida.getText() != null && !tfDataEntradaSaida.getText().isEmpty()) {
            nfe.setDataEntradaSaida(MaximaDate.convertToLocalDate(tfDataEntradaSaida.getText()));
            nfe.setHoraEntradaSaida(tfHoraEntradaSaida.getText().trim());
        } else {
            nfe.setDataEntradaSaida(null);
            nfe.setHoraEntradaSaida(null);
        }
        nfe.setCodigoModelo("55"); // FIXO
        nfe.setTipoOperacao(cbbTipoOperacao.getSelectionModel().getSelectedItem());
        nfe.setFinalidadeEmissao(cbbFinalidade.getSelectionModel().getSelectedItem());
        nfe.setTipoEmissao(NFTipoEmissao.EMISSAO_NORMAL);
        nfe.setNaturezaOperacao(MaximaUtils.getText(tfNaturezaOperacao.getText()));
        nfe.setStatusNota(NFeStatus.EM_DIGITACAO);
        // Series is stored padded to 2 digits, for example "1" becomes "01"; setChaveAcesso pads
        // it again to 3 for the key.
        nfe.setSerie(MaximaUtils.completaZeroEsquerda(tfSerie.getText().trim(), 2));
        nfe.setValorFrete(MaximaNumber.moneyToBigDecimal(tfValorFrete.getText()));
        nfe.setValorDespesasAcessorias(MaximaNumber.moneyToBigDecimal(tfValorOutrasDespesas.getText()));
        nfe.setValorSeguro(BigDecimal.ZERO);
        nfe.setValorDesconto(MaximaNumber.moneyToBigDecimal(tfValorDesconto.getText()));
        nfe.setValorTotal(MaximaNumber.moneyToBigDecimal(tfValorTotal.getText()));
        nfe.setValorTotalProdutos(MaximaNumber.moneyToBigDecimal(tfValorProdutos.getText()));
        nfe.setInformacoesAddContribuinte(MaximaUtils.getText(tfInfContribuinte.getText()));
        nfe.setBaseCalculoIcms(MaximaNumber.moneyToBigDecimal(tfBaseCalculoICMS.getText()));
        nfe.setValorIpi(MaximaNumber.moneyToBigDecimal(tfValorIPI.getText()));
        nfe.setValorCofins(MaximaNumber.moneyToBigDecimal(tfValorCOFINS.getText()));
        nfe.setValorPis(MaximaNumber.moneyToBigDecimal(tfValorPIS.getText()));
        nfe.setValorIcms(MaximaNumber.moneyToBigDecimal(tfValorICMS.getText()));
        nfe.setBaseCalculoIcmsSt(MaximaNumber.moneyToBigDecimal(tfBaseCalculoICMSST.getText()));
        nfe.setValorIcmsSt(MaximaNumber.moneyToBigDecimal(tfValorICMSST.getText()));

        nfe.setConsumidorFinal(cbbConsumidorFinal.getSelectionModel().getSelectedItem());
        nfe.setCliente(cliente); // persistir este objeto
        nfe.setCondicaoPagamento(cbbCobrancaCondicaoPagamento.getSelectionModel().getSelectedItem());
        nfe.setFormaPagamento(cbbCobrancaFormaPagamento.getSelectionModel().getSelectedItem());
        nfe.setModalidadeFrete(cbbTransporteModalidade.getSelectionModel().getSelectedItem());
        nfe.setTransportadora(cbbTransporteTransportadora.getSelectionModel().getSelectedItem());
        nfe.setVeiculo(cbbTransporteVeiculo.getSelectionModel().getSelectedItem());
        nfe.setTranspEspecie(MaximaUtils.getText(tfTransporteEspecie.getText()));
        nfe.setTranspQuantidade(MaximaNumber.quantidadeToBigDecimal(tfTransporteQuantidade.getText()));
        nfe.setTranspPesoBruto(MaximaNumber.quantidadeToBigDecimal(tfTransportePesoBruto.getText()));
        nfe.setTranspPesoLiquido(MaximaNumber.quantidadeToBigDecimal(tfTransportePesoLiquido.getText()));
        // Key generation must come after the emission date, series and number are set, because
        // setChaveAcesso reads them from this header.
        if (gerarChave) {
            setChaveAcesso();
        }
        if (txtChaveCupom.getText() != null) {
            nfe.setCupomSatRef(txtChaveCupom.getText().replace(" ", ""));
        }
        return nfe;
    }

    /**
     * Returns null when no vehicle is selected, so no vehicle snapshot is saved. Otherwise it
     * updates the existing snapshot when it has an id.
     */
    private NFeVeiculo getVeiculo() {
        Veiculo veic = cbbTransporteVeiculo.getSelectionModel().getSelectedItem();
        if (veic == null) {
            return null;
        }
        if (veiculo == null || veiculo.getId() == null) {
            veiculo = new NFeVeiculo();
        }
        veiculo.setPlaca(MaximaUtils.removeCaracteres(veic.getPlaca()));
        veiculo.setUf(veic.getEstado().getSigla());
        veiculo.setVeiculo(veic);
        return veiculo;
    }

    /**
     * Returns null when no carrier is selected. The IBGE municipality code must parse as an
     * integer, the street line is built as "address, number" (for example "RUA A, 10"), and the
     * name is cut to 60 characters.
     */
    private NFeTransportadora getTransportadora() {
        Transportadora transp = cbbTransporteTransportadora.getSelectionModel().getSelectedItem();
        if (transp == null) {
            return null;
        }
        if (transportadora == null || transportadora.getId() == null) {
            transportadora = new NFeTransportadora();
        }
        transportadora.setCodigoMunicipio(Integer.parseInt(transp.getMunicipio().getCodigoIBGE()));
        transportadora.setCpfCnpj(MaximaUtils.removeCaracteres(transp.getCpf()));
        transportadora.setInscEstadual(MaximaUtils.getText(transp.getRg()));
        transportadora.setLogradouro(MaximaUtils.getText(transp.getEndereco() + ", " + transp.getNumero()));
        transportadora.setMunicipio(transp.getMunicipio());
        transportadora.setNomeMunicipio(MaximaUtils.getText(transp.getMunicipio().getNome()));
        transportadora.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(transp.getNome()), 60));
        transportadora.setUf(transp.getMunicipio().getEstado().getSigla());
        return transportadora;
    }

    /**
     * Copies the selected client into the recipient snapshot, reusing it when persisted. Optional
     * fields (complement, e-mail, trade name, phone) are only written when the client has a value;
     * the name is cut to 60 characters and formatting is removed from CEP, document and phone.
     */
    private NFeDestinatario getDestinatario() {
        if (cliente == null) {
            return null;
        }
        if (destinatario == null || destinatario.getId() == null) {
            destinatario = new NFeDestinatario();
        }
        destinatario.setBairro(MaximaUtils.getText(cliente.getBairro()));
        destinatario.setCep(MaximaUtils.removeCaracteres(cliente.getCep()));
        destinatario.setCodigoMunicipio(Integer.parseInt(cliente.getMunicipio().getCodigoIBGE()));
        destinatario.setCodigoPais(1058); // FIXO Brasil - receita federal
        if (cliente.getComplemento() != null && !cliente.getComplemento().isEmpty()) {
            destinatario.setComplemento(MaximaUtils.getText(cliente.getComplemento()));
        }
        destinatario.setCpfCnpj(MaximaUtils.removeCaracteres(cliente.getCpf()));
        if (cliente.getEmail() != null && !cliente.getEmail().isEmpty()) {
            destinatario.setEmail(MaximaUtils.getText(cliente.getEmail()));
        }
        if (cliente.getFantasia() != null && !cliente.getFantasia().isEmpty()) {
            destinatario.setFantasia(MaximaUtils.getText(cliente.getFantasia()));
        }
        destinatario.setIe(MaximaUtils.removeCaracteres(cliente.getRg()));
        destinatario.setLogradouro(MaximaUtils.getText(cliente.getEndereco()));
        destinatario.setMunicipio(cliente.getMunicipio());
        destinatario.setNomeMunicipio(MaximaUtils.getText(cliente.getMunicipio().getNome()));
        destinatario.setNomePais("BRASIL"); // FIXO
        destinatario.setNumero(MaximaUtils.getText(cliente.getNumero()));
        destinatario.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(cliente.getNome()), 60));
        if (cliente.getTelefone() != null && !cliente.getTelefone().isEmpty()) {
            destinatario.setTelefone(MaximaUtils.removeCaracteres(cliente.getTelefone()));
        }
        destinatario.setUf(cliente.getMunicipio().getEstado().getSigla());
        return destinatario;
    }

    /**
     * Builds the emitter snapshot from the company configured for NF-e, with the same trimming and
     * limits as the recipient; returns null when no such company is configured.
     */
    private NFeEmitente getEmitente() {
        if (conf == null || conf.getEmpresaNFe() == null) {
            return null;
        }
        if (emitente == null || emitente.getId() == null) {
            emitente = new NFeEmitente();
        }
        emitente.setBairro(MaximaUtils.getText(conf.getEmpresaNFe().getBairro()));
        emitente.setCep(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCep()));
        emitente.setCodigoMunicipio(Integer.parseInt(conf.getEmpresaNFe().getMunicipio().getCodigoIBGE()));
        emitente.setCodigoPais(1058); // FIXO Brasil - receita federal
        emitente.setCpfCnpj(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()));
        if (conf.getEmpresaNFe().getFantasia() != null && !conf.getEmpresaNFe().getFantasia().isEmpty()) {
            emitente.setFantasia(MaximaUtils.getText(conf.getEmpresaNFe().getFantasia()));
        }
        emitente.setIe(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getRg()));
        emitente.setLogradouro(MaximaUtils.getText(conf.getEmpresaNFe().getEndereco()));
        emitente.setMunicipio(conf.getEmpresaNFe().getMunicipio());
        emitente.setNomeMunicipio(MaximaUtils.getText(conf.getEmpresaNFe().getMunicipio().getNome()));
        emitente.setNomePais("BRASIL"); // FIXO
        emitente.setNumero(MaximaUtils.getText(conf.getEmpresaNFe().getNumero()));
        emitente.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(conf.getEmpresaNFe().getNome()), 60));
        if (conf.getEmpresaNFe().getTelefone() != null && !conf.getEmpresaNFe().getTelefone().isEmpty()) {
            emitente.setTelefone(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getTelefone()));
        }
        emitente.setUf(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla());
        return emitente;
    }

    /**
     * Clears the entry fields and the loaded product. select(-1) clears the CST/CSOSN choice, and
     * focus returns to the product search for the next item.
     */
    private void inicializaItem() {
        produto = null;
        tfProdutoPesquisa.setText("");
        tfProdutoDescricao.setText("");
        tfProdutoCfop.setText("");
        tfProdutoQuantidade.setText("");
        tfProdutoValorUnitario.setText("");
        tfProdutoValorTotal.setText("");
        cbbProdutoCstCsosn.getSelectionModel().select(-1);
        tfProdutoPesquisa.requestFocus();
    }

    /**
     * Resets every state field and form field for a new note. The lists become empty ArrayLists
     * rather than null so later adds and table loads work without checks.
     */
    private void novo() {
        cliente = null;
        nfe = null;
        destinatario = null;
        emitente = null;
        produtoLista = new ArrayList<>();
        cobrancaLista = new ArrayList<>();
        documentoLista = new ArrayList<>();
        transportadora = null;
        veiculo = null;
        tfStatusNota.setText(NFeStatus.EM_DIGITACAO.toString());
        tfChaveAcesso.setText("");
        cbbTipoOperacao.getSelectionModel().select(NFTipo.SAIDA); // sempre saída
        cbbFinalidade.getSelectionModel().select(NFFinalidade.NORMAL); // sempre normal
        cbbConsumidorFinal.getSelectionModel().select(NFOperacaoConsumidorFinal.SIM);
        // The series comes from the local config property "nfserie", defaulting to "01". The
        // service gets the unpadded value while the field shows it padded to 2 digits.
        String serie = MaximaConfig.getInstance().getProperty("nfserie", "01");
        tfSerie.setText(MaximaUtils.completaZeroEsquerda(serie, 2));
        try {
            // If the next number cannot be obtained, an alert is shown and the number field keeps
            // its previous text.
            tfNumero.setText(notaFiscalService.getProximoNumero(serie).toString());
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, ex.getMessage());
        }

        tfDataEmissao.setText(MaximaDate.getData(LocalDate.now()));
        tfDataEntradaSaida.setText("");
        tfHoraEntradaSaida.setText("");
        if (conf.getNfeNaturezaOperacao() != null && !conf.getNfeNaturezaOperacao().isEmpty()) {
            tfNaturezaOperacao.setText(conf.getNfeNaturezaOperacao().toUpperCase());
        } else {
            tfNaturezaOperacao.setText("VENDA DE PRODUTO");
        }
        tfBaseCalculoICMS.setText("0,00");
        tfValorICMS.setText("0,00");
        tfBaseCalculoICMSST.setText("0,00");
        tfValorICMSST.setText("0,00");
        tfValorPIS.setText("0,00");
        tfValorCOFINS.setText("0,00");
        tfValorIPI.setText("0,00");
        tfValorProdutos.setText("0,00");
        tfValorFrete.setText("0,00");
        tfValorOutrasDespesas.setText("0,00");
        tfValorDesconto.setText("0,00");
        tfValorTotal.setText("0,00");
        if (conf.getInfContNfe() != null && !conf.getInfContNfe().isEmpty()) {
            tfInfContribuinte.setText(conf.getInfContNfe());
        } else {
            tfInfContribuinte.setText("");
        }
        tfInfFisco.setText("");
        tfTransporteEspecie.setText("");
        tfTransportePesoBruto.setText("");
        tfTransportePesoLiquido.setText("");
        tfTransporteQuantidade.setText("");
        loadDestinatario(null);
        inicializaItem();
    }

    /**
     * Makes the given header current and loads its related snapshots and lists from the service,
     * then fills every widget. The parameter shadows the field, so the field is assigned first.
     * Any status other than in-typing disables all six panes so the note is read-only.
     */
    private void detalha(NFeCabecalho nfe) {
        this.nfe = nfe;
        cliente = this.nfe.getCliente();
        emitente = notaFiscalService.getEmitente(nfe);
        destinatario = notaFiscalService.getDestinatario(nfe);
        produtoLista = notaFiscalService.listaProdutos(nfe);
        cobrancaLista = notaFiscalService.listaCobrancas(nfe);
        documentoLista = notaFiscalService.listaDocumentos(nfe);
        transportadora = notaFiscalService.getTransportadora(nfe);
        veiculo = notaFiscalService.getVeiculo(nfe);
        tfStatusNota.setText(nfe.getStatusNota().toString());
        tfChaveAcesso.setText(nfe.getChaveAcesso() + nfe.getDigitoChaveAcesso());
        cbbTipoOperacao.getSelectionModel().select(nfe.getTipoOperacao());
        cbbFinalidade.getSelectionModel().select(nfe.getFinalidadeEmissao());
        cbbConsumidorFinal.getSelectionModel().select(nfe.getConsumidorFinal());
        String serie = nfe.getSerie();
        tfSerie.setText(MaximaUtils.completaZeroEsquerda(serie, 2));
        tfNumero.setText(nfe.getNumero());
        tfDataEmissao.setText(MaximaDate.getData(nfe.getDataEmissao()));
        tfDataEntradaSaida.setText(MaximaDate.getData(nfe.getDataEntradaSaida()));
        tfHoraEntradaSaida.setText(nfe.getHoraEntradaSaida());
        tfNaturezaOperacao.setText(nfe.getNaturezaOperacao());
        tfBaseCalculoICMS.setText(MaximaNumber.bigDecimalToString(nfe.getBaseCalculoIcms(), 2));
        tfValorICMS.setText(MaximaNumber.bigDecimalToString(nfe.getValorIcms(), 2));
        tfBaseCalculoICMSST.setText(MaximaNumber.bigDecimalToString(nfe.getBaseCalculoIcmsSt(), 2));
        tfValorICMSST.setText(MaximaNumber.bigDecimalToString(nfe.getValorIcmsSt(), 2));
        tfValorPIS.setText(MaximaNumber.bigDecimalToString(nfe.getValorPis(), 2));
        tfValorCOFINS.setText(MaximaNumber.bigDecimalToString(nfe.getValorCofins(), 2));
        tfValorIPI.setText(MaximaNumber.bigDecimalToString(nfe.getValorIpi(), 2));
        tfValorProdutos.setText(MaximaNumber.bigDecimalToString(nfe.getValorTotalProdutos(), 2));
        tfValorFrete.setText(MaximaNumber.bigDecimalToString(nfe.getValorFrete(), 2));
        tfValorOutrasDespesas.setText(MaximaNumber.bigDecimalToString(nfe.getValorDespesasAcessorias(), 2));
        tfValorDesconto.setText(MaximaNumber.bigDecimalToString(nfe.getValorDesconto(), 2));
        tfValorTotal.setText(MaximaNumber.bigDecimalToString(nfe.getValorTotal(), 2));
        tfInfContribuinte.setText(nfe.getInformacoesAddContribuinte());
        tfInfFisco.setText(nfe.getInformacoesAddFisco());

        // Filling the recipient fields also runs validaCliente, so missing recipient data is
        // marked as soon as a stored note opens.
        loadDestinatario(this.nfe.getCliente());
        cbbCobrancaCondicaoPagamento.getSelectionModel().select(nfe.getCondicaoPagamento());
        cbbCobrancaFormaPagamento.getSelectionModel().select(nfe.getFormaPagamento());
        cbbTransporteModalidade.getSelectionModel().select(nfe.getModalidadeFrete());
        cbbTransporteTransportadora.getSelectionModel().select(nfe.getTransportadora());
        cbbTransporteVeiculo.getSelectionModel().select(nfe.getVeiculo());
        tfTransporteEspecie.setText(nfe.getTranspEspecie());
        tfTransporteQuantidade.setText(MaximaNumber.bigDecimalToString(nfe.getTranspQuantidade(), 0));
        tfTransportePesoBruto.setText(MaximaNumber.bigDecimalToString(nfe.getTranspPesoBruto(), 2));
        tfTransportePesoLiquido.setText(MaximaNumber.bigDecimalToString(nfe.getTranspPesoLiquido(), 2));
        txtChaveCupom.setText(nfe.getCupomSatRef());

        if (!nfe.getStatusNota().equals(NFeStatus.EM_DIGITACAO)) {
            paneDadosGerais.setDisable(true);
            paneDestinatario.setDisable(true);
            paneProdutos.setDisable(true);
            paneCobranca.setDisable(true);
            paneTransporte.setDisable(true);
            paneNfeVinculada.setDisable(true);
        }
    }

    /**
     * A null client clears every recipient field; otherwise the fields are filled and
     * validaCliente marks required values that are missing, which may also switch to the recipient
     * tab.
     */
    private void loadDestinatario(Cliente cliente) {
        if (cliente == null) {
            tfDestPesquisa.setText("");
            tfDestRazaoSocial.setText("");
            tfDestFantasia.setText("");
            tfDestCnpj.setText("");
            tfDestInscEstadual.setText("");
            tfDestTelefone.setText("");
            tfDestEndereco.setText("");
            tfDestNumero.setText("");
            tfDestBairro.setText("");
            tfDestComplemento.setText("");
            tfDestCep.setText("");
            tfDestMunicipio.setText("");
            tfDestEmail.setText("");
        } else {
            tfDestPesquisa.setText(cliente.getId().toString());
            tfDestRazaoSocial.setText(cliente.getNome());
            tfDestFantasia.setText(cliente.getFantasia());
            tfDestCnpj.setText(cliente.getCpf());
            tfDestInscEstadual.setText(cliente.getRg());
            tfDestTelefone.setText(cliente.getTelefone());
            tfDestEndereco.setText(cliente.getEndereco());
            tfDestNumero.setText(cliente.getNumero());
            tfDestBairro.setText(cliente.getBairro());
            tfDestComplemento.setText(cliente.getComplemento());
            tfDestCep.setText(cliente.getCep());
            tfDestMunicipio.setText(cliente.getMunicipio().toString());
            tfDestEmail.setText(cliente.getEmail());
            // marca os campos obrigatórios não preenchidos
            validaCliente();
        }
    }

    /**
     * Registers all event handlers once, from initialize. The handlers read conf, acoes, nfe and
     * the lists only when fired, after inicializa has loaded them.
     */
    private void registraAcoes() {
        btnSalva.setOnAction(evt -> {
            // Plain save: success message on, no access key generated.
            salva(true, false);
        });

        btnConsulta.setOnAction(evt -> {
            // Query uses the emit permission. The progress window shown here is closed by the
            // service callbacks in consultNFe.
            if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_EMITIR)) {
                return;
            }
            Stage progress = new MaximaDialogFX().progress(stageManager, "Consultando status nota fiscal.......");
            progress.show();
            consultNFe(progress);
        });

        btnEnvia.setOnAction(evt -> {
            if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_EMITIR)) {
                return;
            }
            // These checks read the header as last saved, not the current widgets, so a note must
            // have been saved once with payment and freight data before it can be sent; enviaNFe
            // then saves again with key generation.
            if (nfe == null || nfe.getId() == null) {
                MaximaAlert.aviso(stageManager, "Salve a nota fiscal antes de transmitir.");
                return;
            }
            if (nfe.getCondicaoPagamento() == null || nfe.getFormaPagamento() == null) {
                MaximaAlert.aviso(stageManager, "Informe as condições de pagamento (cobrança).");
                return;
            }
            if (nfe.getModalidadeFrete() == null) {
                MaximaAlert.aviso(stageManager, "Informe a modalidade do frete.");
                return;
            }
            Stage progress = new MaximaDialogFX().progress(stageManager, "Enviando nota fiscal.......");
            progress.show();
            enviaNFe(progress);
        });
        btnCancela.setOnAction(evt -> {
            if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_CANCELAR)) {
                return;
            }
            // motivo do cancelamento
            String motivo = "";
            try {
                Stage formCancela = new MaximaDialogFX().createWindowForm(
                        stageManager,
                        "/fxml/fiscal/nfe/NotaFiscalCancelaForm.fxml",
                        "Cancelamento de nota fiscal");
                NotaFiscalCancelaFormController controller = (NotaFiscalCancelaFormController) formCancela.getUserData();
                controller.inicializa();
                formCancela.showAndWait();
                motivo = controller.getMotivo();
            } catch (IOException e) {
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo de cancelamento de nota fiscal.");
            }
            // A dialog that fails to open leaves the reason empty, which this check rejects;
            // cancellation needs at least 15 characters.
            if (motivo == null || motivo.isEmpty() || motivo.length() < 15) {
                MaximaAlert.aviso(stageManager, "Nenhum motivo válido informado para cancelamento da nota fiscal.\nO motivo deve conter no mínimo 15 caracteres.");
                return;
            }
            Stage progress = new MaximaDialogFX().progress(stageManager, "Cancelando nota fiscal.......");
            progress.show();
            cancelaNFe(progress, motivo);
        });

        btnCartaCorrecao.setOnAction(evt -> {
            if (!PermissaoControleValida.acaoPermitida(stageManager, acoes, PermissaoControleAcao.NFE_CORRECAO)) {
                return;
            }
            // texto da correção
            String correcao = "";
            try {
                Stage formCorrecao = new MaximaDialogFX().createWindowForm(
                        stageManager,
                        "/fxml/fiscal/nfe/NotaFiscalCorrecaoForm.fxml",
                        "Cartao de correção");
                NotaFiscalCorrecaoFormController controller = (NotaFiscalCorrecaoFormController) formCorrecao.getUserData();
                controller.inicializa();
                formCorrecao.showAndWait();
                correcao = controller.getMotivo();
            } catch (IOException e) {
                MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir módulo de carta de correção de nota fiscal.");
            }
            // The correction text follows the same at-least-15-characters rule before the
            // background send starts.
            if (correcao == null || correcao.isEmpty() || correcao.length() < 15) {
                MaximaAlert.aviso(stageManager, "Nenhum motivo válido informado para carta de correção da nota fiscal.\nO motivo deve conter no mínimo 15 caracteres.");
                return;
            }
            Stage progress = new MaximaDialogFX().progress(stageManager, "Enviando carta de correção.......");
            progress.show();
            correcaoNFe(progress, correcao);
        });

        btnImprime.setOnAction(evt -> {
            imprimeNota();
        });
        // pesquisa de cliente (destinatário)
        btnDestPesquisa.setOnAction(event -> {
            pesquisaClienteForm();
        });
        // ENTER searches by id or document; the button always opens the search form.
        tfDestPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaCliente();
            }
        });
        // pesquisa de produto
        btnProdutoAdd.setOnAction(evt -> {
            try {
                addProduto();
            } catch (MaximaException ex) {
                Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, ex.getMessage());
            }
        });
        btnProdutoPesquisa.setOnAction(event -> {
            pesquisaProdutoForm();
        });
        tfProdutoPesquisa.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.ENTER) {
                pesquisaProduto();
            }
        });
        // produto calcula total valor do item
        tfProdutoQuantidade.setOnKeyReleased(evt -> {
            produtoCalculaTotal();
        });
        tfProdutoValorUnitario.setOnKeyReleased(evt -> {
            produtoCalculaTotal();
        });
        // DELETE removes the selected item; the table's context menu offers per-item value, ICMS
        // 900 and IPI editing.
        tabelaProdutos.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                deleteProduto();
            }
        });
        // inclui cobrança
        btnCobrancaAdd.setOnAction(evt -> {
            addCobranca();
        });
        // deleta cobrança
        tabelaCobranca.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                // deletar item da lista de cobrança
                deleteCobranca();
            }
        });
        // inclui nfe vinculada
        btnNfeVinculadaAdd.setOnAction(evt -> {
            addDocumento();
        });
        // deleta nfe vinculada
        tabelaNfeVinculada.setOnKeyPressed(event -> {
            if (event.getCode() == KeyCode.DELETE) {
                // deletar item da lista de documentos
                deleteDocumento();
            }
        });
        tabelaProdutos.setContextMenu(getTableMenu());

        // item
        cbbProdutoCstCsosn.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                tfProdutoCfop.requestFocus();
                tfProdutoCfop.selectAll();
            }
        });
        tfProdutoCfop.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                tfProdutoQuantidade.requestFocus();
                tfProdutoQuantidade.selectAll();
            }
        });
        tfProdutoQuantidade.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                tfProdutoValorUnitario.requestFocus();
                tfProdutoValorUnitario.selectAll();
            }
        });
        tfProdutoValorUnitario.setOnKeyPressed(evt -> {
            if (evt.getCode() == KeyCode.ENTER) {
                try {
                    addProduto();
                } catch (MaximaException ex) {
                    Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
                    MaximaAlert.aviso(stageManager, ex.getMessage());
                }
            }
        });
    }

    /**
     * Each entry opens a modal dialog for the selected product row and updates only that item.
     */
    private ContextMenu getTableMenu() {
        final ContextMenu cm = new ContextMenu();
        MenuItem menuEditaValor = new MenuItem("Frete - Outras Despesas - Desconto");
        menuEditaValor.setOnAction(evt -> {
            editaValor();
        });
        MenuItem menuIcms900 = new MenuItem("ICMS 900 - Valores");
        menuIcms900.setOnAction(evt -> {
            icms900Form();
        });
        MenuItem menuIpi = new MenuItem("IPI - Valores");
        menuIpi.setOnAction(evt -> {
            ipiForm();
        });
        cm.getItems().add(menuEditaValor);
        cm.getItems().add(menuIcms900);
        cm.getItems().add(menuIpi);
        return cm;
    }

    /**
     * Per-item IPI. When the dialog returns a positive devolved value only that value is stored.
     * Otherwise CST, base, rate and value are stored and the item total becomes subtotal + IPI +
     * freight + other expenses − discount; for example 100 + 10 + 5 + 0 − 2 = 113.
     */
    private void ipiForm() {
        NFeDetalhe item = (NFeDetalhe) tabelaProdutos.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        NFIpiForm ipiForm = null;
        try {
            Stage form = new MaximaDialogFX().createWindowForm(
                    stageManager,
                    "/fxml/fiscal/nfe/NotaFiscalIpiForm.fxml",
                    "IPI - Valores");
            NotaFiscalIpiFormController controller = (NotaFiscalIpiFormController) form.getUserData();
            controller.inicializa();
            form.showAndWait();
            ipiForm = controller.getIcms900Form();
        } catch (IOException ex) {
            Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o módulo para edição de icms 900.\n" + ex.getMessage());
        }
        if (ipiForm != null) {
            if (ipiForm.getValorDev().compareTo(BigDecimal.ZERO) > 0) {
                item.setValorIpiDev(ipiForm.getValorDev());
            } else {
                item.setCstIpi(ipiForm.getCst().getCodigo());
                item.setBaseCalculoIpi(ipiForm.getBaseCalculo());
                item.setAliquotaIpi(ipiForm.getAliquota());
                item.setValorIpi(ipiForm.getValor());
                item.setValorTotal(item.getValorSubtotal().add(item.getValorIpi()).add(item.getValorFrete()).add(item.getValorOutrasDespesas()).subtract(item.getValorDesconto()));
            }
            loadTabelaProdutos();
        }
    }

    /**
     * Stores the CSOSN and the ICMS base, rate and value entered in the ICMS 900 dialog on the
     * selected item; the item total is not recomputed here.
     */
    private void icms900Form() {
        NFeDetalhe item = (NFeDetalhe) tabelaProdutos.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        NFIcms900Form icms900Form = null;
        try {
            Stage form = new MaximaDialogFX().createWindowForm(
                    stageManager,
                    "/fxml/fiscal/nfe/NotaFiscalIcmsForm.fxml",
                    "ICMS 900 - Outros");
            NotaFiscalIcmsFormController controller = (NotaFiscalIcmsFormController) form.getUserData();
            controller.inicializa();
            form.showAndWait();
            icms900Form = controller.getIcms900Form();
        } catch (IOException ex) {
            Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o módulo para edição de icms 900.\n" + ex.getMessage());
        }
        if (icms900Form != null) {
            item.setCsosn(icms900Form.getCsosn().getCodigo());
            item.setBaseCalculoIcms(icms900Form.getBaseCalculo());
            item.setAliquotaIcms(icms900Form.getAliquota());
            item.setValorIcms(icms900Form.getValor());
            loadTabelaProdutos();
        }
    }

    /**
     * Sets freight, other expenses and discount for the selected item and recomputes its total
     * from subtotal plus IPI plus the new values minus discount. If the dialog fails to open, the
     * item is left untouched.
     */
    private void editaValor() {
        NFeDetalhe item = (NFeDetalhe) tabelaProdutos.getSelectionModel().getSelectedItem();
        if (item == null) {
            return;
        }
        BigDecimal valorFrete;
        BigDecimal valorOutrasDespesas;
        BigDecimal valorDesconto;
        try {
            Stage form = new MaximaDialogFX().createWindowForm(
                    stageManager,
                    "/fxml/fiscal/nfe/NotaFiscalValorForm.fxml",
                    "Edição de valores");
            NotaFiscalValorFormController controller = (NotaFiscalValorFormController) form.getUserData();
            controller.inicializa();
            form.showAndWait();
            valorFrete = controller.getValorFrete();
            valorOutrasDespesas = controller.getValorOutrasDespesas();
            valorDesconto = controller.getValorDesconto();
        } catch (IOException ex) {
            Logger.getLogger(NotaFiscalFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível abrir o módulo para edição de valores.\n" + ex.getMessage());
            return;
        }
        item.setValorFrete(valorFrete);
        item.setValorOutrasDespesas(valorOutrasDespesas);
        item.setValorDesconto(valorDesconto);
        item.setValorTotal(item.getValorSubtotal().add(item.getValorIpi()).add(valorFrete).add(valorOutrasDespesas).subtract(valorDesconto));
        loadTabelaProdutos();
    }

    /**
     * The raw text must have at least 44 characters and exactly 44 after trimming and removing
     * spaces, so a key typed in spaced groups is accepted. Valid keys get the next sequence number
     * and the field is cleared.
     */
    private void addDocumento() {
        boolean valido = true;
        if (tfNfeVinculadaChave.getText() == null || tfNfeVinculadaChave.getText().length() < 44) {
            tfNfeVinculadaChave.getStyleClass().add("error");
            valido = false;
        } else if (MaximaUtils.getText(tfNfeVinculadaChave.getText()).replace(" ", "").length() != 44) {
            tfNfeVinculadaChave.getStyleClass().add("error");
            valido = false;
        } else {
            tfNfeVinculadaChave.getStyleClass().remove("error");
        }
        if (!valido) {
            return;
        }
        String chaveAcesso = MaximaUtils.getText(tfNfeVinculadaChave.getText()).replace(" ", "");
        // adiciona à lista...
        if (documentoLista == null) {
            documentoLista = new ArrayList<>();
        }
        NFeDocumento doc = new NFeDocumento();
        doc.setChaveAcesso(chaveAcesso);
        doc.setNumero(documentoLista.size() + 1);
        documentoLista.add(doc);
        loadTabelaDocumentos();
        tfNfeVinculadaChave.setText("");
    }

    /**
     * Removes the first linked document whose sequence number matches the selection and refreshes
     * its table; without a selection it shows a warning.
     */
    private void deleteDocumento() {
        NFeDocumento selecionado = (NFeDocumento) tabelaNfeVinculada.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma chave de acesso para excluir.");
            return;
        }
        int count = 0;
        for (NFeDocumento doc : documentoLista) {
            if (selecionado.getNumero() == doc.getNumero()) {
                documentoLista.remove(count);
                break;
            }
            ++count;
        }
        loadTabelaDocumentos();
    }

    /**
     * Matches by duplicate number text, removes the first match and refreshes. Remaining
     * duplicates keep their numbers.
     */
    private void deleteCobranca() {
        NFeCobranca selecionado = (NFeCobranca) tabelaCobranca.getSelectionModel().getSelectedItem();
        if (selecionado == null) {
            MaximaAlert.aviso(stageManager, "Selecione uma cobrança para excluir.");
            return;
        }
        int count = 0;
        for (NFeCobranca cob : cobrancaLista) {
            if (selecionado.getNumeroDuplicata().equals(cob.getNumeroDuplicata())) {
                cobrancaLista.remove(count);
                break;
            }
            ++count;
        }
        loadTabelaCobrancas();
    }

    /**
     * Needs a valid due date and a positive value. The duplicate number is the list size + 1
     * padded to 3 digits, giving "001", "002" and so on.
     */
    private void addCobranca() {
        LocalDate dataVencimento = MaximaDate.convertToLocalDate(tfCobrancaVencimento.getText());
        BigDecimal valor = MaximaNumber.moneyToBigDecimal(tfCobrancaValor.getText());
        boolean valido = true;
        if (dataVencimento == null) {
            tfCobrancaVencimento.getStyleClass().add("error");
            valido = false;
        } else {
            tfCobrancaVencimento.getStyleClass().remove("error");
        }
        if (valor == null || valor.compareTo(BigDecimal.ZERO) <= 0) {
            tfCobrancaValor.getStyleClass().add("error");
            valido = false;
        } else {
            tfCobrancaValor.getStyleClass().remove("error");
        }
        if (!valido) {
            return;
        }

        if (cobrancaLista == null) {
            cobrancaLista = new ArrayList<>();
        }
        NFeCobranca cobranca = new NFeCobranca();
        cobranca.setNumeroDuplicata(MaximaUtils.completaZeroEsquerda(String.valueOf(cobrancaLista.size() + 1), 3));
        cobranca.setDataVencimento(dataVencimento);
        cobranca.setValor(valor);
        cobrancaLista.add(cobranca);
        tfCobrancaValor.setText("");
        tfCobrancaVencimento.setText("");
        tfCobrancaVencimento.requestFocus();
        loadTabelaCobrancas();
    }

    /**
     * Sends the authorized note by e-mail on a worker thread. A MaximaException becomes a failure
     * response shown as a warning; any other exception fires onFailed. Both handlers run on the
     * JavaFX thread and close the progress window.
     */
    private void enviaEmail(Stage progress, NFeCabecalho nfe) {
        Service service = new Service<MaximaResposta>() {
            @Override
            protected Task<MaximaResposta> createTask() {

                return new Task<MaximaResposta>() {

                    @Override
                    protected MaximaResposta call() throws Exception {
                        try {
                            NotaFiscalEmail.sendMail(nfe, conf);
                            return new MaximaResposta(true, "Nota Fiscal enviada por e-mail com sucesso.");
                        } catch (MaximaException ex) {
                            return new MaximaResposta(false, ex.getMessage());
                        }
                    }
                };
            }
        };

        service.setOnSucceeded(e -> {
            progress.close();
            MaximaResposta retorno = (MaximaResposta) service.getValue();
            if (retorno.getSucesso()) {
                MaximaAlert.informe(stageManager, retorno.getMensagem());
            } else {
                MaximaAlert.aviso(stageManager, retorno.getMensagem());
            }
        });
        service.setOnFailed(e -> {
            progress.close();
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível enviar a nota fiscal por e-mail.");
        });
        service.start();
    }

    /**
     * Saves with key generation on the UI thread first, and stops if that fails. The worker then
     * rebuilds the XML only from what the service returns, signs it and transmits it; the returned
     * header replaces the field, and the success handler reloads the form and may offer an e-mail.
     */
    private void enviaNFe(Stage progress) {
        // salva nota e aguarda processo finalizar para depois enviar a nota
        if (!salva(false, true)) {
            progress.close();
            MaximaAlert.aviso(stageManager, "Verifique os campos obrigatórios antes de transmitir.");
            return;
        }
        Service service = new Service<MaximaResposta>() {
            @Override
            protected Task<MaximaResposta> createTask() {

                return new Task<MaximaResposta>() {

                    @Override
                    protected MaximaResposta call() throws Exception {
                        try {
                            // enviar a nota
                            String documentoAssinado = "";
                            NFNota notaObjeto;
                            List<NFNota> notas;
                            NFLoteEnvio lote;
                            try {
                                // These locals shadow the fields of the same names, so the XML
                                // uses stored data only and the form's snapshots stay untouched
                                // while the worker runs.
                                NFeDestinatario destinatario = notaFiscalService.getDestinatario(nfe);
                                NFeEmitente emitente = notaFiscalService.getEmitente(nfe);
                                NFeTransportadora transportadora = notaFiscalService.getTransportadora(nfe);
                                List<NFeDetalhe> produtoLista = notaFiscalService.listaProdutos(nfe);
                                NFeVeiculo veiculo = notaFiscalService.getVeiculo(nfe);
                                Configuracao conf = configuracaoService.load();
                                NotaFiscalGeraXml xml = new NotaFiscalGeraXml();
                                notaObjeto = xml.getNFNota(nfe, destinatario, emitente, produtoLista, conf, transportadora, veiculo, notaFiscalService.listaCobrancas(nfe), notaFiscalService.listaDocumentos(nfe), iCMSRepository.get(DFUnidadeFederativa.valueOfCodigo(destinatario.getUf())));
                                notas = new ArrayList<>();
                                notas.add(notaObjeto);
                                lote = new NFLoteEnvio();
                                // A one-note batch sent for synchronous processing, with the note
                                // number reused as the batch id.
                                lote.setIndicadorProcessamento(NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO);
                                lote.setNotas(notas);
                                lote.setVersao(NFeConfigMaxima.VERSAO_NFE);
                                lote.setIdLote(notaObjeto.getInfo().getIdentificacao().getNumeroNota());
                                // The unsigned batch XML is written to a fixed local file path
                                // before signing.
                                MaximaFile.escreveTexto("C:/Maxima/nfe_antes_assinar.xml", lote.toString());
                                // assina xml com certificado A3
                                documentoAssinado = new AssinaturaDigitalA3().assinaEnviNFe(lote.toString(), conf.getSenhaCertificado(), conf.getAliasCertificado());
                            } catch (Exception ex) {
                                Logger.getLogger(NotaFiscalServiceImpl.class.getName()).log(Level.SEVERE, null, ex);
                                throw new MaximaException("Ops, falha ao assinar/validar xml.\n" + ex);
                            }

                            System.out.println("---- xml assinado: " + documentoAssinado);

                            nfe = notaFiscalService.transmite(nfe, documentoAssinado);

                            return new MaximaResposta(true, "Nota Fiscal autorizada com sucesso.");
                        } catch (MaximaException ex) {
                            return new MaximaResposta(false, ex.getMessage());
                        }
                    }
                };
            }
        };

        service.setOnSucceeded(e -> {
            progress.close();
            MaximaResposta retorno = (MaximaResposta) service.getValue();
            if (retorno.getSucesso()) {
                MaximaAlert.informe(stageManager, retorno.getMensagem());
            } else {
                MaximaAlert.aviso(stageManager, retorno.getMensagem());
            }
            // atualiza formulário com status da nota atual
            inicializa(nfe);
            // oferecer a possibilidade de enviar a nota por e-mail
            if (nfe.getStatusNota().equals(NFeStatus.AUTORIZADA)) {
                String emailDestinatario = nfe.getCliente().getEmail();
                if (emailDestinatario == null || emailDestinatario.isEmpty()) {
                    return;
                }
                if (!conf.senEmailValido()) {
                    MaximaAlert.aviso(stageManager, "Configuração de e-mail não efetuada.");
                    return;
                }
                if (MaximaAlert.SIM_NAO(stageManager, "Deseja enviar a nota por email?")) {
                    progress.show();
                    enviaEmail(progress, nfe);
                }
            }
        });
        service.setOnFailed(e -> {
            progress.close();
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível enviar a nota fiscal.");
        });
        service.start();
    }

    /**
     * Asks the service for the current status on a worker thread. A null or non-authorized status
     * produces a failure message, and the form is reloaded in every successful-callback case.
     */
    private void consultNFe(Stage progress) {
        Service service = new Service<MaximaResposta>() {
            @Override
            protected Task<MaximaResposta> createTask() {

                return new Task<MaximaResposta>() {

                    @Override
                    protected MaximaResposta call() throws Exception {
                        try {
                            nfe = notaFiscalService.consulta(nfe);
                            if (nfe.getStatusNota() == null || !nfe.getStatusNota().equals(NFeStatus.AUTORIZADA)) {
                                return new MaximaResposta(false, "Nota Fiscal NÃO autorizada.");
                            }
                            return new MaximaResposta(true, "Nota Fiscal autorizada com sucesso.");
                        } catch (MaximaException ex) {
                            return new MaximaResposta(false, ex.getMessage());
                        }
                    }
                };
            }
        };

        service.setOnSucceeded(e -> {
            progress.close();
            MaximaResposta retorno = (MaximaResposta) service.getValue();
            if (retorno.getSucesso()) {
                MaximaAlert.informe(stageManager, retorno.getMensagem());
            } else {
                MaximaAlert.aviso(stageManager, retorno.getMensagem());
            }
            // atualiza formulário com status da nota atual
            inicializa(nfe);
        });
        service.setOnFailed(e -> {
            progress.close();
            System.out.println("== ERRO: " + e.getTarget());
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível consultar a nota fiscal.");
        });
        service.start();
    }

    /**
     * The correction sequence is the count of existing events + 1; for example one earlier event
     * gives 2. Any exception becomes a failure response, and the form is reloaded afterwards.
     */
    private void correcaoNFe(Stage progress, String motivo) {

        Service service = new Service<MaximaResposta>() {
            @Override
            protected Task<MaximaResposta> createTask() {

                return new Task<MaximaResposta>() {

                    @Override
                    protected MaximaResposta call() throws Exception {
                        try {
                            List<NFeEvento> eventos = notaFiscalService.listaEventos(nfe);
                            Integer numeroEvento = eventos.size() + 1;

                            NotaFiscalCorrecaoXml xmlCorrecao = new NotaFiscalCorrecaoXml();
                            String xmlCorrecaoAssinado = xmlCorrecao.geraXml(nfe, motivo, conf, numeroEvento);
                            nfe = notaFiscalService.correcao(nfe, xmlCorrecaoAssinado, motivo, numeroEvento);
                            return new MaximaResposta(true, "Carta de correção enviada com sucesso.");
                        } catch (Exception e) {
                            return new MaximaResposta(false, "AVISO: Não foi possível enviar a carta de correção da nota fiscal.\n" + e.getMessage());
                        }
                    }
                };
            }
        };
        service.setOnSucceeded(e -> {
            progress.close();
            MaximaResposta retorno = (MaximaResposta) service.getValue();
            if (retorno.getSucesso()) {
                MaximaAlert.informe(stageManager, retorno.getMensagem());
            } else {
                MaximaAlert.aviso(stageManager, retorno.getMensagem());
            }
            inicializa(nfe);
        });
        service.setOnFailed(e -> {
            progress.close();
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível enviar a carta de correção da nota fiscal.");
        });
        service.start();
    }

    /**
     * Builds and signs the cancellation XML with the given reason, then records it through the
     * service. Any exception becomes a failure message, and the form is reloaded to show the new
     * status.
     */
    private void cancelaNFe(Stage progress, String motivo) {

        Service service = new Service<MaximaResposta>() {
            @Override
            protected Task<MaximaResposta> createTask() {

                return new Task<MaximaResposta>() {

                    @Override
                    protected MaximaResposta call() throws Exception {
                        try {
                            NotaFiscalCancelaXml xmlCancelamento = new NotaFiscalCancelaXml();
                            String xmlCancelamentoAssinado = xmlCancelamento.geraXml(nfe, motivo, conf);
                            nfe = notaFiscalService.cancela(nfe, xmlCancelamentoAssinado, motivo);
                            return new MaximaResposta(true, "Nota fiscal cancelada com sucesso.");
                        } catch (Exception e) {
                            return new MaximaResposta(false, "AVISO: Não foi possível efetuar o cancelamento da nota fiscal.\n" + e.getMessage());
                        }
                    }
                };
            }
        };

        service.setOnSucceeded(e -> {
            progress.close();
            MaximaResposta retorno = (MaximaResposta) service.getValue();
            if (retorno.getSucesso()) {
                MaximaAlert.informe(stageManager, retorno.getMensagem());
            } else {
                MaximaAlert.aviso(stageManager, retorno.getMensagem());
            }
            inicializa(nfe);
        });
        service.setOnFailed(e -> {
            progress.close();
            MaximaAlert.aviso(stageManager, "ERRO: Não foi possível efetuar o cancelamento da nota fiscal.");
        });
        service.start();
    }

    /**
     * PropertyValueFactory reads bean properties by these names through reflection, so renaming a
     * getter on the model breaks the column without a compile error.
     */
    private void setColumnProperties() {
        // Tabela evento
        colEventoData.setCellValueFactory(new PropertyValueFactory<>("dataEvento"));
        colEventoTipo.setCellValueFactory(new PropertyValueFactory<>("tipoEvento"));
        colEventoProtocolo.setCellValueFactory(new PropertyValueFactory<>("protocolo"));
        colEventoNumero.setCellValueFactory(new PropertyValueFactory<>("numeroSeq"));
        // alinhamento
        colEventoData.setCellFactory(new ColumnDateFormatter());

        // Tabela produtos
        colProdutoItem.setCellValueFactory(new PropertyValueFactory<>("numeroItem"));
        colProdutoCodigo.setCellValueFactory(new PropertyValueFactory<>("codigoProduto"));
        colProdutoDescricao.setCellValueFactory(new PropertyValueFactory<>("nomeProduto"));
        // The CST column shows cstIcms for regular regimes and csosn otherwise; a null regime also
        // falls through to csosn.
        if (conf.getEmpresaNFe().getRegime() != null
                && !conf.getEmpresaNFe().getRegime().equals(NFRegimeTributario.SIMPLES_NACIONAL)) {
            colProdutoCst.setCellValueFactory(new PropertyValueFactory<>("cstIcms"));
        } else {
            colProdutoCst.setCellValueFactory(new PropertyValueFactory<>("csosn"));
        }
        colProdutoCfop.setCellValueFactory(new PropertyValueFactory<>("cfop"));
        colProdutoQuantidade.setCellValueFactory(new PropertyValueFactory<>("quantidadeComercial"));
        colProdutoUnidade.setCellValueFactory(new PropertyValueFactory<>("unidadeComercial"));
        colProdutoValorUnitario.setCellValueFactory(new PropertyValueFactory<>("valorUnitarioComercial"));
        colProdutoValorTotal.setCellValueFactory(new PropertyValueFactory<>("valorTotal"));
        // alinhamento
        ColumnNumberFormatter formatter = new ColumnNumberFormatter();
        formatter.set3CasasDecimais();
        colProdutoQuantidade.setCellFactory(formatter);
        colProdutoValorUnitario.setCellFactory(formatter);
        colProdutoValorTotal.setCellFactory(new ColumnNumberFormatter());

        // Tabela cobrança
        colCobrancaNumero.setCellValueFactory(new PropertyValueFactory<>("numeroDuplicata"));
        colCobrancaVencimento.setCellValueFactory(new PropertyValueFactory<>("dataVencimento"));
        colCobrancaValor.setCellValueFactory(new PropertyValueFactory<>("valor"));
        // alinhamento
        colCobrancaValor.setCellFactory(new ColumnNumberFormatter());
        colCobrancaVencimento.setCellFactory(new ColumnDateFormatter());
        // Tabela nfe vinculada
        colNfeVinculadaChave.setCellValueFactory(new PropertyValueFactory<>("chaveAcesso"));
    }

    /**
     * Closes the window that holds the save button.
     */
    private void fechaForm() {
        Stage stage = (Stage) btnSalva.getScene().getWindow();
        stage.close();
    }

    /**
     * Enables buttons by note status. A note with no header or status can be saved and sent only.
     * A status not listed keeps the previous state, and the print button is only ever enabled
     * here, never disabled.
     */
    private void loadBotoes() {
        if (nfe == null || nfe.getStatusNota() == null) {
            btnSalva.setDisable(false);
            btnEnvia.setDisable(false);
            btnCancela.setDisable(true);
            btnConsulta.setDisable(true);
            btnCartaCorrecao.setDisable(true);

            return;
        }
        if (nfe.getStatusNota().equals(NFeStatus.EM_DIGITACAO)) {
            btnSalva.setDisable(false);
            btnEnvia.setDisable(false);
            btnConsulta.setDisable(true);
            btnCartaCorrecao.setDisable(true);
            btnCancela.setDisable(true);
        }
        if (nfe.getStatusNota().equals(NFeStatus.ENVIADA)) {
            btnSalva.setDisable(true);
            btnEnvia.setDisable(true);
            btnConsulta.setDisable(false);
            btnCartaCorrecao.setDisable(true);
            btnCancela.setDisable(true);
        }
        if (nfe.getStatusNota().equals(NFeStatus.AUTORIZADA)) {
            btnSalva.setDisable(true);
            btnEnvia.setDisable(true);
            btnConsulta.setDisable(true);
            btnImprime.setDisable(false);
            btnCancela.setDisable(false);
            btnCartaCorrecao.setDisable(false);
        }
        if (nfe.getStatusNota().equals(NFeStatus.CANCELADA)) {
            btnSalva.setDisable(true);
            btnEnvia.setDisable(true);
            btnConsulta.setDisable(true);
            btnImprime.setDisable(false);
            btnCancela.setDisable(true);
            btnCartaCorrecao.setDisable(true);
        }
    }

    /**
     * Each load refills the observable list from the working list and re-binds it, so the table
     * always matches the persisted list.
     */
    private void loadTabelaDocumentos() {
        documentoListaTabela.clear();
        documentoListaTabela.addAll(documentoLista);
        tabelaNfeVinculada.setItems(documentoListaTabela);
    }

    private void loadTabelaCobrancas() {
        cobrancaListaTabela.clear();
        cobrancaListaTabela.addAll(cobrancaLista);
        tabelaCobranca.setItems(cobrancaListaTabela);
    }

    /**
     * Refreshes the item table, renumbers items from 1 and recomputes every header total from the
     * items. Each summed item value must be non-null for the additions to work.
     */
    private void loadTabelaProdutos() {
        produtoListaTabela.clear();
        produtoListaTabela.addAll(produtoLista);
        tabelaProdutos.setItems(produtoListaTabela);
        // atualiza valores da nota fiscal
        BigDecimal baseCalculoIcms = BigDecimal.ZERO;
        BigDecimal baseCalculoIcmsSt = BigDecimal.ZERO;
        BigDecimal valorIcms = BigDecimal.ZERO;
        BigDecimal valorIcmsSt = BigDecimal.ZERO;
        BigDecimal valorIpi = BigDecimal.ZERO;
        BigDecimal valorProdutos = BigDecimal.ZERO;
        BigDecimal valorTotalNota = BigDecimal.ZERO;
        BigDecimal valorFrete = BigDecimal.ZERO;
        BigDecimal valorOutrasDespesas = BigDecimal.ZERO;
        BigDecimal valorDesconto = BigDecimal.ZERO;
        BigDecimal valorPis = BigDecimal.ZERO;
        BigDecimal valorCofins = BigDecimal.ZERO;
        BigDecimal valorIpiDev = BigDecimal.ZERO;
        int cont = 1;
        for (NFeDetalhe nfeDet : produtoLista) {
            baseCalculoIcms = baseCalculoIcms.add(nfeDet.getBaseCalculoIcms());
            baseCalculoIcmsSt = baseCalculoIcmsSt.add(nfeDet.getBaseCalculoIcmsSt());
            valorIcms = valorIcms.add(nfeDet.getValorIcms());
            valorIcmsSt = valorIcmsSt.add(nfeDet.getValorIcmsSt());
            valorIpi = valorIpi.add(nfeDet.getValorIpi());
            valorProdutos = valorProdutos.add(nfeDet.getValorBrutoProdutos());
            valorTotalNota = valorTotalNota.add(nfeDet.getValorTotal());
            valorFrete = valorFrete.add(nfeDet.getValorFrete());
            valorOutrasDespesas = valorOutrasDespesas.add(nfeDet.getValorOutrasDespesas());
            valorDesconto = valorDesconto.add(nfeDet.getValorDesconto());
            valorPis = valorPis.add(nfeDet.getValorPis());
            valorCofins = valorCofins.add(nfeDet.getValorCofins());
            valorIpiDev = valorIpiDev.add(nfeDet.getValorIpiDev());
            nfeDet.setNumeroItem(cont);
            ++cont;
        }
        // The note total adds the summed ICMS-ST and the header's devolved IPI to the item totals.
        // Example: items 100,00 and 50,00, ST 13,20, devolved IPI 0 gives 163,20.
        if (nfe != null) {
            valorTotalNota = valorTotalNota.add(valorIcmsSt).add(nfe.getValorIpiDev());
        }

        tfBaseCalculoICMS.setText(MaximaNumber.bigDecimalToString(baseCalculoIcms, 2));
        tfBaseCalculoICMSST.setText(MaximaNumber.bigDecimalToString(baseCalculoIcmsSt, 2));
        tfValorICMS.setText(MaximaNumber.bigDecimalToString(valorIcms, 2));
        tfValorICMSST.setText(MaximaNumber.bigDecimalToString(valorIcmsSt, 2));
        tfValorIPI.setText(MaximaNumber.bigDecimalToString(valorIpi, 2));
        tfValorProdutos.setText(MaximaNumber.bigDecimalToString(valorProdutos, 2));
        tfValorTotal.setText(MaximaNumber.bigDecimalToString(valorTotalNota, 2));
        tfValorFrete.setText(MaximaNumber.bigDecimalToString(valorFrete, 2));
        tfValorOutrasDespesas.setText(MaximaNumber.bigDecimalToString(valorOutrasDespesas, 2));
        tfValorDesconto.setText(MaximaNumber.bigDecimalToString(valorDesconto, 2));
        tfValorPIS.setText(MaximaNumber.bigDecimalToString(valorPis, 2));
        tfValorCOFINS.setText(MaximaNumber.bigDecimalToString(valorCofins, 2));
    }

    /**
     * Looks up by barcode first, then by internal code, accepting the internal-code result only
     * when exactly one product matches. Otherwise it opens the search form with the typed text; an
     * empty field does nothing.
     */
    private void pesquisaProduto() {
        String produtoCodigo = tfProdutoPesquisa.getText().trim();
        if (produtoCodigo.isEmpty()) {
            return;
        }

        // primeiro busca por código de barras
        produto = produtoService.getByCodigoBarras(produtoCodigo);
        if (produto == null) {
            // não achou produto em pesquisa por código de barras, então pesquisa por codigo interno
            List<Produto> produtos = produtoService.getByCodigoInterno(produtoCodigo);
            if (produtos != null && produtos.size() == 1) {
                produto = produtos.get(0);
            }
        }

        if (produto != null) {
            loadDadosProduto();
            return;
        }
        // não achou produto, então abre a pesquisa por descrição
        pesquisaProdutoForm();
    }

    /**
     * Opens product search prefilled with the typed text and product creation enabled. After the
     * dialog closes, a null selection clears the entry fields through loadDadosProduto.
     */
    private void pesquisaProdutoForm() {
        try {
            Stage stage = new MaximaDialogFX().createWindowForm(
                    stageManager,
                    "/fxml/estoque/produto/ProdutoPesquisa.fxml",
                    "Pesquisa de produto");
            ProdutoPesquisaController controller = (ProdutoPesquisaController) stage.getUserData();
            controller.setValorPesquisa(tfProdutoPesquisa.getText().trim());
            controller.setEnableCadastrarProduto();
            stage.showAndWait();
            produto = controller.getProdutoSelecionado();
            loadDadosProduto();
        } catch (IOException ex) {
            Logger.getLogger(ContaPagarFormController.class.getName()).log(Level.SEVERE, null, ex);
            MaximaAlert.aviso(stageManager, "Erro: Não encontrado arquivo 'ProdutoPesquisa.fxml'");
        }
    }

    /**
     * Needs a recipient because the CFOP depends on whether the client's state equals the
     * emitter's: the same state uses the product's CFOP, another uses its interstate CFOP. Unit
     * price comes from the sale price, and the CST or CSOSN is preselected by regime.
     */
    private void loadDadosProduto() {
        if (produto != null) {
            if (cliente == null) {
                MaximaAlert.aviso(stageManager, "AVISO: Selecione o cliente antes de adicionar um produto.");
                return;
            }
            tfProdutoPesquisa.setText(produto.getCodigo());
            tfProdutoDescricao.setText(produto.getNome().toUpperCase());
            if (cliente.getMunicipio().getEstado().getId().equals(conf.getEmpresaNFe().getMunicipio().getEstado().getId())) {
                tfProdutoCfop.setText(produto.getCfop());
            } else {
                tfProdutoCfop.setText(produto.getCfopInterEstad());
            }
            tfProdutoValorUnitario.setText(MaximaNumber.bigDecimalToString(produto.getPrecoVenda(), 2));
            if (conf.getEmpresaNFe().getRegime().equals(NFRegimeTributario.SIMPLES_NACIONAL)) {
                cbbProdutoCstCsosn.getSelectionModel().select(produto.getIcmsSN());
            } else {
                cbbProdutoCstCsosn.getSelectionModel().select(produto.getTributacaoICMS());
            }
            cbbProdutoCstCsosn.requestFocus();
        } else {
            inicializaItem();
        }
    }

    /**
     * Text shorter than 11 characters is treated as a numeric client id, and a non-numeric value
     * falls through to the search form. An id not found only alerts and clears the client. Text of
     * 11 or more characters is searched as CPF/CNPJ, and a miss opens the search form.
     */
    private void pesquisaCliente() {
        String clienteCodigo = tfDestPesquisa.getText().trim();
        if (clienteCodigo.isEmpty()) {
            return;
        }
        if (clienteCodigo.length() < 11) {
            try {
                // pesquisa por código (id)
                Long clienteCodigoNumero = Long.valueOf(clienteCodigo);
                Cliente clientePesquisa = clienteService.getById(clienteCodigoNumero);
                if (clientePesquisa != null) {
                    cliente = clientePesquisa;
                } else {
                    cliente = null;
                    MaximaAlert.aviso(stageManager, "Código de cliente não encontrado.");
                    tfDestPesquisa.requestFocus();
                    tfDestPesquisa.selectAll();
                }
                loadDestinatario(cliente);
                return;
            } catch (NumberFormatException e) {
                // não é numérico, segue para o formulário de pesquisa
            }
        } else {
            // pesquisa por cpf
            try {
                cliente = clienteService.getByCpf(clienteCodigo);
            } catch (MaximaException ex) {
                cliente = null;
                MaximaAlert.aviso(stageManager, ex.getMessage());
                tfDestPesquisa.requestFocus();
                tfDestPesquisa.selectAll();
            }
            loadDestinatario(cliente);

            if (cliente != null) {
                return;
            }
        }
        // não achou cliente pesquisa por razão social abrindo formulário de pesquisa
        pesquisaClienteForm();
    }

    /**
     * The form's result, possibly null, replaces the current client and refreshes the recipient
     * fields.
     */
    private void pesquisaClienteForm() {
        cliente = new ClientePesquisaForm().getCliente(stageManager, btnDestPesquisa.getScene(), tfDestPesquisa.getText());
        loadDestinatario(cliente);
    }

    /**
     * Needs conf, because the tax regime decides which enum fills the CST/CSOSN combo; carrier and
     * vehicle lists come from their services.
     */
    private void carregaCombos() {
        cbbTipoOperacao.setItems(FXCollections.observableArrayList(NFTipo.values()));
        cbbFinalidade.setItems(FXCollections.observableArrayList(NFFinalidade.values()));
        cbbConsumidorFinal.setItems(FXCollections.observableArrayList(NFOperacaoConsumidorFinal.values()));
        if (conf.getEmpresaNFe().getRegime().equals(NFRegimeTributario.SIMPLES_NACIONAL)) {
            cbbProdutoCstCsosn.setItems(FXCollections.observableArrayList(NFNotaSituacaoOperacionalSimplesNacional.values()));
        } else {
            cbbProdutoCstCsosn.setItems(FXCollections.observableArrayList(NFNotaInfoImpostoTributacaoICMS.values()));
        }
        cbbCobrancaCondicaoPagamento.setItems(FXCollections.observableArrayList(NFIndicadorFormaPagamento.values()));
        cbbCobrancaFormaPagamento.setItems(FXCollections.observableArrayList(NFMeioPagamento.values()));
        cbbTransporteModalidade.setItems(FXCollections.observableArrayList(NFModalidadeFrete.values()));
        cbbTransporteTransportadora.setItems(FXCollections.observableArrayList(transportadoraService.combo()));
        cbbTransporteVeiculo.setItems(FXCollections.observableArrayList(veiculoService.combo()));
    }

    private void carregaIcones() {
        MaximaIcone icone = new MaximaIcone();
        // barra de botões
        btnSalva.setGraphic(icone.getIconeConfirma());
        // dados destinatario
        btnDestPesquisa.setGraphic(icone.getPesquisa());
        // dados produtos
        btnProdutoAdd.setGraphic(icone.getIconeNovo());
        btnProdutoPesquisa.setGraphic(icone.getPesquisa());
    }

    /**
     * Masks date, time and money fields so the date and number parsers used on save and validation
     * receive text in the format they expect.
     */
    private void carregaMascaras() {
        MaximaMask.dateField(tfDataEmissao);
        MaximaMask.dateField(tfDataEntradaSaida);
        MaximaMask.horaField(tfHoraEntradaSaida);
        MaximaMask.monetaryField(tfBaseCalculoICMS);
        MaximaMask.monetaryField(tfValorICMS);
        MaximaMask.monetaryField(tfBaseCalculoICMSST);
        MaximaMask.monetaryField(tfValorICMSST);
        MaximaMask.monetaryField(tfValorPIS);
        MaximaMask.monetaryField(tfValorCOFINS);
        MaximaMask.monetaryField(tfValorIPI);
        MaximaMask.monetaryField(tfValorProdutos);
        MaximaMask.monetaryField(tfValorFrete);
        MaximaMask.monetaryField(tfValorOutrasDespesas);
        MaximaMask.monetaryField(tfValorDesconto);
        MaximaMask.monetaryField(tfValorTotal);
        MaximaMask.monetaryField(tfCobrancaValor);
        MaximaMask.dateField(tfCobrancaVencimento);
    }

}
