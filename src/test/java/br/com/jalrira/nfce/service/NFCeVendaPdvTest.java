/*
 * Drives NFC-e emission for a PDV cash sale against a local ServidorSefaz that is started once for
 * the class and stopped after all tests. The cupom helper opens the cash register, saves a product
 * and closes a 5.00 cash sale. It then turns that sale into an NFC-e header, emitter, recipient,
 * item list and payment list through NFCeImportaVenda, returned together in a Cupom. Four tests
 * pass that Cupom to NFCeService.salva and check authorization, a status query, cancellation or
 * the XML file written by the NFC-e screen. One test rebuilds the save step by step to inspect the
 * batch XML and QR code, and another covers inutilization and the screen's permission check.
 */
package br.com.jalrira.nfce.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.TelaTeste;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.PermissaoControleAcao;
import br.com.jalrira.administrativo.modelo.Usuario;
import br.com.jalrira.administrativo.modelo.UsuarioPerfil;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItem;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.administrativo.service.UsuarioPerfilService;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.config.StageManager;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaController;
import br.com.jalrira.core.controller.AlertaWindowController;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.modelo.NFeStatus;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.nfce.controller.NFCeController;
import br.com.jalrira.nfce.controller.NFCeGeraXml;
import br.com.jalrira.nfce.controller.NFCeImportaVenda;
import br.com.jalrira.nfce.controller.NFCeInutilizacaoXml;
import br.com.jalrira.nfce.modelo.NFCeCabecalho;
import br.com.jalrira.nfce.modelo.NFCeDestinatario;
import br.com.jalrira.nfce.modelo.NFCeDetalhe;
import br.com.jalrira.nfce.modelo.NFCeEmitente;
import br.com.jalrira.nfce.modelo.NFCePagamento;
import br.com.jalrira.nfce.repository.NFCeDestinatarioRepository;
import br.com.jalrira.nfce.repository.NFCeDetalheRepository;
import br.com.jalrira.nfce.repository.NFCeEmitenteRepository;
import br.com.jalrira.nfce.repository.NFCeInutilizacaoRepository;
import br.com.jalrira.nfce.repository.NFCePagamentoRepository;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaCOFINS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaInfoSituacaoTributariaPIS;
import com.fincatto.documentofiscal.nfe400.classes.NFNotaSituacaoOperacionalSimplesNacional;
import com.fincatto.documentofiscal.nfe400.classes.NFOrigem;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteEnvio;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNota;

import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CompletableFuture;

import javafx.application.Platform;
import javafx.fxml.FXMLLoader;
import javafx.scene.control.Button;
import javafx.stage.Window;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.springframework.context.ApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import sefaz.ServidorSefaz;

