package br.com.jalrira.nfe.controller;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.controller.VendaProdutoEmail;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.report.VendaProdutoReport;
import br.com.jalrira.estoque.service.PedidoService;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.estoque.service.VendaProdutoService;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.fiscal.modelo.NFeCabecalho;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.ClienteService;

import com.lowagie.text.pdf.PdfReader;
import com.lowagie.text.pdf.parser.PdfTextExtractor;

import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.math.BigDecimal;
import java.net.ServerSocket;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;

import javax.mail.BodyPart;
import javax.mail.Multipart;
import javax.mail.internet.MimeMessage;
import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/**
 * E-mails da NF-e (DANFE em PDF + XML) e do pedido de venda (PDF) pelo receptor SMTP que
 * scripts/impressoras.sh inicia em 127.0.0.1:2525 (cada mensagem fica em /var/spool/maxima/email/new).
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class EmailNotaVendaTest {

    /**
     * Read-only here: recebida scans it, and nothing in these tests deletes the files, so it keeps
     * growing across runs and matching relies on unique subjects.
     */
    private static final File CAIXA_EMAIL = new File("/var/spool/maxima/email/new");

    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private CondicaoRecebimentoRepository condicaoRecebimentoRepository;
    @Autowired private ClienteService clienteService;
    @Autowired private ProdutoService produtoService;
    @Autowired private PedidoService pedidoService;
    @Autowired private VendaProdutoService vendaProdutoService;
    @Autowired private EntityManager entityManager;

    /** NotaFiscalController.enviaEmail de uma NF-e autorizada (o XML do nfeProc gravado na nota). */
    @Test
    void notaFiscalChegaComDanfeEXml() throws Exception {
        // The loaded Configuracao is changed in memory by comEmail and passed straight to the
        // sender; nothing here saves it.
        Configuracao conf = comEmail(configuracaoService.load(), "2525");
        // Keeps at most 8 digits, so the same value fits the note number, the client name and the
        // 9-digit field of the key below.
        long sufixo = System.nanoTime() % 100000000L;
        // The key is 25 fixed characters, then the suffix padded to 9 digits (e.g. 1234 becomes
        // 000001234), then 9 fixed characters: 43 in all. Appending the digit "7" in the lines
        // below gives 44.
        String chave = "3526121122233300018155001" + String.format("%09d", sufixo % 1000000000L) + "112345678";
        NFeCabecalho nfe = new NFeCabecalho();
        nfe.setNumero(String.valueOf(sufixo));
        nfe.setChaveAcesso(chave);
        nfe.setDigitoChaveAcesso("7");
        nfe.setCliente(cliente(sufixo));
        // The XML gets the key with its digit appended and the same number and client name, so the
        // DANFE text asserted below comes from this document.
        nfe.setXmlTxt(nfeProc(chave + "7", nfe.getNumero(), nfe.getCliente().getNome()));

        NotaFiscalEmail.sendMail(nfe, conf);

        MimeMessage msg = recebida("Nota Fiscal Eletrônica: " + nfe.getNumero());
        // The recipient may render as "Name <address>". The regex drops everything up to '<' and
        // the closing '>', leaving the bare address to compare.
        assertEquals("cliente" + sufixo + "@exemplo.com.br", msg.getAllRecipients()[0].toString().replaceAll(".*<|>", ""));
        Multipart partes = (Multipart) msg.getContent();
        // Expected layout: HTML body first, then the XML, then the DANFE PDF. The indexes below
        // depend on this order.
        assertEquals(3, partes.getCount());
        assertTrue(partes.getBodyPart(0).getContent().toString().contains("Chave de acesso: <b>" + chave + "7</b>"));
        BodyPart xml = partes.getBodyPart(1);
        assertEquals(chave + "7-NFe.xml", xml.getFileName());
        // The attachment must hold the stored XML unchanged once decoded as UTF-8.
        assertEquals(nfe.getXmlTxt(), new String(xml.getInputStream().readAllBytes(), StandardCharsets.UTF_8));
        BodyPart pdf = partes.getBodyPart(2);
        assertEquals(chave + "7-NFe.pdf", pdf.getFileName());
        String danfe = textoPdf(pdf.getInputStream());
        assertTrue(danfe.contains("LAPISEIRA 0.7MM") && danfe.contains("JOANA CLIENTE " + sufixo), danfe);
        // This value is the nProt inside the nfeProc built by nfeProc, so it shows the DANFE read
        // the authorization protocol from the attached XML.
        assertTrue(danfe.contains("135261234567890"), danfe); // protocolo de autorização
    }

    /** VendaProdutoController.email: exporta o PDF do pedido e o envia com o texto do editor. */
    @Test
    void pedidoDeVendaChegaComOPdf() throws Exception {
        Configuracao conf = comEmail(configuracaoService.load(), "2525");
        long sufixo = System.nanoTime() % 100000000L;
        // vende saves a product at 9.90 and closes a sale of 2 units, so the order total is 19.80.
        VendaProduto venda = vende(cliente(sufixo));
        String arquivoDestino = "Pedido-" + venda.getId() + ".pdf";

        // Registers the file for deletion when the JVM exits, so runs don't leave PDFs in the
        // working directory.
        new File(arquivoDestino).deleteOnExit();
        new VendaProdutoReport(conf).exportaPdf(venda, vendaProdutoService.listItens(venda),
                vendaProdutoService.listaFaturamentos(venda), vendaProdutoService.listParcelas(venda), conf, arquivoDestino);
        VendaProdutoEmail.sendMail(venda, arquivoDestino, conf, "<p>Obrigado pela compra!</p>");

        // The subject ends with a name taken from the configured company. The test therefore
        // depends on the seeded Configuracao.
        MimeMessage msg = recebida("Pedido: " + venda.getId() + " - EMPRESA MODELO");
        Multipart partes = (Multipart) msg.getContent();
        assertEquals(2, partes.getCount());
        assertTrue(partes.getBodyPart(0).getContent().toString().contains("Obrigado pela compra!"));
        BodyPart anexo = partes.getBodyPart(1);
        assertEquals(arquivoDestino, anexo.getFileName());
        String pedido = textoPdf(anexo.getInputStream());
        assertTrue(pedido.contains("LAPISEIRA 0.7MM") && pedido.contains("JOANA CLIENTE " + sufixo), pedido);
        // (?s) lets .* cross the line breaks textoPdf inserts. 2 × 9.90 = 19.80, and the class
        // accepts either separator.
        assertTrue(pedido.matches("(?s).*TOTAL: 19[.,]80.*"), pedido); // 2 x 9,90 (separador do Locale)
    }

    @Test
    void servidorSmtpRecusandoTerminaNoAvisoDoEnvio() throws Exception {
        String portaFechada;
        // Port 0 asks the OS for a free ephemeral port. Closing the socket at the end of the try
        // block leaves a port number that, most likely, nothing is listening on.
        try (ServerSocket livre = new ServerSocket(0)) {
            portaFechada = String.valueOf(livre.getLocalPort());
        }
        Configuracao conf = comEmail(configuracaoService.load(), portaFechada);
        VendaProduto venda = vende(cliente(System.nanoTime() % 100000000L));
        String arquivoDestino = "Pedido-" + venda.getId() + ".pdf";
        new File(arquivoDestino).deleteOnExit();
        new VendaProdutoReport(conf).exportaPdf(venda, vendaProdutoService.listItens(venda),
                vendaProdutoService.listaFaturamentos(venda), vendaProdutoService.listParcelas(venda), conf, arquivoDestino);

        // The lambda captures venda, arquivoDestino and conf, all effectively final here. An empty
        // body text is enough, since the connection fails first.
        MaximaException erro = assertThrows(MaximaException.class,
                () -> VendaProdutoEmail.sendMail(venda, arquivoDestino, conf, ""));
        // Only the prefix is compared. The text after the port comes from the mail library's
        // connection error and may vary.
        assertTrue(erro.getMessage().startsWith("Ops, falha ao enviar e-mail. Couldn't connect to host, port: 127.0.0.1, " + portaFechada),
                erro.getMessage());
    }

    /** Configuração → E-mail, como o README manda preencher (o receptor não pede autenticação). */
    private static Configuracao comEmail(Configuracao conf, String porta) {
        // Mutates and returns the same instance, so callers use the return value and the object
        // they passed in interchangeably.
        conf.setEmailHost("127.0.0.1");
        conf.setEmailPorta(porta);
        conf.setEmail("loja@empresamodelo.com.br");
        conf.setEmailSenha("senha");
        return conf;
    }

    private Cliente cliente(long sufixo) throws Exception {
        Cliente cliente = new Cliente();
        cliente.setNome("JOANA CLIENTE " + sufixo);
        cliente.setEmail("cliente" + sufixo + "@exemplo.com.br");
        // Assumes the seed data has a Municipio with id 1.
        cliente.setMunicipio(entityManager.find(Municipio.class, 1L));
        return clienteService.save(cliente);
    }

    private VendaProduto vende(Cliente cliente) throws Exception {
        // Runs before the sale so fechamentoPDV at the end can record the payment.
        CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        Produto produto = new Produto();
        produto.setNome("LAPISEIRA 0.7MM");
        // "789" plus up to 9 nanoTime digits gives a new product code on each call.
        produto.setCodigo("789" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("9.90"));
        produto.setUltimoCusto(new BigDecimal("4.00"));
        produto.setEstoqueAtual(new BigDecimal("10"));
        produto = produtoService.save(produto);
        Pedido pedido = pedidoService.inicia(null, cliente, LocalDate.now(), null, null);
        pedido = pedidoService.addItem(pedido, null, produto, new BigDecimal("2"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        VendaProdutoFaturamento dinheiro = new VendaProdutoFaturamento();
        dinheiro.setCondicaoRecebimento(condicaoRecebimentoRepository.findById(1L).get());
        dinheiro.setDataEmissao(LocalDateTime.now());
        dinheiro.setDataEntrada(pedido.getDataEmissao());
        dinheiro.setHistorico("");
        dinheiro.setValor(pedido.getTotal());
        dinheiro.setValorTroco(BigDecimal.ZERO);
        // The returned VendaProduto carries the id used for the PDF file name and the e-mail
        // subject.
        return vendaProdutoService.fechamentoPDV(pedido, cliente, List.of(dinheiro), BigDecimal.ZERO);
    }

    /** A mensagem com esse assunto que o receptor gravou (espera até 10 s). */
    private static MimeMessage recebida(String assunto) throws Exception {
        // Up to 100 passes with a 100 ms sleep gives the roughly 10 s wait stated above.
        for (int i = 0; i < 100; i++) {
            File[] arquivos = CAIXA_EMAIL.listFiles();
            // listFiles returns null when the directory doesn't exist yet, which is treated like
            // an empty spool until the time runs out.
            if (arquivos != null) {
                for (File arquivo : arquivos) {
                    try (InputStream in = new FileInputStream(arquivo)) {
                        // No Session is needed just to parse a stored message. Files whose subject
                        // differs are skipped, and the first match in listing order wins.
                        MimeMessage msg = new MimeMessage(null, in);
                        if (assunto.equals(msg.getSubject())) {
                            msg.getContent();
                            return msg;
                        }
                    }
                }
            }
            Thread.sleep(100);
        }
        // assertNotNull on null always fails, so reaching this line ends the test with the message
        // naming the subject and directory. The return below is never reached.
        assertNotNull(null, "nenhuma mensagem '" + assunto + "' em " + CAIXA_EMAIL);
        return null;
    }

    private static String textoPdf(InputStream pdf) throws Exception {
        PdfReader leitor = new PdfReader(pdf.readAllBytes());
        StringBuilder texto = new StringBuilder();
        // Pages are numbered from 1. Each page's text ends with a newline, so the assertions can
        // search the whole document at once.
        for (int pagina = 1; pagina <= leitor.getNumberOfPages(); pagina++) {
            texto.append(new PdfTextExtractor(leitor).getTextFromPage(pagina)).append('\n');
        }
        return texto.toString();
    }

    /** NF-e autorizada (nfeProc), só com o que o DANFE lê. */
    private static String nfeProc(String chave, String numero, String cliente) {
        return "<?xml version=\"1.0\" encoding=\"UTF-8\"?><nfeProc xmlns=\"http://www.portalfiscal.inf.br/nfe\" versao=\"4.00\">"
                + "<NFe><infNFe Id=\"NFe" + chave + "\" versao=\"4.00\"><ide><natOp>VENDA</natOp><mod>55</mod><serie>1</serie>"
                + "<nNF>" + numero + "</nNF><dhEmi>2026-12-10T10:00:00-03:00</dhEmi><tpNF>1</tpNF><tpAmb>2</tpAmb></ide>"
                + "<emit><CNPJ>11222333000181</CNPJ><xNome>EMPRESA MODELO LTDA</xNome><enderEmit><xLgr>RUA DAS FLORES</xLgr>"
                + "<nro>100</nro><xBairro>CENTRO</xBairro><xMun>SAO PAULO</xMun><UF>SP</UF><CEP>01001000</CEP></enderEmit>"
                + "<IE>110042490114</IE></emit><dest><CPF>52998224725</CPF><xNome>" + cliente + "</xNome></dest>"
                + "<det nItem=\"1\"><prod><cProd>7890001</cProd><xProd>LAPISEIRA 0.7MM</xProd><NCM>96084000</NCM><CFOP>5102</CFOP>"
                + "<uCom>UN</uCom><qCom>2.0000</qCom><vUnCom>9.90</vUnCom><vProd>19.80</vProd></prod>"
                + "<imposto><ICMS><ICMSSN102><orig>0</orig><CSOSN>102</CSOSN></ICMSSN102></ICMS></imposto></det>"
                + "<total><ICMSTot><vBC>0.00</vBC><vICMS>0.00</vICMS><vBCST>0.00</vBCST><vST>0.00</vST><vProd>19.80</vProd>"
                + "<vFrete>0.00</vFrete><vSeg>0.00</vSeg><vDesc>0.00</vDesc><vIPI>0.00</vIPI><vOutro>0.00</vOutro><vNF>19.80</vNF></ICMSTot></total>"
                + "</infNFe></NFe><protNFe versao=\"4.00\"><infProt><tpAmb>2</tpAmb><chNFe>" + chave + "</chNFe>"
                + "<dhRecbto>2026-12-10T10:00:05-03:00</dhRecbto><nProt>135261234567890</nProt><cStat>100</cStat></infProt></protNFe></nfeProc>";
    }
}
