/*
 * Exercises the path from a supplier's NF-e XML to a saved stock entry, against a local SEFAZ
 * server that is started once for the whole class and that distributes the note files the tests
 * write into its distribuicao folder. Each test builds a fresh CNPJ and a 44-digit access key from
 * System.nanoTime with the mod-11 helper comDv, then renders the note with xml(). The note is
 * either parsed directly or fetched back through the distribution query in baixada(). importa()
 * then repeats the import screen's steps without the UI: it saves a supplier, matches or registers
 * each product, builds the items and totals, and saves the entry through EntradaProdutoService.
 * Two tests drive the real JavaFX screens through TelaTeste and reach private controls by
 * reflection.
 */
package br.com.jalrira.estoque.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.Main;
import br.com.jalrira.TelaTeste;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.estoque.modelo.EntradaProdutoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.estoque.controller.EntradaProdutoController;
import br.com.jalrira.estoque.controller.EntradaProdutoImportaXmlController;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.controller.ArquivoFiscalController;
import br.com.jalrira.fiscal.controller.DownloadXmlController;
import br.com.jalrira.fiscal.modelo.ArquivoFiscal;
import br.com.jalrira.fiscal.service.ArquivoFiscalService;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;
import br.com.jalrira.geral.service.MunicipioService;
import br.com.jalrira.nfe.controller.NotaFiscalManifestacaoDestinatarioXml;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFModelo;
import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.classes.distribuicao.NFDistribuicaoDocumentoZip;
import com.fincatto.documentofiscal.nfe.classes.distribuicao.NFDistribuicaoIntRetorno;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoImpostoTributacaoICMS;
import com.fincatto.documentofiscal.nfe400.classes.evento.NFEnviaEventoRetorno;
import com.fincatto.documentofiscal.nfe400.classes.evento.manifestacaodestinatario.NFTipoEventoManifestacaoDestinatario;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoEmitente;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItem;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItemProduto;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;
import com.fincatto.documentofiscal.nfe400.classes.statusservico.consulta.NFStatusServicoConsultaRetorno;
import com.fincatto.documentofiscal.nfe400.webservices.WSFacade;
import com.fincatto.documentofiscal.utils.DFPersister;

import java.io.File;
import java.math.BigDecimal;
import java.math.RoundingMode;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.scene.control.TableView;
import javafx.scene.control.TextField;
import javafx.stage.Window;

import javax.persistence.EntityManager;

import org.apache.commons.codec.binary.Base64;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import sefaz.ServidorSefaz;