/**
 * NFC-e de uma venda do PDV (PDVFormController.emiteCupomNFCe → NFCeService.salva): o XML até a assinatura e, contra a
 * SEFAZ substituta (stubs/sefaz), a autorização, o cancelamento (Pedidos Recentes do PDV) e a inutilização (lista de NFC-e).
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class NFCeVendaPdvTest {

    private static ServidorSefaz sefaz;

    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private CondicaoRecebimentoRepository condicaoRecebimentoRepository;
    @Autowired private ProdutoService produtoService;
    @Autowired private PedidoService pedidoService;
    @Autowired private VendaProdutoService vendaProdutoService;
    @Autowired private NFCeService nFCeService;
    @Autowired private NcmService ncmService;
    @Autowired private NFCeEmitenteRepository nFCeEmitenteRepository;
    @Autowired private NFCeDestinatarioRepository nFCeDestinatarioRepository;
    @Autowired private NFCeDetalheRepository nFCeDetalheRepository;
    @Autowired private NFCePagamentoRepository nFCePagamentoRepository;
    @Autowired private EntityManager entityManager;
    @Autowired private NFCeInutilizacaoRepository nFCeInutilizacaoRepository;
    @Autowired private ApplicationContext contexto;
    @Autowired private UsuarioPerfilService usuarioPerfilService;
    @Autowired private UsuarioService usuarioService;

    @BeforeAll
    static void iniciaSefaz() throws Exception {
        sefaz = ServidorSefaz.inicia("C:/Maxima/sefaz/");
    }

    @AfterAll
    static void paraSefaz() {
        sefaz.para();
    }

    @Test
    void vendaDoPdvComCupomTipoNfceEAutorizada() throws Exception {
        Configuracao conf = configuracaoService.load();
        Cupom cupom = cupom(conf);
        // salva takes all six parts plus the configuration and returns the header after sending;
        // its status, protocol and link to the sale are checked below.
        NFCeCabecalho nfce = nFCeService.salva(cupom.nfce, cupom.emitente, cupom.destinatario, cupom.itens, cupom.pagamentos, cupom.venda, conf);

        assertEquals(NFeStatus.AUTORIZADA, nfce.getStatusNota());
        // The protocol must be 135 followed by exactly twelve digits; the message argument prints
        // the actual value on failure.
        assertTrue(nfce.getProtocolo().matches("135\\d{12}"), nfce.getProtocolo());
        // The stored XML must embed the same protocol in an nProt element, which shows the
        // authorization result was merged into it.
        assertTrue(nfce.getXmlTxt().contains("<nProt>" + nfce.getProtocolo() + "</nProt>"), nfce.getXmlTxt());
        // Reloading the sale by id shows that salva linked the NFC-e to it in the database, not
        // just on the in-memory object.
        assertEquals(nfce.getId(), vendaProdutoService.getById(cupom.venda.getId()).getNfce().getId());
    }

    @Test
    void vendaDoPedidoConsultaONFCeAutorizadaSemExcluirOCupom() throws Exception {
        Configuracao conf = configuracaoService.load();
        Cupom cupom = cupom(conf);
        // PedidoVendaConstrucaoFormController.emiteCupomNFCe: envia e consulta (uma exceção ali exclui o cupom)
        NFCeCabecalho nfce = nFCeService.salva(cupom.nfce, cupom.emitente, cupom.destinatario, cupom.itens, cupom.pagamentos, cupom.venda, conf);
        // consultaStatus queries the server again for the saved note; the status must still read
        // AUTORIZADA afterwards.
        nfce = nFCeService.consultaStatus(nfce);

        assertEquals(NFeStatus.AUTORIZADA, nfce.getStatusNota());
    }

    @Test
    void cancelamentoDoCupomAutorizado() throws Exception {
        Configuracao conf = configuracaoService.load();
        Cupom cupom = cupom(conf);
        // The return value is ignored, because the note is read back through the reloaded sale
        // below.
        nFCeService.salva(cupom.nfce, cupom.emitente, cupom.destinatario, cupom.itens, cupom.pagamentos, cupom.venda, conf);
        // VendaProdutoPDVController.cancelaCupomNfce: a venda selecionada na lista
        NFCeCabecalho nfce = nFCeService.cancela(vendaProdutoService.getById(cupom.venda.getId()).getNfce());

        assertEquals(NFeStatus.CANCELADA, nfce.getStatusNota());
        // The cancellation response is kept in its own XML field, apart from the note XML, and
        // must hold cStat 135.
        assertTrue(nfce.getXmlCancTxt().contains("<cStat>135</cStat>"), nfce.getXmlCancTxt());
    }

    @Test
    void consultarXmlSefazDaListaGravaONFCeComUmaAssinatura() throws Exception {
        Configuracao conf = configuracaoService.load();
        Cupom cupom = cupom(conf);
        NFCeCabecalho nfce = nFCeService.salva(cupom.nfce, cupom.emitente, cupom.destinatario, cupom.itens, cupom.pagamentos, cupom.venda, conf);
        // The expected file name is the 43-character key plus its check digit, followed by
        // -NFCe.xml; the file is read after the screen action.
        File arquivo = new File("C:/Maxima/hmadu/" + nfce.getChaveAcesso() + nfce.getDigitoChaveAcesso() + "-NFCe.xml");
        // mkdirs returns false and changes nothing when the folder already exists.
        arquivo.getParentFile().mkdirs(); // a pasta que o início do README cria
        // Nota Consumidor Fiscal (NFCe): a lista do dia e o botão "Consultar XML SEFAZ"
        StageManager stageManager = TelaTeste.stageManager(contexto);
        // The screen is loaded from FXML, initialised so it lists the day's notes, and its btnXml
        // is pressed, all inside TelaTeste.naTela. The lambda returns null because only its side
        // effect matters.
        TelaTeste.naTela(() -> {
            FXMLLoader loader = stageManager.loader("/fxml/fiscal/nfce/NFCe.fxml");
            loader.load();
            NFCeController controller = loader.getController();
            controller.inicializa();
            ((Button) ReflectionTestUtils.getField(controller, "btnXml")).fire();
            return null;
        });

        String xml = Files.readString(arquivo.toPath());
        // split with limit -1 keeps trailing empty pieces, so the number of pieces minus one
        // counts the matches of "<Signature" followed by a space or '>'. Tags such as
        // SignatureValue do not match, and the count must be exactly one.
        assertEquals(1, xml.split("<Signature[ >]", -1).length - 1, xml);
        // The written file must still carry the protocol, so it is the authorized version of the
        // note.
        assertTrue(xml.contains("<nProt>" + nfce.getProtocolo() + "</nProt>"), xml);
    }

    @Test
    void inutilizacaoDeNumeroDaNFCe() throws Exception {
        Configuracao conf = configuracaoService.load();
        // The count taken before lets the final check confirm that exactly one inutilization
        // record was added.
        long antes = nFCeInutilizacaoRepository.count();
        // um usuário com a Nota Fiscal só para imprimir: o botão Inutilizar avisa e não pede o número
        UsuarioPerfilItem item = new UsuarioPerfilItem();
        // The profile grants only the NFE_IMPRIMIR action on the NotaFiscal control, through one
        // profile item.
        item.setControle(PermissaoControle.NotaFiscal);
        item.setDescricao("NFE_IMPRIMIR");
        item.setAcoes(new ArrayList<>(List.of(PermissaoControleAcao.NFE_IMPRIMIR)));
        UsuarioPerfil perfil = new UsuarioPerfil();
        perfil.setAtivo(Boolean.TRUE);
        perfil.setNome("IMPRESSAO " + System.nanoTime() % 1000000000L);
        perfil.setUltimaAlteracao(LocalDateTime.now());
        perfil = usuarioPerfilService.save(perfil, new ArrayList<>(List.of(item)));
        Usuario usuario = new Usuario();
        usuario.setAtivo(Boolean.TRUE);
        usuario.setNome(perfil.getNome());
        usuario.setLogin(perfil.getNome());
        usuario.setSenha("Senha1");
        usuario.setUltimaAlteracao(LocalDateTime.now());
        usuario.setPerfil(perfil);
        usuario.setLimiteDesconto(BigDecimal.ZERO);
        usuario = usuarioService.save(usuario);
        StageManager stageManager = TelaTeste.stageManager(contexto);
        // The current user is kept and swapped for the restricted one. The finally block puts it
        // back, so later tests run as the original user even if an assertion fails.
        Usuario admin = stageManager.getUsuario();
        stageManager.setUsuario(usuario);
        try {
            // Loading the screen and pressing Inutilizar run on the JavaFX thread. Checked
            // exceptions are wrapped in IllegalStateException so that inutiliza.get() can rethrow
            // them here.
            CompletableFuture<Void> inutiliza = CompletableFuture.runAsync(() -> {
                try {
                    FXMLLoader loader = stageManager.loader("/fxml/fiscal/nfce/NFCe.fxml");
                    loader.load();
                    NFCeController controller = loader.getController();
                    controller.inicializa();
                    ((Button) ReflectionTestUtils.getField(controller, "btnInutilizar")).fire();
                } catch (Exception erro) {
                    throw new IllegalStateException(erro);
                }
            }, Platform::runLater);
            // Polls every 200 ms, at most 100 times, for the first window whose user data is a
            // MaximaController, hides it and keeps that controller; aberta stays null if nothing
            // opens.
            Object aberta = null;
            for (int i = 0; i < 100 && aberta == null; i++) {
                Thread.sleep(200);
                aberta = TelaTeste.naTela(() -> Window.getWindows().stream().filter(j -> j.getUserData() instanceof MaximaController).findFirst()
                        .map(j -> { j.hide(); return j.getUserData(); }).orElse(null));
            }
            // get() waits for the JavaFX task to end and surfaces any exception it raised.
            inutiliza.get();
            // String.valueOf keeps the failure message readable when aberta is null or is some
            // other controller.
            assertTrue(aberta instanceof AlertaWindowController, String.valueOf(aberta));
        } finally {
            stageManager.setUsuario(admin);
        }

        // NFCeController.inutilizarNumero
        String serie = MaximaConfig.getInstance().getProperty("nfserie", "1");
        // The number sent is 500 past the next one to be issued (for example, next 12 gives 512),
        // so it lies ahead of the current sequence. The emitter's document passes through
        // MaximaUtils.removeCaracteres before it goes into the XML.
        String xml = new NFCeInutilizacaoXml().geraXml(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()), serie,
                String.valueOf(nFCeService.getProximoNumero(serie) + 500), DFUnidadeFederativa.SP, conf);
        nFCeService.inutiliza(xml);

        assertEquals(antes + 1, nFCeInutilizacaoRepository.count());
    }

    @Test
    void vendaEmDinheiroGeraNFCeComQrCode() throws Exception {
        Configuracao conf = configuracaoService.load();
        Cupom cupom = cupom(conf);
        NFCeCabecalho nfce = cupom.nfce;
        NFCeEmitente emitente = cupom.emitente;
        NFCeDestinatario destinatario = cupom.destinatario;
        List<NFCeDetalhe> itens = cupom.itens;
        List<NFCePagamento> pagamentos = cupom.pagamentos;

        // Before salva, the header from NFCeImportaVenda is still a draft; its total of 5.00 is
        // the 2 units at 2.50.
        assertEquals(NFeStatus.EM_DIGITACAO, nfce.getStatusNota());
        assertEquals("65", nfce.getCodigoModelo());
        assertEquals(0, new BigDecimal("5.00").compareTo(nfce.getValorTotal()));
        // The access key is stored without its check digit, as 43 characters. The digit sits in a
        // separate field and is appended below wherever the full key is needed.
        assertEquals(43, nfce.getChaveAcesso().length());
        assertTrue(nfce.getChaveAcesso().startsWith("35" + LocalDate.now().format(java.time.format.DateTimeFormatter.ofPattern("yyMM")) + "1122233300018165"));
        assertEquals("11222333000181", emitente.getCpfCnpj());
        assertEquals(1, itens.size());
        // CFOP and quantity come from the product and the order item built in cupom.
        assertEquals(5102, itens.get(0).getCfop());
        assertEquals(0, new BigDecimal("2").compareTo(itens.get(0).getQuantidadeComercial()));
        assertEquals(0, new BigDecimal("5.00").compareTo(itens.get(0).getValorTotal()));
        assertEquals(0, new BigDecimal("5.00").compareTo(pagamentos.get(0).getValor()));

        // NFCeService.salva até a assinatura: grava o cupom, soma os tributos dos itens e gera o XML do lote
        nfce = nFCeService.salva(nfce);
        emitente.setnFCeCabecalho(nfce);
        nFCeEmitenteRepository.save(emitente);
        destinatario.setNfceCabecalho(nfce);
        nFCeDestinatarioRepository.save(destinatario);
        // National, state and municipal tributes are summed over all items and set on the header
        // only in memory, after it was saved. They reach the XML through the nfce object passed to
        // NFCeGeraXml.
        BigDecimal tributosNacional = BigDecimal.ZERO, tributosEstadual = BigDecimal.ZERO, tributosMunicipal = BigDecimal.ZERO;
        for (NFCeDetalhe det : itens) {
            det.setnFCeCabecalho(nfce);
            det = nFCeDetalheRepository.save(det);
            tributosNacional = tributosNacional.add(det.getTributoNacional());
            tributosEstadual = tributosEstadual.add(det.getTributoEstadual());
            tributosMunicipal = tributosMunicipal.add(det.getTributoMunicipal());
        }
        for (NFCePagamento pagamento : pagamentos) {
            pagamento.setnFCeCabecalho(nfce);
            nFCePagamentoRepository.save(pagamento);
        }
        nfce.setValorTributosEstadual(tributosEstadual);
        nfce.setValorTributosMunicipal(tributosMunicipal);
        nfce.setValorTributosNacional(tributosNacional);
        assertNotNull(nfce.getId());
        assertEquals(1, nFCeDetalheRepository.lista(nfce.getId()).size());
        assertEquals(1, nFCePagamentoRepository.lista(nfce.getId()).size());
        // NFCeGeraXml builds the note from the header and its parts. The note is wrapped in a
        // batch with synchronous processing, the configured layout version and the note number as
        // batch id, and toString renders the batch XML.
        NFNota nota = new NFCeGeraXml(conf).getNFCe(nfce, itens, emitente, destinatario, pagamentos);
        NFLoteEnvio lote = new NFLoteEnvio();
        lote.setIndicadorProcessamento(NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO);
        lote.setNotas(List.of(nota));
        lote.setVersao(NFeConfigMaxima.VERSAO_NFE);
        lote.setIdLote(nota.getInfo().getIdentificacao().getNumeroNota());
        String xml = lote.toString();

        // The full key is the 43-character key plus the check digit; it is used in the Id
        // attribute and in the QR parameters.
        String chave = nfce.getChaveAcesso() + nfce.getDigitoChaveAcesso();
        assertTrue(xml.contains("Id=\"NFe" + chave + "\""), xml);
        assertTrue(xml.contains("<mod>65</mod>"), xml);
        // The IE is the value cupom wrote into the emitter's rg field, here appearing without its
        // dots.
        assertTrue(xml.contains("<IE>110042490114</IE>"), xml);
        // The recipient CPF, given to getDestinatario with dots and a dash, must appear here as
        // digits only.
        assertTrue(xml.contains("<CPF>12345678909</CPF>"), xml);
        // The approximate tribute total, at two decimals, must appear right before the ICMSTot
        // closing tag.
        assertTrue(xml.contains("<vTotTrib>" + itens.get(0).getValorTotalTributos().setScale(2) + "</vTotTrib></ICMSTot>"), xml);
        assertTrue(xml.contains("<vNF>5.00</vNF>"), xml);
        // Payment type 01 must carry the full 5.00.
        assertTrue(xml.contains("<tPag>01</tPag><vPag>5.00</vPag>"), xml);
        // QR-Code v2 em homologação: chave|2|2|idCSC + hash SHA-1 com o CSC (padrões vazios sem nfce_csc_id/nfce_csc)
        String parametros = chave + "|2|2|" + MaximaConfig.getNfceCscId();
        StringBuilder hash = new StringBuilder();
        // SHA-1 is taken over the parameters with the CSC appended, as UTF-8. Each byte is written
        // as two uppercase hex digits, giving a 40-character hash.
        for (byte b : MessageDigest.getInstance("SHA-1").digest((parametros + MaximaConfig.getNfceCsc()).getBytes(StandardCharsets.UTF_8))) {
            hash.append(String.format("%02X", b));
        }
        // The expected URL is the state's homologation QR base, then "?p=", the parameters, a pipe
        // and the hash; it must equal the note's supplementary QR code exactly.
        String qrCode = DFUnidadeFederativa.SP.getQrCodeHomologacao() + "?p=" + parametros + "|" + hash;
        assertEquals(qrCode, nota.getInfoSuplementar().getQrCode());
        // The qrCode element is accepted either wrapped in CDATA or as plain text.
        assertTrue(xml.contains("<qrCode><![CDATA[" + qrCode + "]]></qrCode>") || xml.contains("<qrCode>" + qrCode + "</qrCode>"), xml);
    }

    /** Venda em dinheiro fechada no PDV e os dados do cupom de PDVFormController.emiteCupomNFCe (NFCeImportaVenda). */
    private Cupom cupom(Configuracao conf) throws Exception {
        conf.getEmpresaNFe().setRg("110.042.490.114"); // IE do emitente (o seed não tem), só em memória
        // The cash id returned here is used below to find the open session holding the new sale.
        long caixaId = CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        Produto produto = new Produto();
        produto.setNome("CANETA AZUL");
        // A nanosecond suffix gives each call a fresh product code.
        produto.setCodigo("789" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        // NCM, CFOP, origin, Simples Nacional ICMS situation, PIS and COFINS are the fiscal fields
        // the NFC-e item is built from.
        produto.setNcm("96081000");
        produto.setCfop("5102");
        produto.setOrigem(NFOrigem.NACIONAL);
        produto.setIcmsSN(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SEM_PERMISSAO_CREDITO);
        produto.setPis(NFNotaInfoSituacaoTributariaPIS.OUTRAS_OPERACOES);
        produto.setCofins(NFNotaInfoSituacaoTributariaCOFINS.OUTRAS_OPERACOES);
        produto.setPrecoVenda(new BigDecimal("2.50"));
        produto.setUltimoCusto(new BigDecimal("1.00"));
        produto.setEstoqueAtual(new BigDecimal("10"));
        produto = produtoService.save(produto);
        // The order goes to the customer held in the configuration, the same one passed to
        // fechamentoPDV.
        Pedido pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
        pedido = pedidoService.addItem(pedido, null, produto, new BigDecimal("2"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        VendaProdutoFaturamento dinheiro = new VendaProdutoFaturamento();
        // Payment condition id 1 is read with get(), which throws NoSuchElementException if the
        // database lacks it. The value 5.00 matches 2 × 2.50, so the change is zero.
        dinheiro.setCondicaoRecebimento(condicaoRecebimentoRepository.findById(1L).get());
        dinheiro.setDataEmissao(LocalDateTime.now());
        dinheiro.setDataEntrada(pedido.getDataEmissao());
        dinheiro.setHistorico("");
        dinheiro.setValor(new BigDecimal("5.00"));
        dinheiro.setValorTroco(BigDecimal.ZERO);
        vendaProdutoService.fechamentoPDV(pedido, conf.getCliente(), List.of(dinheiro), BigDecimal.ZERO);
        // The return of fechamentoPDV is ignored; the sale is fetched as the latest one of the
        // open cash session.
        VendaProduto ultimaVenda = vendaProdutoService.getUltimaMovimentoCaixa(movimentoCaixaService.getCaixaAberto(caixaId).getId());

        // emiteCupomNFCe
        List<VendaProdutoItem> list = vendaProdutoService.listItens(ultimaVenda);
        List<VendaProdutoFaturamento> faturamentos = vendaProdutoService.listaFaturamentos(ultimaVenda);
        NFCeImportaVenda importa = new NFCeImportaVenda(conf, nFCeService);
        Cupom cupom = new Cupom();
        cupom.venda = ultimaVenda;
        cupom.nfce = importa.getNFCe(ultimaVenda, list);
        cupom.emitente = importa.getEmitente();
        cupom.destinatario = importa.getDestinatario("123.456.789-09", "FULANO DE TAL");
        cupom.itens = importa.getItensNFe(ultimaVenda, list, ncmService);
        cupom.pagamentos = importa.pagamentos(faturamentos);
        return cupom;
    }


    /**
     * Holder for what cupom builds, read directly by the tests. The sale is kept so tests can
     * reload it by id and check its NFC-e link.
     */
    private static class Cupom {
        VendaProduto venda;
        NFCeCabecalho nfce;
        NFCeEmitente emitente;
        NFCeDestinatario destinatario;
        List<NFCeDetalhe> itens;
        List<NFCePagamento> pagamentos;
    }
}
