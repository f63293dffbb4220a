/*
 * Runs the application's main window. On initialization it loads the stored configuration, sizes
 * the root box to the primary screen, and sets the shortcut button icons and the background logo.
 * It then wires menu items and toolbar buttons to open screens as tabs, and applies access in a
 * fixed order: disable, attach handlers, apply feature flags, then re-enable what the user's
 * profile grants. Tabs are keyed by id, so a screen is loaded once and only reselected afterwards,
 * and the tab pane is hidden while empty so the logo shows. Function-key shortcuts and several
 * public import routines read files from fixed local folders and pass parsed records to the
 * customer, product, invoice and SAT services.
 */
package br.com.jalrira.controller;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItem;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.ManutencaoService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaAlert;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.MaximaDialogFX;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.service.BoletoTecnospeedService;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.fiscal.modelo.NFeDestinatario;
import br.com.jalrira.fiscal.modelo.NFeEmitente;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.geral.service.FornecedorService;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.nfe.service.NotaFiscalService;
import br.com.jalrira.sat.service.SatCFeService;
import br.com.jalrira.sat.xml.modelo.CFeImpressao;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.NFFinalidade;
import com.fincatto.documentofiscal.nfe400.classes.NFProtocolo;
import com.fincatto.documentofiscal.nfe400.classes.NFProtocoloInfo;
import com.fincatto.documentofiscal.nfe400.classes.NFTipo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoEmitente;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.fincatto.documentofiscal.utils.DFPersister;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.math.BigDecimal;
import java.net.URL;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.ResourceBundle;
import java.util.logging.Level;
import java.util.logging.Logger;

import javafx.fxml.FXML;
import javafx.fxml.FXMLLoader;
import javafx.fxml.Initializable;
import javafx.geometry.Insets;
import javafx.geometry.Rectangle2D;
import javafx.scene.control.Button;
import javafx.scene.control.Menu;
import javafx.scene.control.MenuBar;
import javafx.scene.control.MenuItem;
import javafx.scene.control.SingleSelectionModel;
import javafx.scene.control.Tab;
import javafx.scene.control.TabPane;
import javafx.scene.control.Tooltip;
import javafx.scene.image.Image;
import javafx.scene.image.ImageView;
import javafx.scene.input.KeyCode;
import javafx.scene.layout.AnchorPane;
import javafx.scene.layout.Background;
import javafx.scene.layout.BackgroundFill;
import javafx.scene.layout.BackgroundImage;
import javafx.scene.layout.BackgroundPosition;
import javafx.scene.layout.BackgroundRepeat;
import javafx.scene.layout.BackgroundSize;
import javafx.scene.layout.CornerRadii;
import javafx.scene.layout.VBox;
import javafx.scene.paint.Color;
import javafx.stage.Screen;
import javafx.stage.Stage;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.json.simple.JSONObject;
import org.json.simple.parser.JSONParser;
import org.json.simple.parser.ParseException;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Controller;
import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

@Controller
public class PrincipalController extends MaximaController implements Initializable {

    /**
     * Holds the open screens. Each tab's id is the key that abreAba, setFocusTab, existeTab and
     * fechaTab use to find it.
     */
    @FXML private TabPane tabPane;
    /**
     * Root container of the window. It is sized to the screen, carries the background logo and
     * receives the function-key shortcuts.
     */
    @FXML private VBox vBox;
    /**
     * Top-level menus. menuVendasExternas is only shown or hidden by its feature flag and is never
     * disabled here.
     */
    @FXML private Menu menuVendasExternas, menuAdministrativo, menuGeral,
        menuEstoque, menuFinanceiro, menuFiscal;
    /**
     * mnRelVendasExternas is toggled together with menuVendasExternas, so the external sales
     * report submenu disappears along with the main menu.
     */
    @FXML private Menu mnGeralParam, mnEstoqueParam, mnFinanceiroParam, mnFiscalParam,
        mnRelVendasExternas;
    /**
     * Report submenus. configuraMenu reaches their items because it descends exactly one submenu
     * level when matching permissions.
     */
    @FXML private Menu mnRelGeral, mnRelEstoque, mnRelCompras, mnRelVendas, mnRelFinanceiro;
    /**
     * Shown or hidden by the food feature flag in desabilitaFood.
     */
    @FXML private Menu menuFood;
    /**
     * configuraMenu walks this bar. It matches the items of each top-level menu and the items one
     * submenu below; anything nested deeper is not examined.
     */
    @FXML private MenuBar menuBar;
    /**
     * For configuraMenu to enable an item, the item's fx:id must equal the menu string of one of
     * the user's permission controls. Items that desabilitaTudo does not disable, such as mnNcm or
     * mnProdutoComplemento, keep whatever disabled state the FXML gives them.
     */
    @FXML private MenuItem mnUsuario, mnConfiguracao, mnEmpresa, mnUsuarioPerfil,
            mnMunicipio, mnEstado, mnCategoriaCliente, mnCliente, mnFornecedor, mnVendedor,
            mnTransportadora, mnVeiculo, mnUnidade, mnBaixaProdutoMotivo, mnMateriaPrima,
            mnEntradaMateriaPrima, mnCategoriaProduto, mnProduto, mnVendaProduto, mnOrcamento,
            mnDevolucao, mnBaixaProduto, mnProdutoComplemento, mnProdutoObservacao,
            mnEntradaProduto, mnEstoqueBalanco, mnSincronizaFood, mnComandas,
            mnCadastroDepartamentoImpressora, mnBancoBoleto, mnCondicaoRecebimento,
            mnCentroCusto, mnMensalidade, mnMovimentoCaixa, mnContaReceber, mnRecebimentos,
            mnBoletoEmitido, mnBoletoBaixa, mnExtratoCliente, mnContaPagar, mnPagamentos,
            mnConfiguracaoFiscalEntradaSaida, mnContador, mnFiscalProduto,
            mnCertificadoDigital, mnNcm, mnNotaFiscal, mnNFCe, mnSatCFe,
            mnArquivoFiscal, mnSped, mnXmlContabilidade, mnVendedorProdutoLancamento,
            mnVendedorProduto, mnPedidoVendaExterna, mnClienteVendaExterna,
            mnRelatorioInventario, mnRelatorioProdutos, mnRelatorioProdutosTabelaPreco,
            mnRelatorioProdutosEstoqueBaixo, mnRelatorioVenda, mnRelatorioVendaPorDia,
            mnRelatorioVendaProduto, mnRelatorioVendasCategorias, mnGraficoVenda,
            mnRelatorioAniversariantes,
            mnRelatorioCompra, mnRelatorioCompraProduto, mnRelatorioCompraMateriaPrimaProduto,
            mnRelatorioRecebimento,
            mnRelatorioPagamento, mnRelatorioContaReceber, mnRelatorioContaPagar,
            mnRelatorioSangria, mnRelatorioVendasExternas, mnRelatorioVendasExternasItens,
            mnRelatorioEstoqueVendedor, mnRelatorioCliente, mnRelatorioNotaFiscal,
            mnRelatorioNotaFiscalProdutos, mnRelatorioVendaProdutoCategoriaVendedor,
            mnRelatorioVendaProdutoCategoriaCliente, mnRelatorioSAT, mnEntregadores, mnGarcons,
            mnRelatorioFiscalProdutos, mnRelatorioComandaItemCancelado,
            mnRelatorioComandasCanceldas, mnRelatorioVendaProdutoCategoria;
    /**
     * These shortcut buttons are enabled by matching specific PermissaoControle constants, not by
     * comparing ids as the menu items are.
     */
    @FXML private Button btnClientes, btnProdutos, btnVendas, btnRecebimentos, btnNotaFiscal;

    /**
     * Loaded once in initialize. getNFe reads the company's municipality from it, so the invoice
     * import depends on initialize having run first.
     */
    private Configuracao conf;

    @Lazy
    @Autowired
    private StageManager stageManager;
    @Autowired
    private ManutencaoService manutencaoService;
    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private BoletoTecnospeedService tecnospeedService;
    @Autowired
    private UsuarioService usuarioService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private VendaProdutoService vendaProdutoService;
    @Autowired
    private ClienteService clienteService;
    @Autowired
    private MunicipioService municipioService;
    @Autowired
    private NotaFiscalService notaFiscalService;
    @Autowired
    private FornecedorService fornecedorService;
    @Autowired
    private SatCFeService satCFeService;