/**
 * Importação do XML da NF-e do fornecedor numa entrada de produto, como o EntradaProdutoImportaXmlController (sem a tela);
 * contra a SEFAZ substituta (stubs/sefaz), a nota destinada à empresa baixada pela tela de entradas (EntradaProdutoController)
 * e o status do serviço do Arquivo Fiscal.
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class EntradaProdutoImportaXmlTest {

    private static ServidorSefaz sefaz;

    @Autowired
    private FornecedorService fornecedorService;
    @Autowired
    private MunicipioService municipioService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private UnidadeService unidadeService;
    @Autowired
    private EntradaProdutoService entradaProdutoService;
    @Autowired
    private EntityManager entityManager;

    @Autowired
    private ConfiguracaoService configuracaoService;
    @Autowired
    private ArquivoFiscalService arquivoFiscalService;

    /**
     * Handed to TelaTeste.stageManager to get the StageManager that loads the FXML screens in the
     * two screen tests.
     */
    @Autowired
    private ApplicationContext contexto;

    /**
     * JUnit provides a fresh directory for each test and removes it afterwards. Only the import
     * test writes its nfe.xml here; the notes meant for the server go into the server's own folder
     * and are deleted by hand in finally blocks.
     */
    @TempDir
    Path pasta;

    @BeforeAll
    static void iniciaSefaz() throws Exception {
        // The tests write notes into the distribuicao subfolder of this same path, so the folder
        // given here and the paths used in the tests must stay in step.
        sefaz = ServidorSefaz.inicia("C:/Maxima/sefaz/");
    }

    @AfterAll
    static void paraSefaz() {
        sefaz.para();
    }

    @Test
    void compraBaixaDaSefazANotaDestinadaAEmpresaDepoisDaCienciaDaEmissao() throws Exception {
        Configuracao conf = configuracaoService.load();
        // One timer reading seeds the CNPJ, the key's 8-digit code and both product codes, which
        // makes clashes with rows left by earlier runs against the same database unlikely.
        long n = System.nanoTime();
        // "45" plus ten timer digits gives a 12-digit base. comDv runs twice, the second time over
        // the first call's output, to append both CNPJ check digits and reach 14 digits.
        String cnpj = comDv(comDv("45" + String.format("%010d", n % 10000000000L)));
        // 43 digits before comDv appends the 44th: UF 35; yymm, taken as characters 2 to 6 of the
        // ISO date "yyyy-mm-dd" with the dash removed; the 14-digit CNPJ; model 55; series 001;
        // number 000004321; emission type 1; and the 8-digit code. xml() relies on this layout
        // when it cuts cNF and cDV from the key.
        String chave = comDv("35" + LocalDate.now().toString().substring(2, 7).replace("-", "") + cnpj + "55001000004321" + "1" + String.format("%08d", n % 100000000L));
        // The local server distributes what it finds in this folder. The file is deleted in
        // finally, so it does not remain for later runs.
        Path distribuida = Path.of("C:/Maxima/sefaz/distribuicao", chave + ".xml"); // nota do fornecedor para o CNPJ da empresa
        Files.writeString(distribuida, xml(chave, cnpj, "CAD" + n % 100000000L, "CAN" + n % 100000000L), StandardCharsets.UTF_8);
        try {
            // downloadNfeSefaz(): antes da manifestação só o resumo da nota
            assertEquals("resNFe_v1.01.xsd", baixada(conf, chave).getSchema());
            // manifestaNfeDestinatario(null, chave): ciência da emissão
            String empresa = MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf());
            // Builds the 'ciência da emissão' event for this key, with the company document from
            // the configuration (passed through removeCaracteres) as the author. The XML is then
            // sent as it is by manifestaDestinatarioNotaAssinada.
            String xmlManifestacao = new NotaFiscalManifestacaoDestinatarioXml().geraXml(chave, NFTipoEventoManifestacaoDestinatario.CIENCIA_DA_EMISSAO,
                    "BAIXAR XML NOTA FISCAL", empresa, conf);
            NFEnviaEventoRetorno manifestacao = new WSFacade(new NFeConfigMaxima(conf)).manifestaDestinatarioNotaAssinada(chave, xmlManifestacao);
            // 128 is the event-batch-processed status and 135 is the event registered for the
            // note. Both are checked before the test expects the full note from the distribution.
            assertEquals(128, manifestacao.getCodigoStatusReposta());
            assertEquals(135, manifestacao.getEventoRetorno().get(0).getInfoEventoRetorno().getCodigoStatus());
            // Records the manifestation in the fiscal-file table, as a manifested ArquivoFiscal
            // for this key. The last assertion of the test reads it back with getByChaveAcesso.
            ArquivoFiscal arquivoFiscal = new ArquivoFiscal();
            arquivoFiscal.setChaveAcesso(chave);
            arquivoFiscal.setManifestado(Boolean.TRUE);
            arquivoFiscalService.salva(arquivoFiscal);
            // downloadNfeSefaz() de novo: a nota completa, que formXml leva à entrada da compra
            NFDistribuicaoDocumentoZip completa = baixada(conf, chave);
            assertEquals("procNFe_v4.00.xsd", completa.getSchema());
            // The document's value is Base64 text of gzipped XML. It is decoded, unzipped by
            // gZipToXml and parsed by DFPersister into the processed note, whose info is then
            // imported.
            NFNotaProcessada nota = new DFPersister().read(NFNotaProcessada.class, DownloadXmlController.gZipToXml(Base64.decodeBase64(completa.getValue().getBytes())));
            EntradaProduto entrada = importa(nota.getNota().getInfo());

            assertEquals(chave, entradaProdutoService.getById(entrada.getId()).getNfeChaveAcesso());
            assertEquals(cnpj, entradaProdutoService.getById(entrada.getId()).getFornecedor().getCpf());
            assertTrue(arquivoFiscalService.getByChaveAcesso(chave).getManifestado());
        } finally {
            // Runs even when an assertion fails, so the note file does not stay in the server's
            // folder.
            Files.deleteIfExists(distribuida);
        }
    }

    /**
     * Only checks the status query against the local server. It expects status 107, service in
     * operation, and SP's IBGE code 35 echoed back in the answer.
     */
    @Test
    void arquivoFiscalConsultaOStatusDoServico() throws Exception {
        // ArquivoFiscalController.importaXml(): status do serviço da NF-e em SP antes da distribuição
        NFStatusServicoConsultaRetorno status = new WSFacade(new NFeConfigMaxima(configuracaoService.load())).consultaStatus(DFUnidadeFederativa.SP, DFModelo.NFE);
        assertEquals("107", status.getStatus());
        assertEquals("35", status.getUf().getCodigoIbge());
    }

    @Test
    void botaoSefazAbreCadaNotaBaixadaUmaVez() throws Exception {
        Configuracao conf = configuracaoService.load();
        long n = System.nanoTime();
        // The "46" prefix differs from the 44 and 45 used by the other tests, so the CNPJs built
        // in one run differ between tests.
        String cnpj = comDv(comDv("46" + String.format("%010d", n % 10000000000L)));
        // These 30 digits are shared by both notes: UF, yymm, CNPJ, model 55, series 001 and the
        // number's leading zeros. "43221" and "43231" then make the numbers 000004322 and
        // 000004323, each followed by emission type 1. The two keys share the 8-digit code and get
        // their own check digits.
        String inicio = "35" + LocalDate.now().toString().substring(2, 7).replace("-", "") + cnpj + "5500100000";
        String completa = comDv(inicio + "43221" + String.format("%08d", n % 100000000L));
        String resumo = comDv(inicio + "43231" + String.format("%08d", n % 100000000L));
        List<Path> distribuidas = List.of(Path.of("C:/Maxima/sefaz/distribuicao", completa + ".xml"), Path.of("C:/Maxima/sefaz/distribuicao", resumo + ".xml"));
        // Both notes come from the same emitter but use different product codes, and both must be
        // deleted in the finally block.
        Files.writeString(distribuidas.get(0), xml(completa, cnpj, "CAE" + n % 100000000L, "CAF" + n % 100000000L), StandardCharsets.UTF_8);
        Files.writeString(distribuidas.get(1), xml(resumo, cnpj, "CAG" + n % 100000000L, "CAH" + n % 100000000L), StandardCharsets.UTF_8);
        // Only the first key receives the manifestation, and its return is not checked here,
        // unlike in the purchase test.
        try {
            // a primeira nota já com a ciência da emissão: distribuída completa; a segunda só em resumo
            new WSFacade(new NFeConfigMaxima(conf)).manifestaDestinatarioNotaAssinada(completa, new NotaFiscalManifestacaoDestinatarioXml().geraXml(completa,
                    NFTipoEventoManifestacaoDestinatario.CIENCIA_DA_EMISSAO, "BAIXAR XML NOTA FISCAL", MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()), conf));
            // Entradas de produtos, botão SEFAZ: cada nota completa abre a importação (fechada aqui sem salvar)
            StageManager stageManager = TelaTeste.stageManager(contexto);
            // Loading the screen and firing its button must happen on the JavaFX thread, so
            // Platform::runLater is the executor. The future completes only when fire() returns,
            // and a checked exception is wrapped so that baixa.get rethrows it on the test thread.
            CompletableFuture<Void> baixa = CompletableFuture.runAsync(() -> {
                try {
                    FXMLLoader loader = stageManager.loader("/fxml/estoque/entradaProduto/EntradaProduto.fxml");
                    loader.load();
                    EntradaProdutoController controller = loader.getController();
                    controller.inicializa();
                    ((Button) ReflectionTestUtils.getField(controller, "btnSefaz")).fire();
                } catch (Exception erro) {
                    throw new IllegalStateException(erro);
                }
            }, Platform::runLater);
            // Keys of the import windows seen while the download runs, in the order they were
            // found.
            List<String> abertas = new ArrayList<>();
            // Polls every 200 ms, at most 300 times (60 s), until the button's handler has
            // returned. Each pass hides at most one import window, the first found, and records
            // its key. A second window is therefore picked up on a later pass.
            for (int i = 0; i < 300 && !baixa.isDone(); i++) {
                Thread.sleep(200);
                TelaTeste.naTela(() -> {
                    // An import window is recognized by the EntradaProdutoImportaXmlController
                    // kept as the window's userData. Hiding the window dismisses the import
                    // without pressing save.
                    Window.getWindows().stream().filter(j -> j.getUserData() instanceof EntradaProdutoImportaXmlController).findFirst().ifPresent(j -> {
                        // The key is read from the form's private field by reflection and passed
                        // through removeCaracteres, so it compares with the keys built above.
                        abertas.add(MaximaUtils.removeCaracteres(((TextField) ReflectionTestUtils.getField(j.getUserData(), "tfChaveAcessoNfe")).getText()));
                        j.hide();
                    });
                    return null;
                });
            }
            // Rethrows any failure from the screen task, and still bounds the wait if the loop ran
            // out of passes before the handler returned.
            baixa.get(60, TimeUnit.SECONDS);
            // Keys of other notes distributed by the server are filtered out. What remains must be
            // exactly the two keys, each once, the manifested note first, so a note that is opened
            // twice or skipped fails the test.
            assertEquals(List.of(completa, resumo), abertas.stream().filter(List.of(completa, resumo)::contains).collect(Collectors.toList()));
        } finally {
            // Both files are deleted whether the test passed or not.
            for (Path distribuida : distribuidas) {
                Files.deleteIfExists(distribuida);
            }
        }
    }

    @SuppressWarnings("unchecked")
    @Test
    void arquivoFiscalPesquisaPelaChaveDeAcesso() throws Exception {
        // "3524" plus the timer gives a unique key. The second record's key is this key plus a
        // trailing 9, so the first key is a prefix of the second.
        String chave = "3524" + System.nanoTime();
        for (String c : List.of(chave, chave + "9")) {
            ArquivoFiscal arquivoFiscal = new ArquivoFiscal();
            arquivoFiscal.setChaveAcesso(c);
            arquivoFiscal.setManifestado(Boolean.TRUE);
            arquivoFiscalService.salva(arquivoFiscal);
        }
        // Fiscal → Arquivo Fiscal - XML: a chave no filtro e Pesquisar
        StageManager stageManager = TelaTeste.stageManager(contexto);
        // The screen is loaded, filled and searched on the JavaFX thread inside naTela. The table
        // rows are copied into a new list before they are returned to the test thread.
        List<ArquivoFiscal> lista = TelaTeste.naTela(() -> {
            FXMLLoader loader = stageManager.loader("/fxml/fiscal/arquivoFiscal/ArquivoFiscal.fxml");
            loader.load();
            // The filter drops the key's first two digits and appends 9, so it occurs inside the
            // second key only, and not at its start. Exactly one row is expected. The bare key as
            // filter would also be contained in the second key.
            ArquivoFiscalController controller = loader.getController();
            ((TextField) ReflectionTestUtils.getField(controller, "tfFiltro")).setText(chave.substring(2) + "9");
            ((Button) ReflectionTestUtils.getField(controller, "btnPesquisa")).fire();
            return new ArrayList<>(((TableView<ArquivoFiscal>) ReflectionTestUtils.getField(controller, "tabela")).getItems());
        });
        assertEquals(1, lista.size());
        assertEquals(chave + "9", lista.get(0).getChaveAcesso());
    }

    @Test
    void importaNotaCadastraFornecedorEProdutoESomaEstoque() throws Exception {
        // The "44" prefix keeps this CNPJ apart from the ones built by the other tests in the same
        // run.
        long n = System.nanoTime();
        String cnpj = comDv(comDv("44" + String.format("%010d", n % 10000000000L)));
        String cProd1 = "CAD" + n % 100000000L, cProd2 = "CAN" + n % 100000000L;
        // The number 000001234 in the key matches nNF 1234 written by xml(), which is checked
        // later through numeroNota "1234".
        String chave = comDv("35" + LocalDate.now().toString().substring(2, 7).replace("-", "") + cnpj + "55001000001234" + "1" + String.format("%08d", n % 100000000L));

        // Its entry code equals the first item's cProd, so importa() must link that item to this
        // product instead of registering a new one. The starting stock of 5 and cost of 4.00 let
        // the later asserts show both changes.
        Produto caderno = new Produto(); // já cadastrado, vinculado pelo código de entrada (cProd)
        caderno.setNome("CADERNO 96 FOLHAS");
        caderno.setCodigo("791" + n % 1000000000L);
        caderno.setCodigoEntrada(cProd1);
        caderno.setUnidade(entityManager.find(Unidade.class, 1L));
        caderno.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        caderno.setPrecoVenda(new BigDecimal("9.90"));
        caderno.setUltimoCusto(new BigDecimal("4.00"));
        caderno.setEstoqueAtual(new BigDecimal("5"));
        caderno = produtoService.save(caderno);

        File arquivo = pasta.resolve("nfe.xml").toFile();
        Files.writeString(arquivo.toPath(), xml(chave, cnpj, cProd1, cProd2), StandardCharsets.UTF_8);

        // EntradaProdutoController.importaXml() -> controller.inicializa(nota)
        NFNotaInfo nota = new DFPersister().read(NFNotaProcessada.class, arquivo).getNota().getInfo();

        // Asserting that the supplier is absent first means the later lookup proves that importa()
        // registered it.
        assertNull(fornecedorService.getByCnpj(nota.getEmitente().getCnpj()));
        EntradaProduto entrada = importa(nota);

        Fornecedor cadastrado = fornecedorService.getByCnpj(cnpj);
        assertEquals("DISTRIBUIDORA PAPELARIA XML LTDA", cadastrado.getNome());
        assertEquals("3550308", cadastrado.getMunicipio().getCodigoIBGE());
        EntradaProduto salva = entradaProdutoService.getById(entrada.getId());
        assertEquals(cadastrado.getId(), salva.getFornecedor().getId());
        assertEquals(chave, salva.getNfeChaveAcesso());
        assertEquals("1234", salva.getNumeroNota());
        // 82.50 is vNF from the XML, 45.00 + 37.50. 8.10 is the ICMS of the notebook alone (18% of
        // 45.00), because the pen is taxed under ICMS40 and adds no ICMS.
        assertEquals(0, new BigDecimal("82.50").compareTo(salva.getTotal()));
        assertEquals(0, new BigDecimal("8.10").compareTo(salva.getValorIcms()));
        List<EntradaProdutoItem> gravados = entradaProdutoService.listItens(salva);
        assertEquals(2, gravados.size());
        EntradaProdutoItem itemCaderno = gravados.get(1); // lista em ordem de id decrescente
        assertEquals(caderno.getId(), itemCaderno.getProduto().getId());
        // Quantity 10 and unit cost 4.50 come from qCom and vUnCom of the first det. CST 00 is
        // read as the library's TRIBUTACAO_INTEGRALMENTE.
        assertEquals(0, new BigDecimal("10").compareTo(itemCaderno.getQuantidade()));
        assertEquals(0, new BigDecimal("4.50").compareTo(itemCaderno.getPrecoCusto()));
        assertEquals(NFNotaInfoImpostoTributacaoICMS.TRIBUTACAO_INTEGRALMENTE, itemCaderno.getCst());
        assertEquals(0, new BigDecimal("3").compareTo(gravados.get(0).getQuantidade()));
        // The pen's totalCusto is computed in importa(): 12.50 × 3 = 37.50.
        assertEquals(0, new BigDecimal("37.50").compareTo(gravados.get(0).getTotalCusto()));
        Produto cadernoDepois = produtoService.getById(caderno.getId());
        // Stock 5 + 10 = 15, and the last cost is replaced by the note's 4.50. The entry was saved
        // with atualizarCusto true.
        assertEquals(0, new BigDecimal("15").compareTo(cadernoDepois.getEstoqueAtual()));
        assertEquals(0, new BigDecimal("4.50").compareTo(cadernoDepois.getUltimoCusto()));
        // The pen had no product before. It can be found by cProd2 only because importa()
        // registered it with that entry code. It started at zero stock and received the 3 units of
        // the note.
        Produto caneta = produtoService.getByCodigoEntrada(cProd2);
        assertNotNull(caneta);
        assertEquals("CANETA GEL PRETA", caneta.getNome());
        assertEquals(0, new BigDecimal("3").compareTo(caneta.getEstoqueAtual()));
        assertEquals(0, new BigDecimal("12.50").compareTo(caneta.getUltimoCusto()));
    }

    /** EntradaProdutoImportaXmlController: fornecedor, produtos e entrada a partir da nota (inicializa → finalizaEntrada). */
    private EntradaProduto importa(NFNotaInfo nota) throws Exception {
        // loadDadosFornecedor(emitente)
        NFNotaInfoEmitente emitente = nota.getEmitente();
        // A new supplier is saved on every call, with no lookup by CNPJ first. The emitter's CNPJ
        // goes into cpf and its state registration into rg.
        Fornecedor fornecedor = new Fornecedor();
        fornecedor.setAtivo(Boolean.TRUE);
        fornecedor.setBairro(emitente.getEndereco().getBairro());
        fornecedor.setCep(emitente.getEndereco().getCep());
        fornecedor.setCpf(emitente.getCnpj());
        fornecedor.setDataCadastro(LocalDate.now());
        fornecedor.setEndereco(emitente.getEndereco().getLogradouro());
        fornecedor.setFantasia(emitente.getNomeFantasia());
        // The municipality is found by the IBGE code in cMun, which xml() always sets to 3550308;
        // the import test checks that code on the saved supplier.
        fornecedor.setMunicipio(municipioService.getByIbge(emitente.getEndereco().getCodigoMunicipio()));
        fornecedor.setNome(emitente.getRazaoSocial());
        fornecedor.setNumero(emitente.getEndereco().getNumero());
        fornecedor.setRg(emitente.getInscricaoEstadual());
        fornecedor.setTelefone(emitente.getEndereco().getTelefone());
        fornecedor = fornecedorService.save(fornecedor);

        // loadItens() + cadastraProduto() (cadastroNovoProduto e ProdutoForm) + finalizaEntrada()
        List<EntradaProdutoItem> itens = new ArrayList<>();
        for (NFNotaInfoItem nfItem : nota.getItens()) {
            NFNotaInfoItemProduto p = nfItem.getProduto();
            // Uses the barcode unless it is null or the literal "SEM GTIN". Every item written by
            // xml() has SEM GTIN, so the supplier's cProd becomes the code.
            String codigo = p.getCodigoDeBarras() != null && !p.getCodigoDeBarras().equals("SEM GTIN") ? p.getCodigoDeBarras() : p.getCodigo();
            List<Produto> porCodigo = produtoService.listaPorCodigoBarras(codigo);
            // Looks first in the barcode list, taking the first hit if there are several, and then
            // by entry code. The notebook seeded in the import test only matches the second way.
            Produto produto = !porCodigo.isEmpty() ? porCodigo.get(0) : produtoService.getByCodigoEntrada(codigo);
            // With no match, the product is registered from the note: the description in
            // uppercase, zero stocks, the note's unit price as last cost, and the unit looked up
            // by the commercial unit sigla (UN in xml()).
            if (produto == null) {
                produto = new Produto();
                produto.setNome(p.getDescricao().toUpperCase());
                produto.setNcm(p.getNcm());
                produto.setCodigo(codigo);
                produto.setReferencia(p.getCodigo());
                produto.setUnidade(unidadeService.getBySigla(p.getUnidadeComercial()));
                produto.setEstoqueInicial(BigDecimal.ZERO);
                produto.setEstoqueAtual(BigDecimal.ZERO);
                produto.setEstoqueMinimo(BigDecimal.ZERO);
                produto.setUltimoCusto(new BigDecimal(p.getValorUnitario()));
                produto.setCodigoEntrada(codigo);
                produto.setUnidadeEntrada(produto.getUnidade());
                produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L)); // preenchidos no ProdutoForm
                produto.setPrecoVenda(new BigDecimal("19.90"));
                produto = produtoService.salva(produto, null, null, null, null);
            }
            EntradaProdutoItem item = new EntradaProdutoItem();
            item.setAtivo(Boolean.TRUE);
            item.setDataOperacao(LocalDate.now());
            item.setDescricao(produto.getNome().toUpperCase());
            item.setNumItem(1);
            item.setProduto(produto);
            // The unit cost is the note's vUnCom as written, for example 12.5000000000 for the
            // pen, without rounding.
            item.setPrecoCusto(new BigDecimal(p.getValorUnitario()));
            item.setPrecoVenda(produto.getPrecoVenda());
            item.setQuantidade(new BigDecimal(p.getQuantidadeComercial()));
            // Rounded to cents with HALF_EVEN. For example, 12.5000000000 × 3.0000 =
            // 37.50000000000000, which becomes 37.50, and 4.5000000000 × 10.0000 becomes 45.00.
            item.setTotalCusto(item.getPrecoCusto().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
            item.setUnidade(produto.getUnidade().getSigla());
            item.setCodigoBarras(produto.getCodigo());
            item.setReferencia(produto.getReferencia());
            item.setCfopEntrada(p.getCfop());
            item.setNcm(p.getNcm());
            // Only two ICMS groups are read. With ICMS00 present, both the CST and the tax value
            // are taken. Otherwise the CST is read from ICMS40 and valorIcms stays unset, as for
            // the pen.
            if (nfItem.getImposto().getIcms().getIcms00() != null) {
                item.setCst(nfItem.getImposto().getIcms().getIcms00().getSituacaoTributaria());
                item.setValorIcms(new BigDecimal(nfItem.getImposto().getIcms().getIcms00().getValorTributo()));
            } else {
                item.setCst(nfItem.getImposto().getIcms().getIcms40().getSituacaoTributaria());
            }
            // PIS and COFINS are read from their Aliq groups, the only form xml() writes. For the
            // notebook, 1.65% and 7.60% of 45.00 give 0.74 and 3.42.
            item.setPis(nfItem.getImposto().getPis().getAliquota().getSituacaoTributaria());
            item.setValorPis(new BigDecimal(nfItem.getImposto().getPis().getAliquota().getValorTributo()));
            item.setCofins(nfItem.getImposto().getCofins().getAliquota().getSituacaoTributaria());
            item.setValorCofins(new BigDecimal(nfItem.getImposto().getCofins().getAliquota().getValor()));
            item.setFatorConversao(produto.getFatorConversaoEntrada());
            itens.add(item);
        }

        // createEntradaProduto(): os totais passam pelos campos de texto da tela
        EntradaProduto entrada = new EntradaProduto();
        // The import test expects the products' last cost to follow the note after this entry is
        // saved.
        entrada.setAtualizarCusto(true);
        entrada.setDataEmissao(nota.getIdentificacao().getDataHoraEmissao().toLocalDate());
        entrada.setDataEntrada(LocalDate.now());
        entrada.setDataOperacao(LocalDateTime.now());
        // Every total goes through campo(), so each one holds the two-decimal value a screen field
        // would give back.
        entrada.setBaseCalculoIcms(campo(nota.getTotal().getIcmsTotal().getBaseCalculoICMS()));
        entrada.setValorIcms(campo(nota.getTotal().getIcmsTotal().getValorTotalICMS()));
        entrada.setBaseCalculoIcmsSt(campo(nota.getTotal().getIcmsTotal().getBaseCalculoICMSST()));
        entrada.setValorIcmsSt(campo(nota.getTotal().getIcmsTotal().getValorTotalICMSST()));
        entrada.setValorProdutos(BigDecimal.ZERO);
        entrada.setFrete(campo(nota.getTotal().getIcmsTotal().getValorTotalFrete()));
        entrada.setSeguro(campo(nota.getTotal().getIcmsTotal().getValorTotalSeguro()));
        entrada.setDesconto(campo(nota.getTotal().getIcmsTotal().getValorTotalDesconto()));
        entrada.setDespesa(campo(nota.getTotal().getIcmsTotal().getOutrasDespesasAcessorias()));
        entrada.setIpi(campo(nota.getTotal().getIcmsTotal().getValorTotalIPI()));
        entrada.setTotal(campo(nota.getTotal().getIcmsTotal().getValorTotalNFe()));
        entrada.setExcluida(Boolean.FALSE);
        entrada.setFornecedor(fornecedor);
        entrada.setHistorico("");
        entrada.setHistoricoDespesa("");
        entrada.setNumeroNota(MaximaUtils.getText(nota.getIdentificacao().getNumeroNota()));
        // The key comes from the note's Id and is passed through removeCaracteres. The tests
        // expect the result to equal the 44-digit key they built.
        entrada.setNfeChaveAcesso(MaximaUtils.removeCaracteres(nota.getChaveAcesso()));
        // The header and all items are saved in one call, and the tests reload the entry by the
        // returned id.
        return entradaProdutoService.salva(entrada, itens);
    }

    /** downloadNfeSefaz(): distribuição das notas destinadas ao CNPJ da empresa; o documento da chave. */
    private NFDistribuicaoDocumentoZip baixada(Configuracao conf, String chave) throws Exception {
        // Asks the distribution service for documents addressed to the company's CNPJ in SP. The
        // key position is empty, and both NSU arguments are built from "0" padded to 15 digits by
        // completaZeroEsquerda.
        NFDistribuicaoIntRetorno retorno = new WSFacade(new NFeConfigMaxima(conf)).consultarDistribuicaoDFe(
                MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()), DFUnidadeFederativa.SP, "",
                MaximaUtils.completaZeroEsquerda("0", 15), MaximaUtils.completaZeroEsquerda("0", 15));
        // 138 is the document-found status. Any other answer fails here before the lot is read.
        assertEquals("138", retorno.getCodigoStatusReposta());
        // Each docZip is decoded and unzipped only to search its text for the key. The first match
        // is returned still zipped, so the caller can check its schema or unzip it again.
        for (NFDistribuicaoDocumentoZip doc : retorno.getLote().getDocZip()) {
            if (DownloadXmlController.gZipToXml(Base64.decodeBase64(doc.getValue().getBytes())).contains(chave)) {
                return doc;
            }
        }
        // Fails the test when no distributed document holds the key, for example when the note
        // file was not written where the server reads.
        throw new AssertionError("Nota não distribuída: " + chave);
    }

    /** Valor do XML exibido no campo da tela e lido de volta, como loadValoresTotais/createEntradaProduto. */
    private static BigDecimal campo(String valorXml) {
        // For example, "82.50" is formatted with two decimals and parsed back by
        // moneyToBigDecimal, so the entry holds what the screen field would give instead of the
        // raw XML value.
        return MaximaNumber.moneyToBigDecimal(MaximaNumber.bigDecimalToString(new BigDecimal(valorXml), 2));
    }

    /** Acrescenta o dígito módulo 11 (pesos 2 a 9 da direita), o de CNPJ e da chave de acesso. */
    private static String comDv(String s) {
        // Worked example: for "12", the digit 2 gets weight 2 and the digit 1 gets weight 3, so
        // the sum is 7. 7 % 11 = 7, and 11 − 7 = 4 gives "124". A remainder of 0 or 1 appends 0.
        int soma = 0;
        // Weights restart at 2 after 9. Over a 12-digit CNPJ base they run 2–9 and then 2–5; over
        // the 13 digits of the second pass, 2–9 and then 2–6; over the 43 key digits they cycle
        // the same way.
        for (int i = s.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
            soma += (s.charAt(i) - '0') * peso;
        }
        return s + (soma % 11 < 2 ? 0 : 11 - soma % 11);
    }

    /**
     * Renders a processed NF-e (nfeProc with protNFe) for the given key and emitter CNPJ. It has
     * two items whose codes are cProd1 and cProd2. All other values are fixed, so the amounts the
     * tests assert all follow from this method.
     */
    private static String xml(String chave, String cnpj, String cProd1, String cProd2) {
        // Address template filled with street, number, district and CEP, in that order.
        // Municipality, UF and country are fixed.
        String end = "<xLgr>%s</xLgr><nro>%s</nro><xBairro>%s</xBairro><cMun>3550308</cMun><xMun>SAO PAULO</xMun><UF>SP</UF><CEP>%s</CEP><cPais>1058</cPais><xPais>BRASIL</xPais>";
        // Positional item template: %5$ and %6$ fill both the commercial and the taxable quantity
        // and unit price. %7$ is the line value and also the PIS/COFINS base, %8$ is the whole
        // ICMS group, and %9$ and %10$ are the PIS and COFINS values.
        String det = "<det nItem=\"%1$d\"><prod><cProd>%2$s</cProd><cEAN>SEM GTIN</cEAN><xProd>%3$s</xProd><NCM>%4$s</NCM><CFOP>5102</CFOP><uCom>UN</uCom>"
                + "<qCom>%5$s</qCom><vUnCom>%6$s</vUnCom><vProd>%7$s</vProd><cEANTrib>SEM GTIN</cEANTrib><uTrib>UN</uTrib><qTrib>%5$s</qTrib><vUnTrib>%6$s</vUnTrib><indTot>1</indTot></prod>"
                + "<imposto><ICMS>%8$s</ICMS><PIS><PISAliq><CST>01</CST><vBC>%7$s</vBC><pPIS>1.65</pPIS><vPIS>%9$s</vPIS></PISAliq></PIS>"
                + "<COFINS><COFINSAliq><CST>01</CST><vBC>%7$s</vBC><pCOFINS>7.60</pCOFINS><vCOFINS>%10$s</vCOFINS></COFINSAliq></COFINS></imposto></det>";
        // cNF and cDV are cut from the key (characters 35–42 and 43), which keeps the XML
        // consistent with the key layout built by the tests. Totals: products 45.00 + 37.50 =
        // 82.50, PIS 0.74 + 0.62 = 1.36, COFINS 3.42 + 2.85 = 6.27.
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc versao=\"4.00\" xmlns=\"http://www.portalfiscal.inf.br/nfe\"><NFe xmlns=\"http://www.portalfiscal.inf.br/nfe\">"
                + "<infNFe Id=\"NFe" + chave + "\" versao=\"4.00\"><ide><cUF>35</cUF><cNF>" + chave.substring(35, 43) + "</cNF><natOp>VENDA DE MERCADORIA</natOp><mod>55</mod><serie>1</serie>"
                + "<nNF>1234</nNF><dhEmi>" + LocalDate.now() + "T10:00:00-03:00</dhEmi><tpNF>1</tpNF><idDest>1</idDest><cMunFG>3550308</cMunFG><tpImp>1</tpImp><tpEmis>1</tpEmis>"
                + "<cDV>" + chave.charAt(43) + "</cDV><tpAmb>2</tpAmb><finNFe>1</finNFe><indFinal>0</indFinal><indPres>9</indPres><procEmi>0</procEmi><verProc>1.0</verProc></ide>"
                + "<emit><CNPJ>" + cnpj + "</CNPJ><xNome>DISTRIBUIDORA PAPELARIA XML LTDA</xNome><xFant>PAPELARIA XML</xFant><enderEmit>"
                + String.format(end, "AVENIDA PAULISTA", "1500", "BELA VISTA", "01310200") + "<fone>1132223333</fone></enderEmit><IE>111222333444</IE><CRT>3</CRT></emit>"
                + "<dest><CNPJ>11222333000181</CNPJ><xNome>EMPRESA MODELO LTDA</xNome><enderDest>" + String.format(end, "RUA DAS FLORES", "100", "CENTRO", "01001000")
                + "</enderDest><indIEDest>9</indIEDest></dest>"
                + String.format(det, 1, cProd1, "Caderno espiral 96 folhas", "48202000", "10.0000", "4.5000000000", "45.00",
                        "<ICMS00><orig>0</orig><CST>00</CST><modBC>3</modBC><vBC>45.00</vBC><pICMS>18.00</pICMS><vICMS>8.10</vICMS></ICMS00>", "0.74", "3.42")
                + String.format(det, 2, cProd2, "Caneta gel preta", "96081000", "3.0000", "12.5000000000", "37.50", "<ICMS40><orig>0</orig><CST>40</CST></ICMS40>", "0.62", "2.85")
                + "<total><ICMSTot><vBC>45.00</vBC><vICMS>8.10</vICMS><vICMSDeson>0.00</vICMSDeson><vFCP>0.00</vFCP><vBCST>0.00</vBCST><vST>0.00</vST><vFCPST>0.00</vFCPST>"
                + "<vFCPSTRet>0.00</vFCPSTRet><vProd>82.50</vProd><vFrete>0.00</vFrete><vSeg>0.00</vSeg><vDesc>0.00</vDesc><vII>0.00</vII><vIPI>0.00</vIPI><vIPIDevol>0.00</vIPIDevol>"
                + "<vPIS>1.36</vPIS><vCOFINS>6.27</vCOFINS><vOutro>0.00</vOutro><vNF>82.50</vNF></ICMSTot></total><transp><modFrete>9</modFrete></transp>"
                + "<pag><detPag><tPag>15</tPag><vPag>82.50</vPag></detPag></pag></infNFe></NFe>"
                + "<protNFe versao=\"4.00\"><infProt><tpAmb>2</tpAmb><verAplic>SP_NFE_PL009_V4</verAplic><chNFe>" + chave + "</chNFe><dhRecbto>" + LocalDate.now()
                + "T10:01:00-03:00</dhRecbto><nProt>135240000000001</nProt><digVal>AAAAAAAAAAAAAAAAAAAAAAAAAAA=</digVal><cStat>100</cStat><xMotivo>Autorizado o uso da NF-e</xMotivo></infProt></protNFe></nfeProc>";
    }
}
