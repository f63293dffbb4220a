/*
 * Spring Boot integration tests that take a whole PDV sale through the real services and a
 * ControleSAT loaded with the ELGIN library, then check the XML that is sent, the rows that are
 * saved and the files on disk. Each test builds its own sale with vendaPdv. It then turns the sale
 * into the envio XML with xmlVenda and passes that XML to emiteCupomSAT, which sends it, keeps the
 * treated answer and saves the cupom. The cupom is saved from the CFe that cupomEmitido reads from
 * SatEnviaController.ULTIMO_CUPOM. Every emission uses that same file, so cupomEmitido only
 * reflects the sale under test when it is called right after that sale's emission. The third test
 * changes satSenha on the Configuracao it later hands to SATController.
 */
package br.com.jalrira.sat.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.*;
import br.com.jalrira.estoque.service.*;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.sat.controller.SATController;
import br.com.jalrira.sat.controller.SatCancelaController;
import br.com.jalrira.sat.controller.SatEnviaController;
import br.com.jalrira.sat.core.ControleArquivos;
import br.com.jalrira.sat.core.ControleSAT;
import br.com.jalrira.sat.modelo.*;
import br.com.jalrira.sat.xml.modelo.CFe;
import br.com.jalrira.sat.xml.modelo.CFeImpressao;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.w3c.dom.Document;

