/*
 * Takes outgoing NF-e through saving, XML building, signing and a SEFAZ substitute server started
 * once for the class. notaSalva creates an NCM if missing, a client and a product, then persists a
 * note with a computed access key. lote rebuilds the batch from the persisted parts, and
 * autorizada signs it with the configured certificate and transmits it. The tests check the
 * generated XML, authorization and the DANFE, rejection of a key that doesn't match its content,
 * status queries, a correction letter, cancellation and number voiding. Failures are checked
 * through the SEFAZ status codes carried in MaximaException messages. The database and the static
 * server are shared by every test.
 */
package br.com.jalrira.nfe.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.Main;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.service.ProdutoService;
import br.com.jalrira.fiscal.certificado.AssinaturaDigitalA3;
import br.com.jalrira.fiscal.config.NFeConfigMaxima;
import br.com.jalrira.fiscal.core.NFeUtil;
import br.com.jalrira.fiscal.modelo.*;
import br.com.jalrira.fiscal.service.NcmService;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.service.ClienteService;
import br.com.jalrira.nfe.controller.NFeInutilizacaoXml;
import br.com.jalrira.nfe.controller.NotaFiscalCancelaXml;
import br.com.jalrira.nfe.controller.NotaFiscalCorrecaoXml;
import br.com.jalrira.nfe.controller.NotaFiscalGeraXml;
import br.com.jalrira.nfe.repository.GrupoICMSRepository;
import br.com.jalrira.nfe.repository.NFeInutilizacaoRepository;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.DFUnidadeFederativa;
import com.fincatto.documentofiscal.nfe.NFTipoEmissao;
import com.fincatto.documentofiscal.nfe400.classes.*;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteEnvio;
import com.fincatto.documentofiscal.nfe400.classes.lote.envio.NFLoteIndicadorProcessamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.*;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Path;
import java.time.LocalDate;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

import sefaz.ServidorSefaz;