    /**
     * The order matters. The configuration is loaded before anything else, and icons are set up
     * before actions, because carregaIcones also hides the empty tab pane that registraAcoes
     * leaves untouched.
     */
    @Override
    public void initialize(URL location, ResourceBundle resources) {
        conf = configuracaoService.load();
        // Stores this controller as the stage's user data, so code that holds the stage can reach
        // it, for example to call fechaTab.
        stageManager.getStage().setUserData(this);
        // Uses the visual bounds, which leave out areas such as a taskbar. With bounds of
        // 1920x1040, the box prefers a width of 1920 and a height of 1010.
        Rectangle2D screenBounds = Screen.getPrimary().getVisualBounds();
        vBox.setPrefWidth(screenBounds.getWidth());
        vBox.setPrefHeight(screenBounds.getHeight()-30);

        carregaIcones();
        registraAcoes();
    }

    /**
     * Left empty. abreAba calls inicializa on each screen controller it loads, but the main window
     * needs no extra setup through this hook.
     */
    @Override
    public void inicializa() {

    }

    /**
     * desabilitaTudo must run before configuraMenu, because configuraMenu and the permission loop
     * only ever enable controls. In the reverse order, the final disable pass would leave
     * everything off regardless of the user's profile.
     */
    private void registraAcoes() {
        desabilitaTudo();
        carregaMenus();
        carregaBotoes();
        configuraMenu();
        carregaAtalhos();
    }

    /**
     * Changes only visibility. Disabling is left to the permission pass, so a hidden menu can
     * still be enabled and will appear usable once the flag turns on.
     */
    private void desabilitaVendasExternas(){
        if (MaximaConfig.menuVendasExternas()){
            menuVendasExternas.setVisible(true);
            mnRelVendasExternas.setVisible(true);
        } else {
            menuVendasExternas.setVisible(false);
            mnRelVendasExternas.setVisible(false);
        }
    }

    /**
     * Empty. configuraMenu still calls it last, after the permission-driven enabling.
     */
    private void desabilitaFiscalRegimeNormal(){
    }

    /**
     * Hides or shows the monthly-fee item according to MaximaConfig.menuMensalidade. It does not
     * touch the item's disabled state.
     */
    private void desabilitaMensalidade(){
        if (MaximaConfig.menuMensalidade()){
            mnMensalidade.setVisible(true);
        } else {
            mnMensalidade.setVisible(false);
        }
    }

    /**
     * Toggles the raw-material register and its purchase entry together, so neither is reachable
     * without the other.
     */
    private void desabilitaMateriaPrima(){
        if (MaximaConfig.menuMateriaPrima()) {
            mnMateriaPrima.setVisible(true);
            mnEntradaMateriaPrima.setVisible(true);
        } else {
            mnMateriaPrima.setVisible(false);
            mnEntradaMateriaPrima.setVisible(false);
        }
    }

    /**
     * Toggles the whole food menu at once, including every item and submenu inside it.
     */
    private void desabilitaFood(){
        if (MaximaConfig.menuFood()) {
            menuFood.setVisible(true);
        } else {
            menuFood.setVisible(false);
        }
    }

    /**
     * Applies the feature flags first, then enables the menu items and buttons granted by the
     * logged-in user's profile items. Nothing here disables a control, so anything not granted
     * stays as desabilitaTudo or the FXML left it.
     */
    private void configuraMenu() {
        desabilitaVendasExternas();
        desabilitaMensalidade();
        desabilitaMateriaPrima();
        desabilitaFood();
        // Loads the permission list once and reuses it for every item, so the service is called a
        // single time per window setup.
        List<UsuarioPerfilItem> permissoes = usuarioService.permissoes(stageManager.getUsuario());
        // An item matches when perfil.getControle().getMenu() equals its fx:id. An item without an
        // id has a null id and never matches. A control whose menu string is null would throw
        // here, so each control is assumed to carry one.
        menuBar.getMenus().forEach(menu -> {
            menu.getItems().forEach(item -> {
                // For a submenu, only its children are tested and enabled. The submenu entry
                // itself is not enabled by this branch.
                if (item instanceof Menu) {
                    Menu subMenu = (Menu) item;
                    subMenu.getItems().forEach(si -> {
                        for (UsuarioPerfilItem perfil : permissoes) {
                            if (perfil.getControle().getMenu().equals(si.getId())) {
                                si.setDisable(false);
                            }
                        }
                    });
                } else {
                    for (UsuarioPerfilItem perfil : permissoes) {
                        if (perfil.getControle().getMenu().equals(item.getId())) {
                            item.setDisable(false);
                        }
                    }
                }
            });
        });
        // Buttons follow the enum constants directly. For example, a profile holding only Cliente
        // and NotaFiscal enables btnClientes and btnNotaFiscal and leaves the other three buttons
        // disabled.
        for (UsuarioPerfilItem perfil : permissoes) {
            if (perfil.getControle().equals(PermissaoControle.Cliente)) {
                btnClientes.setDisable(false);
            }
            if (perfil.getControle().equals(PermissaoControle.Produto)) {
                btnProdutos.setDisable(false);
            }
            if (perfil.getControle().equals(PermissaoControle.VendaProduto)) {
                btnVendas.setDisable(false);
            }
            if (perfil.getControle().equals(PermissaoControle.Recebimento)) {
                btnRecebimentos.setDisable(false);
            }
            if (perfil.getControle().equals(PermissaoControle.NotaFiscal)) {
                btnNotaFiscal.setDisable(false);
            }
        }
        desabilitaFiscalRegimeNormal();
    }

    /**
     * Installs one key handler on the root box. It fires for presses that reach vBox, which means
     * the focus is inside the main window's content and no inner control has consumed the event.
     */
    private void carregaAtalhos() {
        vBox.setOnKeyPressed(e -> {
            if (e.getCode() == KeyCode.F9) {
                // Asks for confirmation first. Declining returns before the service is touched.
                if (!MaximaAlert.SIM_NAO(stageManager, "Deseja gerar o arquivo remessa?")) {
                    return;
                }
                try {
                    tecnospeedService.geraRemessa();
                    MaximaAlert.informe(stageManager, "Remessa gerada com sucesso.");
                } catch (MaximaValidacaoException ex) {
                    Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                    MaximaAlert.aviso(stageManager, ex.getMessage());
                }
            }
            // Runs the supplier update immediately, with no confirmation dialog and no message
            // afterward.
            if (e.getCode() == KeyCode.F11) {
                produtoService.atualizaFornecedor();
            }
            if (e.getCode() == KeyCode.F12) {
                // importa os cupons SAT salvos em XML na pasta
                File file = new File("C:/Maxima/lider/sat");
                // Files are processed in the order the folder lists them. Each file has its own
                // try block, so a read or parse failure in one skips only that file. Exceptions of
                // any other type, including those thrown from importa, end the whole loop.
                for(File arq : file.listFiles()){
                    try {
                        // Keeps the whole document as a string because the service receives both
                        // the parsed node and this raw text.
                        String xmlTxt = readFile(arq.getAbsolutePath(), StandardCharsets.UTF_8);
                        // A namespace-aware factory and builder are created for every file rather
                        // than being shared across files.
                        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
                        dbf.setNamespaceAware(true);
                        // Any file that contains a DOCTYPE declaration fails to parse with a
                        // SAXException and is skipped after logging.
                        dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
                        DocumentBuilder db = dbf.newDocumentBuilder();
                        // The text is encoded back to UTF-8 bytes, matching the charset used to
                        // read it, so the parser sees the same characters.
                        ByteArrayInputStream is = new ByteArrayInputStream(xmlTxt.getBytes(StandardCharsets.UTF_8));
                        Document doc = db.parse(is);

                        // item(0) is the document's first child. It is the root element only when
                        // nothing, such as a comment or processing instruction, comes before it.
                        NodeList raizes = doc.getChildNodes();
                        Node raiz = raizes.item(0);

                        CFeImpressao impressao = new CFeImpressao(raiz);
                        satCFeService.importa(impressao, xmlTxt);
                    } catch (IOException ex) {
                        System.out.println("--- erro ao ler o arquivo --");
                    } catch (ParserConfigurationException ex) {
                        Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                        System.out.println("--- erro ao ler o arquivo --");
                    } catch (SAXException ex) {
                        Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                        System.out.println("--- erro ao ler o arquivo --");
                    }
                }
            }
        });
    }