/**
 * CF-e SAT da última venda do PDV (emiteCupomSAT) pelo ControleSAT e o substituto do equipamento (stubs/sat),
 * o cancelamento pela lista de vendas (cancelaCupomSat) e a recusa do equipamento. A Configuração vem do data.sql.
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class CupomSatVendaPdvTest {

    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private CondicaoRecebimentoRepository condicaoRecebimentoRepository;
    @Autowired private ProdutoService produtoService;
    @Autowired private PedidoService pedidoService;
    @Autowired private VendaProdutoService vendaProdutoService;
    @Autowired private NcmService ncmService;
    @Autowired private SatCFeService satCFeService;
    /**
     * Used to read rows directly, bypassing the services: the sale after emission, Unidade and
     * CategoriaProduto with id 1, and the SatCFeXmlCancelamento query.
     */
    @Autowired private EntityManager entityManager;

    // loadSAT do PDV com sat=ELGIN
    private final ControleSAT controleSAT = new ControleSAT(SatModelo.ELGIN.getDll());

    /**
     * Checks the envio XML before sending, then checks what emission left behind: the SatCFe row,
     * its items, the sale's link to it and the archived XML file.
     */
    @Test
    void vendaEmDinheiroEmiteOCfePeloSatComOTotalDosItens() throws Exception {
        Configuracao conf = configuracaoService.load();
        VendaProduto ultimaVenda = vendaPdv(conf);
        String xmlEnvio = xmlVenda(conf, ultimaVenda);
        // The envio XML is parsed before it goes to the SAT, so these XPath checks test only what
        // convertVendaProdutoToXmlCupom produced and not the equipment's answer.
        Document envio = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xmlEnvio.getBytes(StandardCharsets.UTF_8)));
        XPath xp = XPathFactory.newInstance().newXPath();
        // count() yields a number, and evaluate with no return type turns it into text, so two det
        // elements read as "2".
        assertEquals("2", xp.evaluate("count(/CFe/infCFe/det)", envio));
        assertEquals("CANETA AZUL", xp.evaluate("/CFe/infCFe/det[1]/prod/xProd", envio));
        // The quantity 1.235 from vendaPdv comes out with four decimals, while the unit price
        // 10.99 below keeps two.
        assertEquals("1.2350", xp.evaluate("/CFe/infCFe/det[2]/prod/qCom", envio));
        assertEquals("10.99", xp.evaluate("/CFe/infCFe/det[2]/prod/vUnCom", envio));
        assertEquals(FormaPagamento.DINHEIRO.getCodigoSat(), xp.evaluate("/CFe/infCFe/pgto/MP/cMP", envio));
        // xmlVenda passes "123.456.789-09"; the assertion expects the punctuation removed in
        // dest/CPF.
        assertEquals("12345678909", xp.evaluate("/CFe/infCFe/dest/CPF", envio));
        // xmlVenda passes no CNPJ, so emit/CNPJ has to come from the loaded Configuracao.
        assertEquals("11222333000181", xp.evaluate("/CFe/infCFe/emit/CNPJ", envio));

        SatCFe satCFe = emiteCupomSAT(conf, ultimaVenda, xmlEnvio);

        assertNotNull(satCFe.getId());
        // The key must be 44 digits: "35" (the IBGE code of São Paulo) plus 4 digits, the 14-digit
        // emitter CNPJ and 24 more digits, for 2 + 4 + 14 + 24 = 44.
        assertTrue(satCFe.getChaveAcesso().matches("35\\d{4}11222333000181\\d{24}"), satCFe.getChaveAcesso());
        // 2 x 2,50 + 1,235 x 10,99 (13,57)
        assertEquals(0, new BigDecimal("18.57").compareTo(satCFe.getTotal()));
        // Items are read back from the ULTIMO_CUPOM file, not from the database; index 1 is the
        // cheese, 1.235 × 10.99 = 13.57265, and compareTo ignores scale, so 13.57 and 13.570 both
        // pass.
        List<SatCFeItem> itens = satCFeService.getSatCfeItemXmlCupom(cupomEmitido());
        assertEquals(0, new BigDecimal("13.57").compareTo(itens.get(1).getValorTotalItem()));
        // The CFeImpressao view of the same file must also carry the buyer CPF given to xmlVenda.
        assertEquals("12345678909", new CFeImpressao(documento(ControleArquivos.lerBytesArquivo(SatEnviaController.ULTIMO_CUPOM)).getChildNodes().item(0))
                .getInfCFe().getDest().getCPF());
        // salvaCupom received the sale, so the stored VendaProduto must now point to the new
        // SatCFe.
        assertEquals(satCFe.getId(), entityManager.find(VendaProduto.class, ultimaVenda.getId()).getSatCFe().getId());
        LocalDate data = satCFe.getDataEmissao();
        // The archive path is caminhoSAT, then a year-month folder, then the key plus ".xml".
        // "%04d-%02d" pads the month, so month 3 becomes "03". caminhoSAT is concatenated as is,
        // so it must already end with a separator.
        assertTrue(new File(conf.getCaminhoSAT() + String.format("%04d-%02d", data.getYear(), data.getMonthValue()) + "/" + satCFe.getChaveAcesso() + ".xml").isFile());
    }

    /**
     * Emits a cupom, cancels it as the sales list does and checks that the cancellation is stored;
     * then it checks that a second cancellation of the same cupom is refused.
     */
    @Test
    void cancelamentoPelaListaDeVendasRegistraOCupomCancelado() throws Exception {
        Configuracao conf = configuracaoService.load();
        VendaProduto venda = vendaPdv(conf);
        emiteCupomSAT(conf, venda, xmlVenda(conf, venda));

        // cancelaCupomSat do VendaProdutoPDVController, com a venda selecionada na lista
        SatCFe cupom = vendaProdutoService.getById(venda.getId()).getSatCFe();
        // The cupom is taken from the reloaded sale, so the cancellation uses the access key that
        // was actually saved.
        String xmlCancelamento = SatCancelaController.getXmlCancelamento(cupom);
        String retorno = new SATController(controleSAT, conf).cancelaCupom(xmlCancelamento, cupom.getChaveAcesso());
        // tratarResultado turns the SAT answer into the bytes of the cancellation XML;
        // cancelaCupom below stores them against the cupom.
        byte[] xmlCancCupom = SatCancelaController.tratarResultado(retorno);
        satCFeService.cancelaCupom(cupom, xmlCancCupom);

        // The cupom is reloaded so the cancelled flag is checked as stored, not on the instance
        // passed to cancelaCupom.
        assertTrue(satCFeService.load(cupom.getId()).getCancelado());
        // getSingleResult throws when there are zero or several rows, so this also requires
        // exactly one cancellation record for the cupom.
        SatCFeXmlCancelamento registro = entityManager.createQuery("select x from SatCFeXmlCancelamento x where x.cfe.id = :id", SatCFeXmlCancelamento.class)
                .setParameter("id", cupom.getId()).getSingleResult();
        // The stored file must name the cancelled cupom in chCanc as "CFe" followed by the
        // 44-digit key.
        assertTrue(new String(registro.getArquivo(), StandardCharsets.UTF_8).contains("chCanc=\"CFe" + cupom.getChaveAcesso() + "\""));

        // o cupom já não é o último emitido: o SAT recusa e tratarResultado lança a mensagem do equipamento
        String recusa = new SATController(controleSAT, conf).cancelaCupom(xmlCancelamento, cupom.getChaveAcesso());
        // The refusal must surface as a MaximaException from tratarResultado, not from
        // cancelaCupom.
        assertThrows(MaximaException.class, () -> SatCancelaController.tratarResultado(recusa));
    }

    /**
     * Emits with a wrong activation code and expects a validation error and no cupom linked to the
     * sale.
     */
    @Test
    void codigoDeAtivacaoErradoTerminaNaMensagemDeCupomNaoEmitido() throws Exception {
        Configuracao conf = configuracaoService.load();
        VendaProduto venda = vendaPdv(conf);
        // This activation code differs from the one in the configuration; the same Configuracao
        // then goes to SATController inside emiteCupomSAT.
        conf.setSatSenha("87654321");

        MaximaValidacaoException erro = assertThrows(MaximaValidacaoException.class, () -> emiteCupomSAT(conf, venda, xmlVenda(conf, venda)));
        // The message must start with the fixed sentence, a line break and the code returned by
        // the equipment.
        assertTrue(erro.getMessage().startsWith("Cupom fiscal não emitido pelo equipamento SAT.\n06001"), erro.getMessage());
        // The exception comes before salvaCupom in emiteCupomSAT, so the sale must stay without a
        // SatCFe.
        assertNull(vendaProdutoService.getById(venda.getId()).getSatCFe());
    }

    /** Venda em dinheiro fechada no PDV: 2 canetas a 2,50 e 1,235 kg de queijo a 10,99. */
    private VendaProduto vendaPdv(Configuracao conf) throws Exception {
        // The returned caixa id is later used to find the sale through that caixa's open movement.
        long caixaId = CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        Pedido pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
        Produto caneta = produto("CANETA AZUL", "2.50");
        // addItem returns the updated order, so pedido is reassigned after each item.
        pedido = pedidoService.addItem(pedido, null, caneta, new BigDecimal("2"), caneta.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        Produto queijo = produto("QUEIJO MINAS", "10.99");
        pedido = pedidoService.addItem(pedido, null, queijo, new BigDecimal("1.235"), queijo.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        VendaProdutoFaturamento dinheiro = new VendaProdutoFaturamento();
        // Condition id 1 is assumed to exist; the first test expects this payment to come out as
        // DINHEIRO in cMP.
        dinheiro.setCondicaoRecebimento(condicaoRecebimentoRepository.findById(1L).get());
        dinheiro.setDataEmissao(LocalDateTime.now());
        dinheiro.setDataEntrada(pedido.getDataEmissao());
        dinheiro.setHistorico("");
        // 18.57 is the item total, 2 × 2.50 = 5.00 plus 13.57, so no change is given.
        dinheiro.setValor(new BigDecimal("18.57"));
        dinheiro.setValorTroco(BigDecimal.ZERO);
        vendaProdutoService.fechamentoPDV(pedido, conf.getCliente(), List.of(dinheiro), BigDecimal.ZERO);
        // fechamentoPDV's result is not used; the sale is fetched as the last one of this caixa's
        // open movement, so it includes what closing stored.
        return vendaProdutoService.getUltimaMovimentoCaixa(movimentoCaixaService.getCaixaAberto(caixaId).getId());
    }

    private Produto produto(String nome, String preco) throws Exception {
        Produto produto = new Produto();
        produto.setNome(nome);
        // Codes are "789" plus nanoTime mod 1,000,000,000, with no zero padding: a remainder of
        // 123456789 gives "789123456789", and a remainder of 5 gives "7895".
        produto.setCodigo("789" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setNcm("96081000");
        produto.setCfop("5102");
        produto.setPrecoVenda(new BigDecimal(preco));
        produto.setUltimoCusto(BigDecimal.ONE);
        // A stock of 10 covers the 2 pens and 1.235 kg of cheese sold.
        produto.setEstoqueAtual(new BigDecimal("10"));
        return produtoService.save(produto);
    }

    private String xmlVenda(Configuracao conf, VendaProduto venda) throws Exception {
        // The caixa number comes from MaximaConfig's caixa_id, or "1" when it is absent; the CPF
        // is passed with punctuation and together with a consumer name.
        return SatEnviaController.convertVendaProdutoToXmlCupom(ncmService, venda, vendaProdutoService.listItens(venda), vendaProdutoService.listaFaturamentos(venda),
                conf, MaximaConfig.getInstance().getProperty("caixa_id", "1"), "123.456.789-09", "FULANO DE TAL");
    }

    /** emiteCupomSAT do PDVFormController: envio ao SAT, resposta tratada e cupom gravado a partir do ultimoCupom.xml. */
    private SatCFe emiteCupomSAT(Configuracao conf, VendaProduto venda, String xmlEnvio) throws Exception {
        String retorno = new SATController(controleSAT, conf).emiteCupom(xmlEnvio);
        // The SatCFeXml keeps the bytes returned by tratarResultadoVenda, which is checked against
        // conf.
        SatCFeXml satCFeXml = new SatCFeXml();
        satCFeXml.setArquivo(SatEnviaController.tratarResultadoVenda(retorno, conf));
        // Read only after tratarResultadoVenda, so the parsed CFe is this sale's cupom.
        CFe xmlCFe = cupomEmitido();
        // Header, items and payments all come from the same parsed CFe, and salvaCupom ties them
        // and the XML to the sale.
        return satCFeService.salvaCupom(satCFeService.getSatCfeXmlCupom(xmlCFe), satCFeService.getSatCfeItemXmlCupom(xmlCFe),
                satCFeService.getSatCfePagamento(xmlCFe), satCFeXml, venda);
    }

    private CFe cupomEmitido() throws Exception {
        // item(0) is the document's first child, expected to be the root CFe element; a leading
        // comment or processing instruction in the file would be taken instead.
        return new CFe(documento(ControleArquivos.lerBytesArquivo(SatEnviaController.ULTIMO_CUPOM)).getChildNodes().item(0));
    }

    /**
     * Parses the text as UTF-8 bytes with namespace awareness on, unlike the plain parse of the
     * envio XML in the first test.
     */
    private static Document documento(String xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8)));
    }
}