/**
 * NF-e de saída: salva como o NotaFiscalFormController e gera o XML do envio; contra a SEFAZ substituta (stubs/sefaz)
 * transmite, consulta, corrige, cancela (NotaFiscalFormController) e inutiliza (NotaFiscalController) como as telas.
 */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class NotaFiscalXmlTest {

    private static ServidorSefaz sefaz;

    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private NotaFiscalService notaFiscalService;
    @Autowired private ClienteService clienteService;
    @Autowired private ProdutoService produtoService;
    @Autowired private NcmService ncmService;
    @Autowired private GrupoICMSRepository iCMSRepository;
    @Autowired private EntityManager entityManager;
    @Autowired private NFeInutilizacaoRepository nFeInutilizacaoRepository;

    /**
     * JUnit creates and removes this directory for each test. Only the DANFE test writes to it.
     */
    @TempDir
    Path pasta;

    @BeforeAll
    static void iniciaSefaz() throws Exception {
        // Starts the substitute before any test transmits. para() in @AfterAll stops it after the
        // last one.
        sefaz = ServidorSefaz.inicia("C:/Maxima/sefaz/");
    }

    @AfterAll
    static void paraSefaz() {
        sefaz.para();
    }

    @Test
    void notaSalvaGeraXmlComEmitenteDestinatarioItemTotaisEChave() throws Exception {
        Configuracao conf = configuracaoService.load();
        NFeCabecalho nfe = notaSalva(conf);
        String chave = nfe.getChaveAcesso();
        // Built from the persisted note through the service, not from the in-memory object, so the
        // test checks what transmission would send.
        NFLoteEnvio lote = lote(nfe);
        NFNota nota = lote.getNotas().get(0);
        String xml = lote.toString();

        assertEquals(44, nota.getInfo().getChaveAcesso().length());
        // The first two digits are the IBGE code of the state that notaSalva takes from
        // municipality 1.
        assertEquals("35", nota.getInfo().getChaveAcesso().substring(0, 2));
        // The 44th character must equal the modulo-11 digit over the first 43, the same rule
        // notaSalva uses to set the digit.
        assertEquals(NFeUtil.modulo11(nota.getInfo().getChaveAcesso().substring(0, 43)).toString(), nota.getInfo().getChaveAcesso().substring(43));
        // The XML Id joins the stored 43-character key with the separately stored digit.
        assertTrue(xml.contains("Id=\"NFe" + chave + nfe.getDigitoChaveAcesso() + "\""), xml);
        assertTrue(xml.contains("<emit><CNPJ>11222333000181</CNPJ>"), xml);
        assertTrue(xml.contains("<IE>110042490114</IE>"), xml);
        assertTrue(xml.contains("<dest><CPF>52998224725</CPF><xNome>JOAO DA SILVA NFE</xNome>"), xml);
        // Only the <dest> block is searched. The client from notaSalva has no phone, so no <fone>
        // may appear there even though the emitter may have one.
        assertTrue(!xml.substring(xml.indexOf("<dest>"), xml.indexOf("</dest>")).contains("<fone>"), xml);
        assertTrue(xml.contains("<cMun>3550308</cMun>"), xml);
        assertTrue(xml.contains("<NCM>96081000</NCM>") && xml.contains("<CFOP>5102</CFOP>") && xml.contains("<qCom>3</qCom>"), xml);
        assertTrue(xml.contains("<CSOSN>102</CSOSN>"), xml);
        // vTotTrib = 7.50 × 13.45 / 100 = 1.00875, rounded HALF_UP to 1.01, plus 7.50 × 18.00 /
        // 100 = 1.35, giving 2.36.
        assertTrue(xml.contains("<vProd>7.50</vProd>") && xml.contains("<vNF>7.50</vNF>") && xml.contains("<vTotTrib>2.36</vTotTrib>"), xml);
        // Cash payment (DINHEIRO in notaSalva) for the full 7.50.
        assertTrue(xml.contains("<tPag>01</tPag><vPag>7.50</vPag>"), xml);
    }

    @Test
    void transmiteNotaAutorizadaComProtocoloGravadoEDanfe() throws Exception {
        NFeCabecalho nfe = autorizada(configuracaoService.load());

        assertEquals(NFeStatus.AUTORIZADA, nfe.getStatusNota());
        // The protocol is "135" plus 12 digits, 15 in all.
        assertTrue(nfe.getnProt().matches("135\\d{12}"), nfe.getnProt());
        // The stored XML is the processed version: the protocol sits right before digVal, not just
        // the XML that was sent.
        assertTrue(nfe.getXmlTxt().contains("<nProt>" + nfe.getnProt() + "</nProt><digVal>"), nfe.getXmlTxt());
        assertTrue(nfe.getXmlTxt().contains("<cStat>100</cStat>"), nfe.getXmlTxt());
        // imprimeNota(): o DANFE sai do xml autorizado
        File pdf = pasta.resolve("danfe.pdf").toFile();
        // Exports from the authorized XML stored on the note. Both output files go into the
        // temporary folder.
        PrintReport.exportaPdfXml(nfe.getXmlTxt(), pdf.getPath(), pasta.resolve("danfe.xml").toString());
        // A length over 1000 bytes only shows a real PDF was written, not its content.
        assertTrue(pdf.length() > 1000);
    }

    @Test
    void notaComChaveQueNaoCorrespondeAoConteudoERejeitadaEVoltaParaDigitacao() throws Exception {
        Configuracao conf = configuracaoService.load();
        NFeCabecalho nfe = notaSalva(conf);
        // Only cNF changes; the stored key keeps the old value, so the key no longer matches the
        // content. The range in notaSalva tops out at 99999998, so +1 stays at 8 digits.
        nfe.setCodigoNumerico(String.valueOf(Long.parseLong(nfe.getCodigoNumerico()) + 1)); // cNF diferente do da chave
        // The change is persisted before lote reads the note, so the signed XML carries the new
        // cNF.
        nfe = notaFiscalService.atualiza(nfe);
        String assinado = new AssinaturaDigitalA3().assinaEnviNFe(lote(nfe).toString(), conf.getSenhaCertificado(), conf.getAliasCertificado());
        // nfe was reassigned above, so the lambda needs this effectively final copy.
        NFeCabecalho enviada = nfe;

        MaximaException recusa = assertThrows(MaximaException.class, () -> notaFiscalService.transmite(enviada, assinado));
        assertTrue(recusa.getMessage().contains("REJEITADA") && recusa.getMessage().contains("502"), recusa.getMessage());
        // Reloads from the database to check that transmit put the rejected note back in typing
        // status, not just the in-memory object.
        assertEquals(NFeStatus.EM_DIGITACAO, notaFiscalService.getById(nfe.getId()).getStatusNota());
    }

    @Test
    void consultaConfirmaAutorizadaERecusaNotaQueASefazNaoConhece() throws Exception {
        Configuracao conf = configuracaoService.load();
        // Queries a note that has just been authorized. Its status must stay AUTORIZADA.
        NFeCabecalho nfe = notaFiscalService.consulta(autorizada(conf));
        assertEquals(NFeStatus.AUTORIZADA, nfe.getStatusNota());

        NFeCabecalho naoEnviada = notaSalva(conf);
        // This note was saved but never transmitted, so the substitute doesn't know it and the
        // query fails with code 217 in the message.
        MaximaException recusa = assertThrows(MaximaException.class, () -> notaFiscalService.consulta(naoEnviada));
        assertTrue(recusa.getMessage().contains("217"), recusa.getMessage());
    }

    @Test
    void cartaDeCorrecaoRegistradaComProtocolo() throws Exception {
        Configuracao conf = configuracaoService.load();
        NFeCabecalho nfe = autorizada(conf);
        // correcaoNFe(): número do evento, xml assinado e envio
        Integer numeroEvento = notaFiscalService.listaEventos(nfe).size() + 1;
        String xml = new NotaFiscalCorrecaoXml().geraXml(nfe, "Correcao do endereco de entrega do destinatario", conf, numeroEvento);
        nfe = notaFiscalService.correcao(nfe, xml, "Correcao do endereco de entrega do destinatario", numeroEvento);

        List<NFeEvento> eventos = notaFiscalService.listaEventos(nfe);
        // Exactly one event: the correction just sent.
        assertEquals(1, eventos.size());
        assertEquals("Carta de Correção", eventos.get(0).getTipoEvento());
        assertTrue(eventos.get(0).getProtocolo().matches("135\\d{12}"), eventos.get(0).getProtocolo());
    }

    @Test
    void cancelamentoRegistradoEConsultaDaCancelada() throws Exception {
        Configuracao conf = configuracaoService.load();
        NFeCabecalho nfe = autorizada(conf);
        // cancelaNFe(): xml do cancelamento (com o protocolo de autorização) assinado e envio
        String xml = new NotaFiscalCancelaXml().geraXml(nfe, "Venda desfeita a pedido do cliente", conf);
        nfe = notaFiscalService.cancela(nfe, xml, "Venda desfeita a pedido do cliente");

        assertEquals(NFeStatus.CANCELADA, nfe.getStatusNota());
        // get(0) relies on cancellation being the only event of this newly authorized note.
        assertEquals("Cancelamento", notaFiscalService.listaEventos(nfe).get(0).getTipoEvento());
        assertEquals(NFeStatus.CANCELADA, notaFiscalService.consulta(nfe).getStatusNota()); // 101 na SEFAZ
    }

    @Test
    void inutilizacaoDeNumeroHomologadaEARepetidaRecusada() throws Exception {
        Configuracao conf = configuracaoService.load();
        // The database is shared, so the test checks the change in the row count, not an absolute
        // value.
        long antes = nFeInutilizacaoRepository.count();
        // inutilizarNumero() da lista de notas
        String numero = String.valueOf(notaFiscalService.getProximoNumero("01") + 500);
        // The emitter document goes in without punctuation. The series comes from the "nfserie"
        // property, defaulting to "1".
        String xml = new NFeInutilizacaoXml().geraXml(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()),
                MaximaConfig.getInstance().getProperty("nfserie", "1"), numero, DFUnidadeFederativa.SP, conf);
        notaFiscalService.inutiliza(xml);

        assertEquals(antes + 1, nFeInutilizacaoRepository.count());
        // The same XML sent a second time must be refused with code 256, which shows the first
        // voiding was recorded.
        MaximaException recusa = assertThrows(MaximaException.class, () -> notaFiscalService.inutiliza(xml));
        assertTrue(recusa.getMessage().contains("256"), recusa.getMessage());
    }

    /** enviaNFe(): nota salva, xml assinado com o certificado da configuração e transmitido. */
    private NFeCabecalho autorizada(Configuracao conf) throws Exception {
        // Order matters: save first, then build the batch from the saved note, sign it, and
        // transmit. transmit returns the updated note.
        NFeCabecalho nfe = notaSalva(conf);
        String assinado = new AssinaturaDigitalA3().assinaEnviNFe(lote(nfe).toString(), conf.getSenhaCertificado(), conf.getAliasCertificado());
        return notaFiscalService.transmite(nfe, assinado);
    }

    /** Cliente, produto e nota salvos como o NotaFiscalFormController (salva). */
    private NFeCabecalho notaSalva(Configuracao conf) throws Exception {
        // emitente() reads the IE from this same getRg field. The change is made only on the
        // in-memory configuration passed in.
        conf.getEmpresaNFe().setRg("110.042.490.114"); // IE do emitente (o seed não tem)
        // Created only when missing, so repeated runs on the same database don't try to insert the
        // NCM again.
        if (ncmService.loadByNCM(96081000L) == null) {
            Ncm ncm = new Ncm();
            ncm.setNcm(96081000L);
            ncm.setDescricao("CANETAS ESFEROGRAFICAS");
            ncm.setAliqNac(new BigDecimal("13.45"));
            ncm.setAliqEstadual(new BigDecimal("18.00"));
            ncmService.salva(ncm);
        }
        Municipio sp = entityManager.find(Municipio.class, 1L);
        Cliente cliente = new Cliente();
        cliente.setNome("JOAO DA SILVA NFE");
        cliente.setCpf("529.982.247-25");
        cliente.setEndereco("RUA A");
        cliente.setNumero("10");
        cliente.setBairro("CENTRO");
        cliente.setCep("01001-000");
        // sem telefone, como o consumidor da semente e os clientes importados: a nota sai sem <fone> no destinatário
        cliente.setMunicipio(sp);
        cliente = clienteService.save(cliente);

        Produto produto = new Produto();
        produto.setNome("Caneta Azul NFe");
        // The nanoTime suffix gives each run a new product code.
        produto.setCodigo("790" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("2.50"));
        produto.setNcm("96081000");
        produto.setCfop("5102");
        produto.setOrigem(NFOrigem.NACIONAL);
        produto.setIcmsSN(NFNotaSituacaoOperacionalSimplesNacional.TRIBUTADA_SEM_PERMISSAO_CREDITO);
        produto.setPis(NFNotaInfoSituacaoTributariaPIS.OPERACAO_ISENTA_CONTRIBUICAO);
        produto.setCofins(NFNotaInfoSituacaoTributariaCOFINS.OPERACAO_ISENTA_CONTRIBUICAO);
        produto = produtoService.save(produto);

        // addProduto (Simples Nacional, destinatário no mesmo estado): 3 x 2,50
        NFeDetalhe item = new NFeDetalhe();
        item.setProduto(produto);
        item.setNomeProduto(produto.getNome().toUpperCase());
        item.setCodigoProduto(produto.getCodigo());
        item.setQuantidadeComercial(new BigDecimal("3"));
        item.setUnidadeComercial(produto.getUnidade().getSigla());
        item.setValorUnitarioComercial(new BigDecimal("2.50"));
        item.setValorBrutoProdutos(new BigDecimal("7.50"));
        item.setValorTotal(new BigDecimal("7.50"));
        item.setUnidadeTributavel(produto.getUnidade().getSigla().toUpperCase());
        item.setQuantidadeTributavel(item.getQuantidadeComercial());
        item.setValorUnitarioTributacao(item.getValorUnitarioComercial());
        item.setValorSubtotal(item.getValorTotal());
        item.setCfop(Integer.valueOf(produto.getCfop()));
        item.setNcm(MaximaUtils.getText(produto.getNcm()));
        item.setOrigemMercadoria(produto.getOrigem().getCodigo());
        item.setCsosn(produto.getIcmsSN().getCodigo());
        item.setCstPis(produto.getPis().getCodigo());
        item.setCstCofins(produto.getCofins().getCodigo());
        // Loaded back by code, so the rates used are those in the database, whether just created
        // or already there.
        Ncm ncm = ncmService.loadByNCM(Long.parseLong(item.getNcm()));
        // Rates are percentages, so divide by 100 and round to 2 places HALF_UP: 13.45% of 7.50
        // gives 1.01.
        item.setTributoNacional(ncm.getAliqNac().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, java.math.RoundingMode.HALF_UP));
        item.setTributoEstadual(ncm.getAliqEstadual().multiply(item.getValorTotal()).divide(new BigDecimal("100"), 2, java.math.RoundingMode.HALF_UP));
        List<NFeDetalhe> produtoLista = new ArrayList<>(List.of(item));
        // Freight, discount and ICMS-ST are never set on the item. These sums need their getters
        // to return non-null values, and with zeros both totals come to 7.50.
        BigDecimal totalProdutos = item.getValorBrutoProdutos().add(item.getValorFrete()).subtract(item.getValorDesconto());
        BigDecimal totalNota = item.getValorTotal().add(item.getValorIcmsSt());

        // getNFe(true) da tela nova (novo(): série 01, saída, normal, consumidor final)
        NFeCabecalho nfe = new NFeCabecalho();
        nfe.setEmpresa(conf.getEmpresaNFe());
        // Takes the next number for series "01". The inutilização test offsets from the same call.
        nfe.setNumero(notaFiscalService.getProximoNumero("01").toString());
        nfe.setDataEmissao(LocalDate.now());
        nfe.setCodigoModelo("55");
        nfe.setTipoOperacao(NFTipo.SAIDA);
        nfe.setFinalidadeEmissao(NFFinalidade.NORMAL);
        nfe.setTipoEmissao(NFTipoEmissao.EMISSAO_NORMAL);
        nfe.setNaturezaOperacao(conf.getNfeNaturezaOperacao().toUpperCase());
        nfe.setSerie(MaximaUtils.completaZeroEsquerda("01", 2));
        // os campos da tela vêm de moneyToBigDecimal("0,00"): instâncias novas (getTotal compara com != BigDecimal.ZERO)
        nfe.setValorFrete(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorDespesasAcessorias(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorSeguro(MaximaNumber.moneyToBigDecimal("0,00"));
        nfe.setValorDesconto(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setBaseCalculoIcms(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorIpi(MaximaNumber.moneyToBigDecimal("0,00"));
        nfe.setValorCofins(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorPis(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorIcms(MaximaNumber.moneyToBigDecimal("0,00"));
        nfe.setBaseCalculoIcmsSt(MaximaNumber.moneyToBigDecimal("0,00")); nfe.setValorIcmsSt(MaximaNumber.moneyToBigDecimal("0,00"));
        nfe.setValorTotal(totalNota);
        nfe.setValorTotalProdutos(totalProdutos);
        nfe.setConsumidorFinal(NFOperacaoConsumidorFinal.SIM);
        nfe.setCliente(cliente);
        nfe.setCondicaoPagamento(NFIndicadorFormaPagamento.A_VISTA);
        nfe.setFormaPagamento(NFMeioPagamento.DINHEIRO);
        nfe.setModalidadeFrete(NFModalidadeFrete.SEM_OCORRENCIA_TRANSPORTE);
        // setChaveAcesso() com getCodigoNumero(): 8 dígitos aleatórios
        String codNumerico = String.valueOf(10000000 + (long) (Math.random() * 89999999));
        // Key: 2-digit state code, yyMM of the issue date, the emitter document as stored, model
        // "55", series padded to 3, number padded to 9, "1", and the 8-digit cNF. The check digit
        // is kept apart.
        String chave = DFUnidadeFederativa.valueOfCodigo(sp.getEstado().getSigla()).getCodigoIbge()
                + nfe.getDataEmissao().format(DateTimeFormatter.ofPattern("yyMM")) + nfe.getEmpresa().getCpf()
                + nfe.getCodigoModelo() + MaximaUtils.completaZeroEsquerda(nfe.getSerie(), 3)
                + MaximaUtils.completaZeroEsquerda(nfe.getNumero(), 9) + "1" + codNumerico;
        nfe.setChaveAcesso(chave);
        nfe.setDigitoChaveAcesso(NFeUtil.modulo11(chave).toString());
        nfe.setCodigoNumerico(codNumerico);

        // Emitter and recipient are built like the controller's. The two empty lists and two nulls
        // mean no other collections or objects go with this note.
        return notaFiscalService.salva(nfe, emitente(conf), destinatario(cliente), produtoLista, new ArrayList<>(), new ArrayList<>(), null, null);
    }


    /** enviaNFe(): recarrega as partes gravadas e monta o lote, até antes de assinar. */
    private NFLoteEnvio lote(NFeCabecalho nfe) throws Exception {
        // Loaded first because its UF selects the ICMS group passed as the last argument below.
        NFeDestinatario destinatario = notaFiscalService.getDestinatario(nfe);
        NFNota nota = new NotaFiscalGeraXml().getNFNota(nfe, destinatario, notaFiscalService.getEmitente(nfe),
                notaFiscalService.listaProdutos(nfe), configuracaoService.load(), notaFiscalService.getTransportadora(nfe),
                notaFiscalService.getVeiculo(nfe), notaFiscalService.listaCobrancas(nfe), notaFiscalService.listaDocumentos(nfe),
                iCMSRepository.get(DFUnidadeFederativa.valueOfCodigo(destinatario.getUf())));
        NFLoteEnvio lote = new NFLoteEnvio();
        // A synchronous batch holding just this note. The batch id reuses the note number.
        lote.setIndicadorProcessamento(NFLoteIndicadorProcessamento.PROCESSAMENTO_SINCRONO);
        lote.setNotas(List.of(nota));
        lote.setVersao(NFeConfigMaxima.VERSAO_NFE);
        lote.setIdLote(nota.getInfo().getIdentificacao().getNumeroNota());
        return lote;
    }

    /**
     * Copies the configured company into the NF-e emitter, stripping punctuation from CEP,
     * document, IE and phone. The company name is cut to 60 characters.
     */
    private NFeEmitente emitente(Configuracao conf) { // getEmitente() do controller
        NFeEmitente emitente = new NFeEmitente();
        emitente.setBairro(MaximaUtils.getText(conf.getEmpresaNFe().getBairro()));
        emitente.setCep(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCep()));
        emitente.setCodigoMunicipio(Integer.parseInt(conf.getEmpresaNFe().getMunicipio().getCodigoIBGE()));
        emitente.setCodigoPais(1058);
        emitente.setCpfCnpj(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getCpf()));
        emitente.setFantasia(MaximaUtils.getText(conf.getEmpresaNFe().getFantasia()));
        emitente.setIe(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getRg()));
        emitente.setLogradouro(MaximaUtils.getText(conf.getEmpresaNFe().getEndereco()));
        emitente.setMunicipio(conf.getEmpresaNFe().getMunicipio());
        emitente.setNomeMunicipio(MaximaUtils.getText(conf.getEmpresaNFe().getMunicipio().getNome()));
        emitente.setNomePais("BRASIL");
        emitente.setNumero(MaximaUtils.getText(conf.getEmpresaNFe().getNumero()));
        emitente.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(conf.getEmpresaNFe().getNome()), 60));
        emitente.setTelefone(MaximaUtils.removeCaracteres(conf.getEmpresaNFe().getTelefone()));
        emitente.setUf(conf.getEmpresaNFe().getMunicipio().getEstado().getSigla());
        return emitente;
    }

    /**
     * Mirrors emitente for the client. The test client has no IE or phone, so those fields get
     * whatever removeCaracteres returns for them.
     */
    private NFeDestinatario destinatario(Cliente cliente) { // getDestinatario() do controller
        NFeDestinatario destinatario = new NFeDestinatario();
        destinatario.setBairro(MaximaUtils.getText(cliente.getBairro()));
        destinatario.setCep(MaximaUtils.removeCaracteres(cliente.getCep()));
        destinatario.setCodigoMunicipio(Integer.parseInt(cliente.getMunicipio().getCodigoIBGE()));
        destinatario.setCodigoPais(1058);
        destinatario.setCpfCnpj(MaximaUtils.removeCaracteres(cliente.getCpf()));
        destinatario.setIe(MaximaUtils.removeCaracteres(cliente.getRg()));
        destinatario.setLogradouro(MaximaUtils.getText(cliente.getEndereco()));
        destinatario.setMunicipio(cliente.getMunicipio());
        destinatario.setNomeMunicipio(MaximaUtils.getText(cliente.getMunicipio().getNome()));
        destinatario.setNomePais("BRASIL");
        destinatario.setNumero(MaximaUtils.getText(cliente.getNumero()));
        destinatario.setRazaoSocial(MaximaUtils.limitaTexto(MaximaUtils.getText(cliente.getNome()), 60));
        destinatario.setTelefone(MaximaUtils.removeCaracteres(cliente.getTelefone()));
        destinatario.setUf(cliente.getMunicipio().getEstado().getSigla());
        return destinatario;
    }
}