    /**
     * Reads the whole file into memory, then decodes it with the given charset. Charset.decode
     * replaces malformed byte sequences instead of throwing, so only I/O failures surface as
     * exceptions.
     */
    String readFile(String path, Charset encoding) throws IOException {
        byte[] encoded = Files.readAllBytes(Paths.get(path));
        return encoding.decode(ByteBuffer.wrap(encoded)).toString();
    }

    /**
     * The buttons reuse the same tab ids as their menu counterparts, so a button and its menu item
     * share one tab. The title comes from whichever opens it first: btnClientes gives "Lista de
     * Clientes", while the menu gives "Clientes".
     */
    private void carregaBotoes() {
        btnClientes.setOnAction(e -> abreAba("tabCliente", "/fxml/geral/cliente/Clientes.fxml", "Lista de Clientes"));
        btnProdutos.setOnAction(e -> abreAba("tabProduto", "/fxml/estoque/produto/Produto.fxml", "Lista de Produtos"));
        btnVendas.setOnAction(e -> abreAba("tabVendaProduto", "/fxml/estoque/vendaProduto/VendaProduto.fxml", "Lista de Vendas"));
        btnRecebimentos.setOnAction(e -> abreAba("tabRecebimentos", "/fxml/financeiro/movimentacaoEntrada/MovimentacaoEntrada.fxml", "Recebimentos"));
        btnNotaFiscal.setOnAction(e -> abreAba("tabNotaFiscal", "/fxml/fiscal/nfe/NotaFiscal.fxml", "Nota Fiscal NF-e"));
    }

