package br.com.jalrira.sat.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import br.com.jalrira.Main;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.estoque.modelo.*;
import br.com.jalrira.estoque.service.*;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.sat.controller.SatEnviaController;
import br.com.jalrira.sat.core.ControleArquivos;
import br.com.jalrira.sat.modelo.*;
import br.com.jalrira.sat.xml.modelo.CFe;
import br.com.jalrira.sat.xml.modelo.CFeImpressao;

import java.io.ByteArrayInputStream;
import java.math.BigDecimal;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.Base64;
import java.util.List;

import javax.persistence.EntityManager;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.xpath.XPath;
import javax.xml.xpath.XPathFactory;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;
import org.w3c.dom.Document;

/** CF-e SAT da última venda do PDV (emiteCupomSAT), com uma resposta de sucesso inventada no lugar do equipamento. */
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
    @Autowired private EntityManager entityManager;

    @Test
    void vendaEmDinheiroGeraXmlDoSatELeOCupomEmitido() throws Exception {
        Configuracao conf = configuracaoService.load();
        conf.setSatCnpjSoftwareHouse("16.716.114/0001-72");
        conf.setSatChaveAssinada("SGR-SAT SISTEMA DE GESTAO E RETAGUARDA DO SAT");
        long caixaId = MaximaConfig.getCaixaId();
        if (movimentoCaixaService.getCaixaAberto(caixaId) == null) {
            MovimentoCaixa abertura = new MovimentoCaixa();
            abertura.setCaixa(caixaRepository.findById(caixaId).get());
            abertura.setDataAbertura(LocalDateTime.now());
            abertura.setSaldoAbertura(BigDecimal.ZERO);
            abertura.setValorEmCaixa(BigDecimal.ZERO);
            movimentoCaixaService.inicia(abertura);
        }
        Produto produto = new Produto();
        produto.setNome("CANETA AZUL");
        produto.setCodigo("789" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setNcm("96081000");
        produto.setCfop("5102");
        produto.setPrecoVenda(new BigDecimal("2.50"));
        produto.setUltimoCusto(new BigDecimal("1.00"));
        produto.setEstoqueAtual(new BigDecimal("10"));
        produto = produtoService.save(produto);
        Pedido pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
        pedido = pedidoService.addItem(pedido, null, produto, new BigDecimal("2"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        VendaProdutoFaturamento dinheiro = new VendaProdutoFaturamento();
        dinheiro.setCondicaoRecebimento(condicaoRecebimentoRepository.findById(1L).get());
        dinheiro.setDataEmissao(LocalDateTime.now());
        dinheiro.setDataEntrada(pedido.getDataEmissao());
        dinheiro.setHistorico("");
        dinheiro.setValor(new BigDecimal("5.00"));
        dinheiro.setValorTroco(BigDecimal.ZERO);
        vendaProdutoService.fechamentoPDV(pedido, conf.getCliente(), List.of(dinheiro), BigDecimal.ZERO);

        // emiteCupomSAT: XML de dados da venda
        VendaProduto ultimaVenda = vendaProdutoService.getUltimaMovimentoCaixa(movimentoCaixaService.getCaixaAberto(caixaId).getId());
        String xmlEnvio = SatEnviaController.convertVendaProdutoToXmlCupom(ncmService, ultimaVenda, vendaProdutoService.listItens(ultimaVenda),
                vendaProdutoService.listaFaturamentos(ultimaVenda), conf, MaximaConfig.getInstance().getProperty("caixa_id", "1"), "123.456.789-09", "FULANO DE TAL");
        Document envio = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new ByteArrayInputStream(xmlEnvio.getBytes(StandardCharsets.UTF_8)));
        XPath xp = XPathFactory.newInstance().newXPath();
        assertEquals("1", xp.evaluate("count(/CFe/infCFe/det)", envio));
        assertEquals("CANETA AZUL", xp.evaluate("/CFe/infCFe/det/prod/xProd", envio));
        assertEquals(produto.getCodigo(), xp.evaluate("/CFe/infCFe/det/prod/cProd", envio));
        assertEquals("2.0000", xp.evaluate("/CFe/infCFe/det/prod/qCom", envio));
        assertEquals("2.50", xp.evaluate("/CFe/infCFe/det/prod/vUnCom", envio));
        assertEquals(FormaPagamento.DINHEIRO.getCodigoSat(), xp.evaluate("/CFe/infCFe/pgto/MP/cMP", envio));
        assertEquals("5.00", xp.evaluate("/CFe/infCFe/pgto/MP/vMP", envio));
        assertEquals("12345678909", xp.evaluate("/CFe/infCFe/dest/CPF", envio));
        assertEquals("11222333000181", xp.evaluate("/CFe/infCFe/emit/CNPJ", envio));

        // resposta de sucesso do SAT (EnviarDadosVenda) com o CF-e autorizado em base64
        String chave = "35261211222333000181590009000010001234567890";
        String autorizado = xmlEnvio.replace("<infCFe versaoDadosEnt=\"0.07\">", "<infCFe Id=\"CFe" + chave + "\" versao=\"0.07\" versaoDadosEnt=\"0.07\">")
                .replace("</numeroCaixa>", "</numeroCaixa><nserieSAT>900001234</nserieSAT><nCFe>000123</nCFe><dEmi>20261210</dEmi><hEmi>120000</hEmi>")
                .replace("<indRegra>A</indRegra>", "<vProd>5.00</vProd><indRegra>A</indRegra><vItem>5.00</vItem>")
                .replace("<total>", "<total><ICMSTot><vProd>5.00</vProd></ICMSTot><vCFe>5.00</vCFe>");
        String resposta = "123456|06000|0000|Emitido com sucesso + conteudo notas.|||" + Base64.getEncoder().encodeToString(autorizado.getBytes(StandardCharsets.UTF_8))
                + "|20261210120000|CFe" + chave + "|5.00|12345678909|QRCODE";
        byte[] arquivoCupom = SatEnviaController.tratarResultadoVenda(resposta, conf);
        SatCFeXml satCFeXml = new SatCFeXml();
        satCFeXml.setArquivo(arquivoCupom);

        String xmlCupom = ControleArquivos.lerBytesArquivo(SatEnviaController.ULTIMO_CUPOM);
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        Document doc = dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xmlCupom.getBytes()));
        CFe xmlCFe = new CFe(doc.getChildNodes().item(0));
        assertEquals("2.0000", xmlCFe.getInfCFe().getDet().get(0).getProd().getqCom());
        assertEquals("01", xmlCFe.getInfCFe().getPgto().getMp().get(0).getcMP());
        assertEquals("12345678909", new CFeImpressao(doc.getChildNodes().item(0)).getInfCFe().getDest().getCPF());

        SatCFe satCFe = satCFeService.getSatCfeXmlCupom(xmlCFe);
        List<SatCFeItem> itens = satCFeService.getSatCfeItemXmlCupom(xmlCFe);
        List<SatCFePagamento> parcelas = satCFeService.getSatCfePagamento(xmlCFe);
        satCFe = satCFeService.salvaCupom(satCFe, itens, parcelas, satCFeXml, ultimaVenda);

        assertNotNull(satCFe.getId());
        assertEquals(chave, satCFe.getChaveAcesso());
        assertEquals(0, new BigDecimal("5.00").compareTo(satCFe.getTotal()));
        assertEquals(FormaPagamento.DINHEIRO, parcelas.get(0).getFormaPagamento());
        assertEquals(produto.getId(), itens.get(0).getProduto().getId());
        assertEquals(satCFe.getId(), entityManager.find(VendaProduto.class, ultimaVenda.getId()).getSatCFe().getId());
    }
}