    /**
     * Each handler opens its screen through abreAba with a distinct tab id. Two ids shared with
     * menu items, tabRecebimentos and tabProduto, also appear in carregaBotoes.
     */
    private void carregaMenus() {
        mnUsuario.setOnAction(e -> abreAba("tabUsuario", "/fxml/administrativo/usuario/Usuarios.fxml", "Usuários"));
        mnUsuarioPerfil.setOnAction(e -> abreAba("tabUsuarioPerfil", "/fxml/administrativo/usuarioPerfil/UsuarioPerfil.fxml", "Perfil de Usuário"));
        mnEmpresa.setOnAction(e -> abreAba("tabEmpresa", "/fxml/administrativo/empresa/EmpresaForm.fxml", "Cadastro da Empresa"));
        mnConfiguracao.setOnAction(e -> abreAba("tabConfiguracao", "/fxml/administrativo/configuracao/ConfiguracaoForm.fxml", "Configurações Gerais"));
        mnEstado.setOnAction(e -> abreAba("tabEstado", "/fxml/geral/estado/Estados.fxml", "Estados (UF)"));
        mnMunicipio.setOnAction(e -> abreAba("tabMunicipio", "/fxml/geral/municipio/Municipios.fxml", "Municípios"));
        // Shares tabCliente with btnClientes, so clicking the button after this item only
        // refocuses the existing tab.
        mnCliente.setOnAction(e -> abreAba("tabCliente", "/fxml/geral/cliente/Clientes.fxml", "Clientes"));
        mnFornecedor.setOnAction(e -> abreAba("tabFornecedor", "/fxml/geral/fornecedor/Fornecedores.fxml", "Fornecedores"));
        mnVendedor.setOnAction(e -> abreAba("tabVendedor", "/fxml/geral/vendedor/Vendedores.fxml", "Vendedores"));
        mnTransportadora.setOnAction(e -> abreAba("tabTransportadora", "/fxml/geral/transportadora/Transportadora.fxml", "Transportadoras"));
        mnVeiculo.setOnAction(e -> abreAba("tabVeiculo", "/fxml/geral/veiculo/Veiculo.fxml", "Veículos"));
        mnUnidade.setOnAction(e -> abreAba("tabUnidade", "/fxml/estoque/unidade/Unidades.fxml", "Tipos de Unidade"));
        mnBaixaProdutoMotivo.setOnAction(e -> abreAba("tabBaixaProdutoMotivo", "/fxml/estoque/baixaProdutoMotivo/BaixaProdutoMotivo.fxml", "Motivos Baixa de Estoque"));
        mnMateriaPrima.setOnAction(e -> abreAba("tabMateriaPrima", "/fxml/estoque/materiaPrima/MateriaPrima.fxml", "Lista de Matéria Prima"));
        mnEntradaMateriaPrima.setOnAction(e -> abreAba("tabEntradaMateriaPrima", "/fxml/estoque/entradaMateriaPrima/EntradaMateriaPrima.fxml", "Compras Matéria Prima"));
        mnCategoriaProduto.setOnAction(e -> abreAba("tabCategoriaProduto", "/fxml/estoque/categoriaProduto/CategoriaProduto.fxml", "Categorias de Produto"));
        mnProduto.setOnAction(e -> abreAba("tabProduto", "/fxml/estoque/produto/Produto.fxml", "Lista de Produtos"));
        mnProdutoComplemento.setOnAction(e -> abreAba("tabProdutoComplemento", "/fxml/estoque/produtoComplemento/ProdutoComplemento.fxml", "Lista de Complementos"));
        mnProdutoObservacao.setOnAction(e -> abreAba("tabProdutoObservacao", "/fxml/estoque/produtoObservacao/ProdutoObservacao.fxml", "Lista de Observações"));
        mnEntradaProduto.setOnAction(e -> abreAba("tabEntradaProduto", "/fxml/estoque/entradaProduto/EntradaProduto.fxml", "Compras Produto"));
        // Shares tabVendaProduto with btnVendas. The title "Vendas" applies only when this menu
        // item opens the tab first.
        mnVendaProduto.setOnAction(e -> abreAba("tabVendaProduto", "/fxml/estoque/vendaProduto/VendaProduto.fxml", "Vendas"));
        mnOrcamento.setOnAction(e -> abreAba("tabOrcamentos", "/fxml/estoque/orcamento/Orcamentos.fxml", "Orçamentos"));
        mnBaixaProduto.setOnAction(e -> abreAba("tabBaixaProduto", "/fxml/estoque/baixaProduto/BaixaProduto.fxml", "Lista de Baixas de Estoque"));
        mnEstoqueBalanco.setOnAction(e -> abreAba("tabEstoqueBalanco", "/fxml/estoque/estoqueBalanco/EstoqueBalanco.fxml", "Balanços Estoque"));
        mnSincronizaFood.setOnAction(e -> abreAba("tabSincronizaCardapioDelivery", "/fxml/food/SincronizaFood.fxml", "Sincronizar Cardápios"));
        mnComandas.setOnAction(e -> abreAba("tabCadastroMesas", "/fxml/food/mesa/Comandas.fxml", "Lista de Comandas"));
        mnCadastroDepartamentoImpressora.setOnAction(e -> abreAba("tabCadastroDepartamentoImpressora", "/fxml/food/departamentoImpressora/DepartamentoImpressora.fxml", "Lista de Departamentos/Impressoras"));
        mnBancoBoleto.setOnAction(e -> abreAba("tabBancoBoleto", "/fxml/financeiro/bancoBoleto/BancoBoleto.fxml", "Bancos Boleto"));
        mnCondicaoRecebimento.setOnAction(e -> abreAba("tabCondicaoRecebimentoo", "/fxml/financeiro/condicaoRecebimento/CondicaoRecebimento.fxml", "Condições de Recebimentos"));
        mnCentroCusto.setOnAction(e -> abreAba("tabCentroCusto", "/fxml/financeiro/centroCusto/CentroCusto.fxml", "Centros de Custos"));
        mnMensalidade.setOnAction(e -> abreAba("tabMensalidade", "/fxml/financeiro/mensalidade/Mensalidade.fxml", "Mensalidades"));
        mnMovimentoCaixa.setOnAction(e -> abreAba("tabMovimentoCaixa", "/fxml/financeiro/movimentoCaixa/MovimentoCaixa.fxml", "Movimentos de Caixa"));
        mnContaReceber.setOnAction(e -> abreAba("tabContaReceber", "/fxml/financeiro/contaReceber/ContaReceber.fxml", "Contas a Receber"));
        // Shares tabRecebimentos with btnRecebimentos.
        mnRecebimentos.setOnAction(e -> abreAba("tabRecebimentos", "/fxml/financeiro/movimentacaoEntrada/MovimentacaoEntrada.fxml", "Recebimentos"));
        mnExtratoCliente.setOnAction(e -> abreAba("tabExtratoCliente", "/fxml/financeiro/extratoCliente/ExtratoCliente.fxml", "Extrato Cliente"));
        mnBoletoEmitido.setOnAction(e -> abreAba("tabBoletoEmitido", "/fxml/financeiro/boletoEmitido/BoletoEmitido.fxml", "Boletos Emitidos"));
        mnBoletoBaixa.setOnAction(e -> abreAba("tabBoletoBaixa", "/fxml/financeiro/contaReceber/BoletoBaixaForm.fxml", "Baixa de Boletos"));
        mnContaPagar.setOnAction(e -> abreAba("tabContaPagar", "/fxml/financeiro/contaPagar/ContaPagar.fxml", "Contas a Pagar"));
        mnPagamentos.setOnAction(e -> abreAba("tabPagamentos", "/fxml/financeiro/movimentacaoSaida/MovimentacaoSaida.fxml", "Pagamentos"));
        mnNcm.setOnAction(e -> abreAba("tabNcm", "/fxml/fiscal/ncm/Ncm.fxml", "Lista de NCMs"));
        mnConfiguracaoFiscalEntradaSaida.setOnAction(e -> abreAba("tabConfiguracaoFiscalEntradaSaida", "/fxml/fiscal/configuracaoFiscalEntradaSaida/ConfiguracaoFiscalEntradaSaida.fxml", "Configuração Fiscal Entrada - Saída"));
        mnCertificadoDigital.setOnAction(e -> abreAba("tabCertificadoDigital", "/fxml/fiscal/certificado/CertificadoForm.fxml", "Certificado Digital"));
        mnContador.setOnAction(e -> abreAba("tabContador", "/fxml/fiscal/contador/Contadores.fxml", "Contadores"));
        mnFiscalProduto.setOnAction(e -> abreAba("tabProdutoFiscal", "/fxml/fiscal/produtoFiscal/ProdutoFiscal.fxml", "Padrão Fiscal"));
        mnSatCFe.setOnAction(e -> abreAba("tabSatCFe", "/fxml/fiscal/satcfe/SatCFe.fxml", "Cupom Fiscal SAT"));
        mnNFCe.setOnAction(e -> abreAba("tabNFCe", "/fxml/fiscal/nfce/NFCe.fxml", "Nota Consumidor Fiscal (NFCe)"));
        mnNotaFiscal.setOnAction(e -> abreAba("tabNotaFiscal", "/fxml/fiscal/nfe/NotaFiscal.fxml", "Nota Fiscal NF-e"));
        mnArquivoFiscal.setOnAction(e -> abreAba("tabArquivoFiscal", "/fxml/fiscal/arquivoFiscal/ArquivoFiscal.fxml", "Arquivo Fiscal - XML"));
        mnSped.setOnAction(e -> abreAba("tabSped", "/fxml/fiscal/sped/Sped.fxml", "Arquivos SPED"));
        // Opens a modal window instead of a tab, owned by the main stage. showAndWait blocks this
        // handler until the window closes. A load failure is logged and reported as a warning.
        mnXmlContabilidade.setOnAction(e -> {
            try {
                Stage form = new MaximaDialogFX().createWindowUndecaredForm_(stageManager, (Stage) vBox.getScene().getWindow(), "/fxml/fiscal/EnviaXmlContabilidade.fxml", "Enviar XML Contabilidade");
                form.showAndWait();
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "Ocorreu um erro ao abrir módulo para enviar xml para contabilidade.");
            }
        });
        // The external-sales items are registered unconditionally. Their menu is only hidden when
        // the external-sales flag is off.
        mnVendedorProdutoLancamento.setOnAction(e -> abreAba("tabVendedorProdutoLancamento", "/fxml/vendasExternas/vendedorProduto/VendedorProdutoLancamentos.fxml", "Lista de Lançamentos de Produtos por Vendedor"));
        mnVendedorProduto.setOnAction(e -> abreAba("tabVendedorProduto", "/fxml/vendasExternas/vendedorProduto/VendedorProdutos.fxml", "Vendedor - Estoque de Produtos"));
        mnPedidoVendaExterna.setOnAction(e -> abreAba("tabPedidoVendaExterna", "/fxml/vendasExternas/pedido/PedidoVendaExterna.fxml", "Pedidos de Vendas Externas"));
        mnClienteVendaExterna.setOnAction(e -> abreAba("tabClienteVendaExterna", "/fxml/vendasExternas/cliente/ClienteVendaExterna.fxml", "Clientes de Vendas Externas"));
        // Relatórios
        mnRelatorioCliente.setOnAction(e -> abreAba("tabRelatorioCliente", "/fxml/geral/cliente/relatorio/RelatorioCliente.fxml", "Relatório de Clientes"));
        // The birthday report reuses the customer report folder but keeps its own tab id.
        mnRelatorioAniversariantes.setOnAction(e -> abreAba("tabRelatorioAniversariantes", "/fxml/geral/cliente/relatorio/RelatorioAniversariante.fxml", "Relatório de Aniversariantes"));
        mnRelatorioInventario.setOnAction(e -> abreAba("tabRelatorioInventario", "/fxml/estoque/produto/relatorio/RelatorioInventario.fxml", "Relatório Inventário"));
        mnRelatorioProdutos.setOnAction(e -> abreAba("tabRelatorioProdutos", "/fxml/estoque/produto/relatorio/RelatorioProdutos.fxml", "Relatório Produtos"));
        mnRelatorioProdutosTabelaPreco.setOnAction(e -> abreAba("tabRelatorioProdutosTabelaPreco", "/fxml/estoque/produto/relatorio/RelatorioProdutosTabelaPreco.fxml", "Relatório Tabela de Preço"));
        mnRelatorioProdutosEstoqueBaixo.setOnAction(e -> abreAba("tabRelatorioProdutosEstoqueBaixo", "/fxml/estoque/produto/relatorio/RelatorioProdutosEstoqueBaixo.fxml", "Relatório Produtos Estoque Baixo"));
        mnRelatorioVenda.setOnAction(e -> abreAba("tabRelatorioVenda", "/fxml/estoque/vendaProduto/relatorio/RelatorioVenda.fxml", "Relatório Vendas"));
        mnRelatorioVendaPorDia.setOnAction(e -> abreAba("tabRelatorioVendaPorDia", "/fxml/estoque/vendaProduto/relatorio/RelatorioVendaPorDia.fxml", "Relatório Vendas Por Dia"));
        mnRelatorioCompra.setOnAction(e -> abreAba("tabRelatorioCompra", "/fxml/estoque/entradaProduto/relatorio/RelatorioCompra.fxml", "Relatório Compras"));
        mnRelatorioCompraProduto.setOnAction(e -> abreAba("tabRelatorioCompraProduto", "/fxml/estoque/entradaProduto/relatorio/RelatorioCompraProduto.fxml", "Relatório Entrada Produtos"));
        mnRelatorioCompraMateriaPrimaProduto.setOnAction(e -> abreAba("tabRelatorioCompraMateriaPrimaProduto", "/fxml/estoque/entradaMateriaPrima/relatorio/RelatorioCompraMateriaPrimaProduto.fxml", "Relatório Entrada Matéria Prima"));
        mnRelatorioVendaProduto.setOnAction(e -> abreAba("tabRelatorioVendaProduto", "/fxml/estoque/vendaProduto/relatorio/RelatorioVendaProduto.fxml", "Relatório Produtos Vendidos"));
        mnRelatorioVendaProdutoCategoria.setOnAction(e -> abreAba("tabRelatorioVendaProdutoCategoria", "/fxml/estoque/vendaProduto/relatorio/RelatorioVendaProdutoCategoria.fxml", "Relatório Produtos Vendidos Agrupados por Categoria"));
        mnRelatorioVendaProdutoCategoriaVendedor.setOnAction(e -> abreAba("tabRelatorioVendaProdutoCategoriaVendedor", "/fxml/estoque/vendaProduto/relatorio/RelatorioVendaProdutoCategoriaVendedor.fxml", "Relatório Produtos Vendidos por Vendedor"));
        mnRelatorioVendaProdutoCategoriaCliente.setOnAction(e -> abreAba("tabRelatorioVendaProdutoCategoriaCliente", "/fxml/estoque/vendaProduto/relatorio/RelatorioVendaProdutoCategoriaCliente.fxml", "Relatório Produtos Vendidos por Cliente"));
        mnRelatorioVendasCategorias.setOnAction(e -> abreAba("tabRelatorioVendasCategorias", "/fxml/estoque/vendaProduto/relatorio/RelatorioVendasCategorias.fxml", "Relatório Vendas Categorias"));
        mnGraficoVenda.setOnAction(e -> abreAba("tabGraficoVenda", "/fxml/estoque/vendaProduto/relatorio/GraficoVenda.fxml", "Gráfico Vendas"));
        mnRelatorioContaReceber.setOnAction(e -> abreAba("tabRelatorioContaReceber", "/fxml/financeiro/contaReceber/relatorio/RelatorioContaReceber.fxml", "Relatório Conta Receber"));
        mnRelatorioRecebimento.setOnAction(e -> abreAba("tabRelatorioRecebimento", "/fxml/financeiro/movimentacaoEntrada/relatorio/RelatorioRecebimento.fxml", "Relatório Recebimentos"));
        mnRelatorioContaPagar.setOnAction(e -> abreAba("tabRelatorioContaPagar", "/fxml/financeiro/contaPagar/relatorio/RelatorioContaPagar.fxml", "Relatório Conta Pagar"));
        mnRelatorioPagamento.setOnAction(e -> abreAba("tabRelatorioPagamento", "/fxml/financeiro/movimentacaoSaida/relatorio/RelatorioPagamento.fxml", "Relatório Pagamentos"));
        mnRelatorioSangria.setOnAction(e -> abreAba("tabRelatorioSangria", "/fxml/financeiro/movimentoCaixa/relatorio/RelatorioSangria.fxml", "Relatório Sangria"));
        // External-sales reports sit under mnRelVendasExternas, which is hidden together with the
        // external-sales menu.
        mnRelatorioEstoqueVendedor.setOnAction(e -> abreAba("tabRelatorioEstoqueVendedor", "/fxml/vendasExternas/relatorios/RelatorioEstoqueVendedor.fxml", "Relatório - Estoque Vendedor"));
        mnRelatorioVendasExternas.setOnAction(e -> abreAba("tabRelatorioVendasExternas", "/fxml/vendasExternas/relatorios/RelatorioVendasExternas.fxml", "Relatório de Vendas Externas"));
        mnRelatorioVendasExternasItens.setOnAction(e -> abreAba("tabRelatorioVendasExternasItens", "/fxml/vendasExternas/relatorios/RelatorioVendasExternasItens.fxml", "Relatório de Vendas Externas Produtos"));
        mnRelatorioNotaFiscal.setOnAction(e -> abreAba("tabRelatorioNotaFiscal", "/fxml/fiscal/relatorios/RelatorioNotaFiscal.fxml", "Relatório de Nota Fiscal (NFe)"));
        mnRelatorioNotaFiscalProdutos.setOnAction(e -> abreAba("tabRelatorioNotaFiscalProdutos", "/fxml/fiscal/relatorios/RelatorioNotaFiscalProdutos.fxml", "Relatório de Nota Fiscal - Produtos"));
        mnRelatorioSAT.setOnAction(e -> abreAba("tabRelatorioSAT", "/fxml/fiscal/relatorios/RelatorioSAT.fxml", "Relatório de Cupom SAT"));
        mnRelatorioFiscalProdutos.setOnAction(e -> abreAba("tabRelatorioFiscalProdutos", "/fxml/fiscal/relatorios/RelatorioFiscalProdutos.fxml", "Relatório Fiscal de Produtos"));
        mnRelatorioComandasCanceldas.setOnAction(e -> abreAba("tabRelatorioComandasCanceladas", "/fxml/food/relatorios/RelatorioComandasCanceladas.fxml", "Relatório Comandas Canceladas"));
        // Waiters and delivery people are registered here among the reports, but each opens a
        // normal list tab.
        mnGarcons.setOnAction(e -> abreAba("tabGarcom", "/fxml/food/garcom/Garcom.fxml", "Lista de Garçons"));
        mnEntregadores.setOnAction(e -> abreAba("tabEntregadores", "/fxml/food/entregador/Entregadores.fxml", "Lista de Entregadores"));
    }

    /**
     * When no tab with this id exists, it loads the FXML, casts the root to AnchorPane, calls the
     * screen controller's inicializa, and appends a new tab. In every case it then refreshes the
     * pane's visibility and selects the tab. A second call with the same id therefore does not
     * reload the screen; it only refocuses it.
     */
    private void abreAba(String tabId, String arquivoFxml, String titulo) {
        if (!existeTab(tabId)) {
            FXMLLoader loader = stageManager.loader(arquivoFxml);
            AnchorPane content;
            try {
                // The FXML root must be an AnchorPane. Any other root type throws
                // ClassCastException, which is not caught here. Only IOException is handled, by
                // warning the user and returning without adding a tab.
                content = (AnchorPane) loader.load();
            } catch (IOException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                MaximaAlert.aviso(stageManager, "ERRO: Não foipossível abrir: " + titulo);
                return;
            }
            // The screen controller must extend MaximaController. inicializa runs before the tab
            // is added, so the screen is set up before it becomes visible.
            MaximaController controller = loader.getController();
            controller.inicializa();
            Tab tab = new Tab(titulo);
            tab.setId(tabId);
            tab.setContent(content);
            // When the user closes a tab, this re-checks the pane. Closing the last tab hides the
            // pane and brings the logo back.
            tab.setOnClosed(e -> {
                carregaPaginaInicial();
            });
            tabPane.getTabs().add(tab);
        }
        // Called after adding, so the first tab makes the pane visible and gives it a white
        // background.
        carregaPaginaInicial();
        setFocusTab(tabId);
    }

    /**
     * Selects the first tab whose id matches exactly. If none matches, the selection does not
     * change.
     */
    private void setFocusTab(String tabId) {
        for (Tab tab : tabPane.getTabs()) {
            if (tab.getId().equals(tabId)) {
                SingleSelectionModel<Tab> selectionModel = tabPane.getSelectionModel();
                selectionModel.select(tab);
                break;
            }
        }
    }

    /**
     * Public entry point for removing a tab by id. It compares ids ignoring case, unlike existeTab
     * and setFocusTab. With tabs [tabCliente, tabProduto], "TABPRODUTO" stops at index 1 and
     * removes that tab. An unknown id runs the index up to 2, equal to the size, so nothing is
     * removed. It does not call carregaPaginaInicial itself.
     */
    public void fechaTab(String tabId) {
        int index = 0;
        for (Tab tab : tabPane.getTabs()) {
            if (tab.getId().equalsIgnoreCase(tabId)) {
                break;
            }
            index++;
        }
        if (index < tabPane.getTabs().size()) {
            tabPane.getTabs().remove(index);
        }
    }

    /**
     * Uses case-sensitive equality. abreAba relies on this test to decide between loading a new
     * screen and only refocusing.
     */
    private boolean existeTab(String tabId) {
        boolean existe = false;
        for (Tab tab : tabPane.getTabs()) {
            if (tab.getId().equals(tabId)) {
                existe = true;
                break;
            }
        }
        return existe;
    }

    /**
     * Loads the icons from the classpath. A missing resource gives a null stream, which Image
     * rejects with an exception, so initialize fails before the actions are registered.
     */
    private void carregaIcones() {
        Image imageClientes = new Image(getClass().getResourceAsStream("/icones/cliente.png"));
        Image imageProdutos = new Image(getClass().getResourceAsStream("/icones/produtos.png"));
        Image imageVendas = new Image(getClass().getResourceAsStream("/icones/vendas.png"));
        Image imageContaReceber = new Image(getClass().getResourceAsStream("/icones/recebimentos.png"));
        Image imageNfe = new Image(getClass().getResourceAsStream("/icones/icone_nfe.png"));

        btnClientes.setGraphic(new ImageView(imageClientes));
        btnClientes.setTooltip(new Tooltip("Clientes"));
        btnProdutos.setGraphic(new ImageView(imageProdutos));
        btnProdutos.setTooltip(new Tooltip("Produtos"));
        btnVendas.setGraphic(new ImageView(imageVendas));
        btnVendas.setTooltip(new Tooltip("Vendas"));
        btnRecebimentos.setGraphic(new ImageView(imageContaReceber));
        btnRecebimentos.setTooltip(new Tooltip("Contas a Receber"));
        btnNotaFiscal.setGraphic(new ImageView(imageNfe));
        btnNotaFiscal.setTooltip(new Tooltip("Nota Fiscal Eletrônica"));

        Image logo = new Image(getClass().getResourceAsStream("/img/maxima_sistemas.png"));
        // The logo is centered and drawn once, not tiled. It is only visible while the tab pane is
        // hidden or transparent.
        vBox.setBackground(new Background(new BackgroundImage(logo, BackgroundRepeat.NO_REPEAT,
            BackgroundRepeat.NO_REPEAT, BackgroundPosition.CENTER, BackgroundSize.DEFAULT)));
        // Called here so that the empty pane starts hidden when the window first appears.
        carregaPaginaInicial();
    }

    /**
     * Toggles between two states. With no tabs, the pane is hidden and transparent so the logo
     * shows through. With any tab open, it is visible with a white fill that covers the logo.
     */
    private void carregaPaginaInicial() {
        if (tabPane.getTabs().isEmpty()) {
            System.out.println("=== tab vazia");
            tabPane.setVisible(false);
            tabPane.setBackground(new Background(new BackgroundFill(Color.TRANSPARENT, CornerRadii.EMPTY, Insets.EMPTY)));
        } else {
            tabPane.setVisible(true);
            tabPane.setBackground(new Background(new BackgroundFill(Color.WHITE, CornerRadii.EMPTY, Insets.EMPTY)));
        }
    }

    /**
     * Sets the baseline before permissions are applied: the five buttons and the listed items
     * receive an explicit disabled state. Items not named here keep the state the FXML gives them,
     * and configuraMenu can only switch items on.
     */
    private void desabilitaTudo() {
        btnClientes.setDisable(true);
        btnProdutos.setDisable(true);
        btnVendas.setDisable(true);
        btnRecebimentos.setDisable(true);
        btnNotaFiscal.setDisable(true);
        mnUsuario.setDisable(true);
        mnUsuarioPerfil.setDisable(true);
        mnEmpresa.setDisable(true);
        mnConfiguracao.setDisable(true);
        mnEstado.setDisable(true);
        mnMunicipio.setDisable(true);
        mnCategoriaCliente.setDisable(true);
        mnCliente.setDisable(true);
        mnFornecedor.setDisable(true);
        mnVendedor.setDisable(true);
        mnTransportadora.setDisable(true);
        mnVeiculo.setDisable(true);
        mnUnidade.setDisable(true);
        mnBaixaProdutoMotivo.setDisable(true);
        mnMateriaPrima.setDisable(true);
        mnEntradaMateriaPrima.setDisable(true);
        mnCategoriaProduto.setDisable(true);
        mnProduto.setDisable(true);
        mnEntradaProduto.setDisable(true);
        mnVendaProduto.setDisable(true);
        mnEstoqueBalanco.setDisable(true);
        mnOrcamento.setDisable(true);
        mnDevolucao.setDisable(true);
        mnBaixaProduto.setDisable(true);
        mnBancoBoleto.setDisable(true);
        mnCondicaoRecebimento.setDisable(true);
        mnCentroCusto.setDisable(true);
        mnMensalidade.setDisable(true);
        mnMovimentoCaixa.setDisable(true);
        mnContaReceber.setDisable(true);
        mnRecebimentos.setDisable(true);
        mnBoletoEmitido.setDisable(true);
        mnBoletoBaixa.setDisable(true);
        mnExtratoCliente.setDisable(true);
        mnContaPagar.setDisable(true);
        mnPagamentos.setDisable(true);
        mnConfiguracaoFiscalEntradaSaida.setDisable(true);
        mnContador.setDisable(true);
        mnCertificadoDigital.setDisable(true);
        mnSatCFe.setDisable(true);
        mnNotaFiscal.setDisable(true);
        mnVendedorProduto.setDisable(true);
        mnVendedorProdutoLancamento.setDisable(true);
        mnPedidoVendaExterna.setDisable(true);
        mnRelatorioCliente.setDisable(true);
        mnRelatorioInventario.setDisable(true);
        mnRelatorioProdutos.setDisable(true);
        mnRelatorioProdutosTabelaPreco.setDisable(true);
        mnRelatorioCompra.setDisable(true);
        mnRelatorioCompraProduto.setDisable(true);
        mnRelatorioVenda.setDisable(true);
        mnRelatorioVendasCategorias.setDisable(true);
        mnRelatorioVendaProduto.setDisable(true);
        mnRelatorioContaReceber.setDisable(true);
        mnRelatorioRecebimento.setDisable(true);
        mnRelatorioContaPagar.setDisable(true);
        mnRelatorioPagamento.setDisable(true);
        mnRelatorioVendasExternas.setDisable(true);
        mnRelatorioVendasExternasItens.setDisable(true);
        mnRelatorioEstoqueVendedor.setDisable(true);
        mnRelatorioNotaFiscal.setDisable(true);
        mnRelatorioNotaFiscalProdutos.setDisable(true);
        mnRelatorioFiscalProdutos.setDisable(false);
    }

    /**
     * Reads a UTF-8 text file one line at a time and converts each line with getObjetoCliente.
     * Lines without a municipality code are skipped, and the rest go to clienteService.importa.
     * The printed counter advances only for lines that reach the service. Exceptions other than
     * I/O errors, such as a line with too few fields, propagate out and stop the import.
     */
    public void importaClientes() {
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream("C:/Maxima/lider/clientes.txt"), "UTF-8"));

            String linha = "";
            int erros = 0;
            int count = 0;

            while ((linha = reader.readLine()) != null) {
                ClienteImportaDto dto = getObjetoCliente(linha);
                if (dto == null) {
                    continue;
                }
                // Filters on field 7, the IBGE code, because a customer without it is never sent
                // to the service.
                if (dto.getCodigoIbge() == null || dto.getCodigoIbge().isEmpty()) {
                    continue;
                }
                System.out.println(count + "  " + clienteService.importa(dto));
                count++;
            }
            System.out.println("== Erros: " + erros);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Splits a line on semicolons. The field positions are: 1 name, 2 street, 3 number, 4
     * complement, 5 district, 6 postal code, 7 IBGE code, 8 phone, 9 CPF, and optionally 10 RG.
     * Double quotes are stripped from each field used except the IBGE code. String.split drops
     * trailing empty fields, so a line ending in ";;" has fewer elements, and fewer than ten
     * throws ArrayIndexOutOfBoundsException.
     */
    private ClienteImportaDto getObjetoCliente(String linha) {
        String[] registro = linha.split(";");
        // An empty name becomes "NAO INFORMADO", so every imported customer has a non-empty name.
        String nome = registro[1].replace("\"", "");
        if (nome == null || nome.isEmpty()) {
            nome = "NAO INFORMADO";
        }
        String endereco = registro[2].replace("\"", "");
        if (endereco == null) {
            endereco = "";
        }
        String numero = registro[3].replace("\"", "");
        if (numero == null) {
            numero = "";
        }
        String complemento = registro[4].replace("\"", "");
        if (complemento == null) {
            complemento = "";
        }
        String bairro = registro[5].replace("\"", "");
        if (bairro == null) {
            bairro = "";
        }
        String cep = registro[6].replace("\"", "");
        if (cep == null) {
            cep = "";
        }
        // An empty phone, or one that is empty after MaximaUtils.removeCaracteres, becomes a
        // zero-filled placeholder, so the DTO never carries an empty phone.
        String telefone = registro[8].replace("\"", "");
        if (telefone == null || telefone.isEmpty()) {
            telefone = "00000000";
        } else {
            telefone = MaximaUtils.removeCaracteres(telefone);
            if (telefone.isEmpty()) {
                telefone = "00000000";
            }
        }
        String rg = "";
        // The RG is read only when an eleventh field exists. For example, a line whose last field
        // is the CPF at index 9 has a length of 10 and leaves the RG empty.
        if (registro.length > 10) {
            rg = registro[10].replace("\"", "");
            if (rg == null) {
                rg = "";
            }
        }
        String cpf = registro[9].replace("\"", "");
        if (cpf == null || cpf.isEmpty()) {
            cpf = "";
        }
        String observacao = "";
        String email = "";
        String cidade = registro[3].replace("\"", "");
        String uf = registro[4].replace("\"", "");

        // Text fields go through MaximaUtils.getText, while the postal code, RG and CPF go through
        // removeCaracteres. The birth date is null, and mobile phone, notes and email are empty.
        ClienteImportaDto clienteDto = new ClienteImportaDto();
        clienteDto.setNome(MaximaUtils.getText(nome));
        clienteDto.setFantasia(MaximaUtils.getText(""));
        clienteDto.setEndereco(MaximaUtils.getText(endereco));
        clienteDto.setNumero(MaximaUtils.getText(numero));
        clienteDto.setComplemento(MaximaUtils.getText(complemento));
        clienteDto.setBairro(MaximaUtils.getText(bairro));
        clienteDto.setCep(MaximaUtils.removeCaracteres(cep));
        clienteDto.setTelefone(telefone);
        clienteDto.setCelular("");
        clienteDto.setDataNascimento(null);
        clienteDto.setRg(MaximaUtils.removeCaracteres(rg));
        clienteDto.setCpf(MaximaUtils.removeCaracteres(cpf));
        clienteDto.setObs(observacao);
        clienteDto.setEmail(email);
        clienteDto.setMunicipio(cidade);
        clienteDto.setCodigoIbge(registro[7]);
        clienteDto.setUf(uf);
        return clienteDto;
    }

    /**
     * Turns a parsed NFNota into a stored invoice header marked as imported and authorized. It
     * wraps the note with a protocol to keep its XML text, finds or creates the customer, and
     * builds the recipient and issuer records. It saves everything through notaFiscalService with
     * no items or extra records. Any exception inside is logged, and null is returned instead of
     * the header.
     */
    private NFeCabecalho getNFe(NFNota nota, String protocolo) {
        try {
            NFeCabecalho nfe = new NFeCabecalho();
            nfe.setImportada(true);
            nfe.setNumero(nota.getInfo().getIdentificacao().getNumeroNota());
            String chaveAcesso = nota.getInfo().getChaveAcesso();
            // Splits the access key into its first 43 characters and the single character at index
            // 43. A 44-character key therefore yields a 43-character key plus one check digit. A
            // shorter key throws StringIndexOutOfBoundsException, which the outer catch turns into
            // a null result.
            nfe.setChaveAcesso(chaveAcesso.substring(0, 43));
            nfe.setDigitoChaveAcesso(chaveAcesso.substring(43, 44));
            nfe.setDataEmissao(nota.getInfo().getIdentificacao().getDataHoraEmissao().toLocalDate());
            nfe.setValorTotal(new BigDecimal(nota.getInfo().getTotal().getIcmsTotal().getValorTotalNFe()));
            // The file name is the full 44-character key followed by "-NFe.xml".
            nfe.setXmlFile("C:/Maxima/Nota Fiscal/Importadas/" + chaveAcesso + "-NFe.xml");
            nfe.setStatusNota(NFeStatus.AUTORIZADA);
            nfe.setSerie(nota.getInfo().getIdentificacao().getSerie());
            NFTipo tipo;
            // ENTRADA is kept as ENTRADA, and every other type is stored as SAIDA.
            if (nota.getInfo().getIdentificacao().getTipo().equals(NFTipo.ENTRADA)) {
                tipo = NFTipo.ENTRADA;
            } else {
                tipo = NFTipo.SAIDA;
            }
            nfe.setTipoOperacao(tipo);
            nfe.setTipoEmissao(NFTipoEmissao.EMISSAO_NORMAL);
            nfe.setFinalidadeEmissao(NFFinalidade.NORMAL);
            nfe.setNaturezaOperacao(nota.getInfo().getIdentificacao().getNaturezaOperacao().toUpperCase());
            // salvar xml
            NFNotaProcessada notaProcessada = new NFNotaProcessada();
            // Wraps the original note together with a protocol built from the supplied protocol
            // number and the recombined access key, so the stored text includes both.
            notaProcessada.setVersao(new BigDecimal(NFeConfigMaxima.VERSAO_NFE));
            NFProtocolo nFProtocolo = new NFProtocolo();
            NFProtocoloInfo protInfo = new NFProtocoloInfo();
            protInfo.setAmbiente(DFAmbiente.PRODUCAO);
            protInfo.setChave(nfe.getChaveAcesso() + nfe.getDigitoChaveAcesso());
            protInfo.setVersaoAplicacao("PR-v3_8_5");
            protInfo.setDataRecebimento("2023-08-23T14:11:08-02:00");
            protInfo.setNumeroProtocolo(protocolo);
            protInfo.setStatus("103"); // 100 = Autorizada | 103 = Lote Recebido com Sucesso
            nFProtocolo.setProtocoloInfo(protInfo);
            notaProcessada.setProtocolo(nFProtocolo);
            notaProcessada.setNota(nota);
            // The header keeps the string form of this processed wrapper, meaning the nota
            // together with its protocol.
            nfe.setXmlTxt(notaProcessada.toString());
            // salvar destinatario
            NFeDestinatario dest = new NFeDestinatario();
            String cpfCnpj;
            // Prefers the recipient's CNPJ and falls back to the CPF when the CNPJ is null or
            // empty. The chosen value is used both for the customer lookup and as the recipient
            // document.
            if (nota.getInfo().getDestinatario().getCnpj() != null && !nota.getInfo().getDestinatario().getCnpj().isEmpty()) {
                cpfCnpj = nota.getInfo().getDestinatario().getCnpj();
            } else {
                cpfCnpj = nota.getInfo().getDestinatario().getCpf();
            }
            // Looks up the customer through getByCpf whichever document was chosen. When none is
            // found, it creates one from the recipient's address with a zero limit, active and not
            // negativated, storing the state registration in the RG field and a zero-filled phone
            // when none is given.
            Cliente cliente = clienteService.getByCpf(cpfCnpj);
            NFNotaInfoDestinatario destinatario = nota.getInfo().getDestinatario();
            if (cliente == null) {
                cliente = new Cliente();
                cliente.setAtivo(Boolean.TRUE);
                cliente.setBairro(destinatario.getEndereco().getBairro());
                cliente.setCep(destinatario.getEndereco().getCep());
                cliente.setComplemento(destinatario.getEndereco().getComplemento());
                cliente.setCpf(cpfCnpj);
                cliente.setDataCadastro(LocalDate.now());
                cliente.setEndereco(destinatario.getEndereco().getLogradouro());
                cliente.setFantasia("");
                cliente.setLimite(BigDecimal.ZERO);
                cliente.setMunicipio(municipioService.getByIbge(destinatario.getEndereco().getCodigoMunicipio()));
                cliente.setNegativado(Boolean.FALSE);
                cliente.setNome(destinatario.getRazaoSocial().toUpperCase());
                cliente.setNumero(destinatario.getEndereco().getNumero());
                cliente.setRg(destinatario.getInscricaoEstadual());
                String telefone = destinatario.getEndereco().getTelefone();
                if (telefone == null || telefone.isEmpty()) {
                    telefone = "00000000";
                }
                cliente.setTelefone(telefone);
                try {
                    // A failed save is only logged. The unsaved Cliente object is still attached
                    // to the header below.
                    cliente = clienteService.save(cliente);
                } catch (Exception ex) {
                    Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
                }
            }
            nfe.setCliente(cliente);
            dest.setBairro(destinatario.getEndereco().getBairro());
            dest.setCep(destinatario.getEndereco().getCep());
            // Both municipality fields come from the recipient's IBGE code. A non-numeric code
            // throws NumberFormatException, which ends in a null result from the outer catch.
            dest.setCodigoMunicipio(Integer.parseInt(destinatario.getEndereco().getCodigoMunicipio()));
            dest.setCodigoPais(destinatario.getEndereco().getCodigoPais().getCodigo());
            dest.setComplemento(destinatario.getEndereco().getComplemento());
            dest.setCpfCnpj(cpfCnpj);
            dest.setIe(destinatario.getInscricaoEstadual());
            dest.setLogradouro(destinatario.getEndereco().getLogradouro());
            dest.setMunicipio(municipioService.getByIbge(destinatario.getEndereco().getCodigoMunicipio()));
            dest.setNfeCabecalho(nfe);
            dest.setNomeMunicipio("");
            dest.setNumero(destinatario.getEndereco().getNumero());
            dest.setRazaoSocial(destinatario.getRazaoSocial());
            // The issuer's municipality comes from the loaded configuration's company, not from
            // the note, so conf must be set before this runs.
            Municipio municipio = municipioService.load(conf.getEmpresaNFe().getMunicipio().getId());
            // The saved header returned by the service replaces the local one and is the value
            // returned to the caller.
            nfe = notaFiscalService.salva(nfe, getEmitente(nota, municipio, nfe), dest, new ArrayList<>(),
                new ArrayList<>(), new ArrayList<>(), null, null);
            return nfe;
        } catch (Exception e) {
            Logger.getLogger(PrincipalController.class.getSimpleName()).log(Level.SEVERE, null, e);
            return null;
        }
    }

    /**
     * Copies the issuer's address, CNPJ, names and state registration from the note. The tax
     * regime code is parsed to an int for the CRT. The municipality and its name come from the
     * given Municipio, while the country name and UF are fixed literals.
     */
    private NFeEmitente getEmitente(NFNota nota, Municipio municipio, NFeCabecalho nfe) {
        NFNotaInfoEmitente emitente = nota.getInfo().getEmitente();
        NFeEmitente em = new NFeEmitente();
        em.setBairro(emitente.getEndereco().getBairro());
        em.setCep(emitente.getEndereco().getCep());
        em.setCodigoMunicipio(Integer.parseInt(emitente.getEndereco().getCodigoMunicipio()));
        em.setCodigoPais(emitente.getEndereco().getCodigoPais().getCodigo());
        em.setComplemento(emitente.getEndereco().getComplemento());
        em.setCpfCnpj(emitente.getCnpj());
        em.setCrt(Integer.parseInt(emitente.getRegimeTributario().getCodigo()));
        em.setFantasia(emitente.getNomeFantasia());
        em.setIe(emitente.getInscricaoEstadual());
        em.setLogradouro(emitente.getEndereco().getLogradouro());
        em.setMunicipio(municipio);
        em.setNfeCabecalho(nfe);
        em.setNomeMunicipio(municipio.getNome());
        em.setNomePais("BRASIL");
        em.setNumero(emitente.getEndereco().getNumero());
        em.setRazaoSocial(emitente.getRazaoSocial());
        em.setTelefone(emitente.getEndereco().getTelefone());
        em.setUf("SP");
        return em;
    }

    /**
     * Treats every file in a fixed folder as a JSON object. Objects with an "xml" entry are parsed
     * into an NFNota and passed to getNFe together with their "protocolo" value; the rest are
     * skipped. Missing files and read errors are ignored silently, while parse and other failures
     * are logged and the loop moves to the next file.
     */
    public void importaNFe() {
        File folder = new File("C:/Maxima/Json/xml/");
        int count = 0;
        for (File file : folder.listFiles()) {
            JSONParser parser = new JSONParser();
            try {
                JSONObject jsonObject = (JSONObject) parser.parse(new FileReader(file));
                if (jsonObject.get("xml") != null) {
                    // inserir a NFe
                    String protocolo = (String) jsonObject.get("protocolo");
                    String xml = (String) jsonObject.get("xml");
                    // Encodes the text with the platform default charset and decodes it as UTF-8.
                    // The text is unchanged when the default is UTF-8.
                    xml = new String(xml.getBytes(), StandardCharsets.UTF_8);
                    // DFPersister maps the XML onto NFNota. A malformed document throws, which the
                    // generic catch logs for this file only.
                    NFNota notaFiscal = (NFNota) new DFPersister().read(NFNota.class, xml);

                    getNFe(notaFiscal, protocolo);
                }
            } catch (FileNotFoundException e) {
            } catch (IOException e) {
            } catch (ParseException ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            } catch (Exception ex) {
                Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
            }
        }
    }

    /**
     * Reads UTF-8 semicolon-separated product lines and imports each through
     * produtoService.importa. A MaximaException from any line is caught outside the loop, so it
     * stops the whole run, and the lines already imported stay imported. Plain I/O errors end the
     * run without logging.
     */
    public void importaProdutosBrutus() {
        try {
            BufferedReader reader = new BufferedReader(
                new InputStreamReader(new FileInputStream("C:/Maxima/lider/produtos.txt"), "UTF-8"));

            String linha = "";
            int erros = 0;
            int count = 0;

            while ((linha = reader.readLine()) != null) {
                ImportacaoProdutoDto dto = getObjetoProduto(linha);
                if (dto == null) {
                    continue;
                }
                Produto produto = produtoService.importa(dto);
                System.out.println(count + " - " + produto.getNome());
                count++;
            }
            System.out.println("== Erros: " + erros);
        } catch (FileNotFoundException | MaximaException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException e) {
        }
    }

    /**
     * Reads the same semicolon layout as the other product import, but through FileReader, which
     * uses the platform default charset. Each line catches MaximaException separately, so one
     * rejected product is skipped and the counter counts only successful imports. The name is
     * printed before each attempt.
     */
    public void importaProdutosJson() {
        try {
            BufferedReader reader = new BufferedReader(new FileReader("C:/Maxima/produtos.txt"));
            String linha = "";
            int erros = 0;
            int count = 0;

            while ((linha = reader.readLine()) != null) {
                ImportacaoProdutoDto dto = getObjetoProduto(linha);
                System.out.println(count + "  " + dto.getNome());
                try {
                    Produto produto = produtoService.importa(dto);
                    System.out.println(count + "  Produto: " + produto.getNome());
                    count++;
                } catch (MaximaException e) {
                }
            }
            System.out.println("== Erros: " + erros);
        } catch (FileNotFoundException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(PrincipalController.class.getName()).log(Level.SEVERE, null, ex);
        }
    }

    /**
     * Fields by position: 0 code, 1 name, 2 NCM, 3 CSOSN, 4 current stock, 5 last cost, 6 sale
     * price. Numbers must be plain BigDecimal text such as "12.50". A value such as "12,50" throws
     * NumberFormatException, which neither import method catches, so it propagates and ends the
     * run.
     */
    private ImportacaoProdutoDto getObjetoProduto(String linha) {
        String[] registro = linha.split(";");
        String nome = registro[1].replace("\"", "");
        if (nome == null || nome.isEmpty()) {
            nome = "NAO INFORMADO";
        }
        // An empty code, or the literal 00000 after trimming and removing quotes, is replaced by
        // produtoService.geraCodigo. Every other code is kept as given.
        String codigo = registro[0].trim().replace("\"", "");
        if (codigo.isEmpty() || codigo.equals("00000")) {
            codigo = produtoService.geraCodigo();
        }
        BigDecimal estoqueAtual = new BigDecimal(registro[4]);
        BigDecimal ultimoCusto = new BigDecimal(registro[5]);
        BigDecimal precoVenda = new BigDecimal(registro[6]);
        String ncm = registro[2];

        String csosn = registro[3];
        // An NCM with 8 or more characters is cut to its first 8, so "123456789" becomes
        // "12345678". Anything shorter becomes the zero-filled default.
        if (ncm != null && !ncm.isEmpty() && ncm.length() >= 8) {
            ncm = ncm.substring(0, 8);
        } else {
            ncm = "00000000";
        }

        // The CFOP depends only on the raw CSOSN text: "500" gives 5405 and any other value gives
        // 5102. The CSOSN is neither trimmed nor stripped of quotes, so a quoted "500" also gets
        // 5102.
        String cfop = "5102";
        if (csosn != null) {
            if ("500".equals(csosn)) {
                cfop = "5405";
            } else {
                cfop = "5102";
            }
        }

        // Category and unit are fixed to id 1, and the entry CST is left empty for every imported
        // product.
        ImportacaoProdutoDto dto = new ImportacaoProdutoDto();
        dto.setCategoriaId(1L);
        dto.setNome(nome);
        dto.setEstoqueAtual(estoqueAtual);
        dto.setUltimoCusto(ultimoCusto);
        dto.setPrecoVenda(precoVenda);
        dto.setCodigo(codigo);
        dto.setUnidadeId(1L);
        dto.setCfop(cfop);
        dto.setCstEntrada("");
        dto.setNcm(ncm);
        return dto;
    }
}
