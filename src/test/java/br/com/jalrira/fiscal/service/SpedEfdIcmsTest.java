/*
 * Closes one cash sale in the PDV and then repeats the SpedFormController.salva() call sequence to
 * fill every EFD ICMS/IPI block for the current month. The text is generated with GerarEfdIcms.
 * The IE number and the accountant are set only on the loaded configuration object and are not
 * saved. The test checks the 0000, 0005 and 0100 contents, that each X990 line counts the lines of
 * its block, the 9999 total, a single E110, and the E116 month.
 */
package br.com.jalrira.fiscal.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.estoque.modelo.*;
import br.com.jalrira.estoque.service.*;
import br.com.jalrira.financeiro.repository.*;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;
import br.com.jalrira.fiscal.modelo.*;
import br.com.jalrira.geral.modelo.*;
import br.com.jalrira.nfe.service.NotaFiscalService;
import br.com.jalrira.sped.*;
import br.com.swconsultoria.efd.icms.bo.GerarEfdIcms;
import br.com.swconsultoria.efd.icms.registros.EfdIcms;
import br.com.swconsultoria.efd.icms.registros.blocoC.BlocoC;
import br.com.swconsultoria.efd.icms.registros.blocoE.BlocoE;
import com.fincatto.documentofiscal.nfe400.classes.NFTipo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.*;
import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Arquivo SPED EFD ICMS/IPI do mês corrente, pelas chamadas do SpedFormController.salva(), depois de uma venda no PDV. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class SpedEfdIcmsTest {

    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private CondicaoRecebimentoRepository condicaoRecebimentoRepository;
    @Autowired private ProdutoService produtoService;
    @Autowired private PedidoService pedidoService;
    @Autowired private VendaProdutoService vendaProdutoService;
    @Autowired private EntradaMateriaPrimaService entradaMateriaPrimaService;
    @Autowired private NotaFiscalService notaFiscalService;
    @Autowired private EntradaCTeService entradaCTeService;
    @Autowired private EntityManager entityManager;

    @Test
    void geraArquivoComEncerramentosETotalDeLinhas() throws Exception {
        // The configuration supplies the default customer for the sale and the company data that
        // ends up in the 0000 and 0005 lines.
        Configuracao conf = configuracaoService.load();
        CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        Produto produto = new Produto();
        produto.setNome("LAPIS SPED");
        produto.setCodigo("790" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("3.00"));
        produto.setEstoqueAtual(new BigDecimal("5"));
        produto = produtoService.save(produto);
        Pedido pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
        pedido = pedidoService.addItem(pedido, null, produto, BigDecimal.ONE, produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        VendaProdutoFaturamento dinheiro = new VendaProdutoFaturamento();
        // Uses the existing condition row with id 1, paid with a value equal to the 3.00 price and
        // no change.
        dinheiro.setCondicaoRecebimento(condicaoRecebimentoRepository.findById(1L).get());
        dinheiro.setDataEmissao(LocalDateTime.now());
        dinheiro.setDataEntrada(pedido.getDataEmissao());
        dinheiro.setHistorico("");
        dinheiro.setValor(new BigDecimal("3.00"));
        dinheiro.setValorTroco(BigDecimal.ZERO);
        vendaProdutoService.fechamentoPDV(pedido, conf.getCliente(), List.of(dinheiro), BigDecimal.ZERO);

        // O que a geração pede e a base não tem: IE da empresa e o contador (só em memória)
        conf.getEmpresaNFe().setRg("110.042.490.114");
        Contador contador = new Contador();
        contador.setNome("CONTADOR MODELO");
        contador.setCpf("123.456.789-09");
        contador.setCrc("SP-123456/O-7");
        contador.setMunicipio(entityManager.find(Municipio.class, 1L));
        conf.setContador(contador);

        LocalDate dataInicial = LocalDate.now().withDayOfMonth(1);
        // The last day of the month is day 1 of the next month minus one day, so it is 28 to 31
        // depending on the month.
        LocalDate dataFinal = dataInicial.plusMonths(1).minusDays(1);
        // --- as chamadas de SpedFormController.salva() ---
        EfdIcms efdIcms = new EfdIcms();
        List<String> unidades = entradaMateriaPrimaService.listaSpedTipoUnidades(dataInicial, dataFinal);
        for (String un : notaFiscalService.listaSpedTipoUnidade(dataInicial, dataFinal)) {
            // Units from NF-e are added only when no unit already listed matches ignoring case, so
            // the 0190 list has no duplicates by case.
            if (unidades.stream().noneMatch(un::equalsIgnoreCase)) unidades.add(un);
        }
        efdIcms.setBloco0(SpedBloco0.preencheBloco0(conf, dataInicial, dataFinal,
                entradaMateriaPrimaService.listaSpedFornecedores(dataInicial, dataFinal), notaFiscalService.listaSpedClientes(dataInicial, dataFinal),
                unidades, entradaMateriaPrimaService.listaSpedMateriaPrima(dataInicial, dataFinal), notaFiscalService.listaSpedProduto(dataInicial, dataFinal),
                entradaCTeService.listaEmitenteSped(dataInicial, dataFinal)));
        BlocoC blocoC = SpedBlocoC.preencheBlocoC();
        for (EntradaMateriaPrima emp : entradaMateriaPrimaService.listaSped(dataInicial, dataFinal)) {
            blocoC = SpedBlocoC.preencheRegistroC100(blocoC, emp, entradaMateriaPrimaService.listSpedItens(emp), entradaMateriaPrimaService.listaSpedRegistro190(emp));
        }
        // ICMS and ICMS-ST of entry NF-e are summed while their C100 lines are filled, then added
        // to the other credits passed to block E.
        BigDecimal icmsEntrada = BigDecimal.ZERO, icmsStEntrada = BigDecimal.ZERO;
        for (NFeCabecalho nfe : notaFiscalService.listaSped(dataInicial, dataFinal, NFTipo.ENTRADA)) {
            blocoC = SpedBlocoC.preencheRegistroC100NFEntrada(blocoC, nfe, notaFiscalService.listaSpedRegistro190(nfe, NFTipo.ENTRADA));
            icmsEntrada = icmsEntrada.add(nfe.getValorIcms());
            icmsStEntrada = icmsStEntrada.add(nfe.getValorIcmsSt());
        }
        for (NFeCabecalho nfe : notaFiscalService.listaSped(dataInicial, dataFinal, NFTipo.SAIDA)) {
            blocoC = SpedBlocoC.preencheRegistroC100Saida(blocoC, nfe, notaFiscalService.listaProdutos(nfe), notaFiscalService.listaSpedRegistro190(nfe, NFTipo.SAIDA));
        }
        efdIcms.setBlocoB(SpedBlocoB.preencheBlocoB());
        efdIcms.setBlocoC(blocoC);
        List<EntradaCTe> ctes = entradaCTeService.listaSped(dataInicial, dataFinal);
        efdIcms.setBlocoD(SpedBlocoD.preencheBlocoD(ctes));
        // Sums the ICMS of the month's CT-e entries, starting from zero when there are none.
        BigDecimal icmsCte = ctes.stream().map(EntradaCTe::getValorIcms).reduce(BigDecimal.ZERO, BigDecimal::add);
        BlocoE blocoE = SpedBlocoE.preencheBlocoE(dataInicial, dataFinal,
                notaFiscalService.valorNotasSped(dataInicial, dataFinal, NFTipo.SAIDA), notaFiscalService.valorIcmsSped(dataInicial, dataFinal, NFTipo.SAIDA),
                entradaMateriaPrimaService.valorIcmsSped(dataInicial, dataFinal).add(icmsEntrada),
                notaFiscalService.valorIcmsStSped(dataInicial, dataFinal, NFTipo.SAIDA).add(icmsStEntrada), icmsCte);
        // One E200 group per state returned by listaUfIcmsStSped, with that state's ST values for
        // exits and entries.
        for (Estado estado : notaFiscalService.listaUfIcmsStSped(dataInicial, dataFinal)) {
            blocoE = SpedBlocoE.preencheRegistroE200(blocoE, dataInicial, dataFinal, estado.getSigla(),
                    notaFiscalService.valorUfIcmsStSped(dataInicial, dataFinal, estado.getSigla(), NFTipo.SAIDA),
                    notaFiscalService.valorUfIcmsStSped(dataInicial, dataFinal, estado.getSigla(), NFTipo.ENTRADA));
        }
        efdIcms.setBlocoE(blocoE);
        efdIcms.setBlocoG(SpedBlocoG.preencheBlocoG());
        // Block H gets empty inventory lists and a zero total.
        efdIcms.setBlocoH(SpedBlocoH.preencheBlocoH(new ArrayList<>(), BigDecimal.ZERO, new ArrayList<>()));
        efdIcms.setBlocoK(SpedBlocoK.preencheBlocoK(dataInicial, dataFinal));
        efdIcms.setBloco1(SpedBloco1.preencheBloco1());
        String arquivo = GerarEfdIcms.gerar(efdIcms, new StringBuilder()).toString();

        // The generated records are split on CRLF, one record per element.
        String[] linhas = arquivo.split("\r\n");
        assertTrue(linhas[0].startsWith("|0000|020|0|" + dataInicial.format(java.time.format.DateTimeFormatter.ofPattern("ddMMyyyy")) + "|"), linhas[0]);
        assertTrue(linhas[0].contains("|EMPRESA MODELO LTDA|11222333000181||SP|110042490114|3550308|"), linhas[0]);
        assertTrue(arquivo.contains("|0005|EMPRESA MODELO|01001000|RUA DAS FLORES|100||CENTRO|1133334444|"), arquivo);
        assertTrue(arquivo.contains("|0100|CONTADOR MODELO|12345678909|SP123456O7|"), arquivo);
        // cada X990 conta as linhas do bloco (de X001, ou 0000 no bloco 0, até ele mesmo; o 9990 conta também o 9999)
        int inicioBloco = 0;
        for (int i = 0; i < linhas.length; i++) {
            // Characters 1 to 4 are the record code, e.g. C990 from |C990|5|.
            String reg = linhas[i].substring(1, 5);
            // 0001 is skipped because block 0 is counted from 0000 at index 0. Example: C001 at
            // index 10 and C990 at index 14 must give |C990|5|.
            if (reg.endsWith("001") && !reg.equals("0001")) inicioBloco = i;
            if (reg.endsWith("990")) assertEquals("|" + reg + "|" + (i - inicioBloco + (reg.equals("9990") ? 2 : 1)) + "|", linhas[i], arquivo);
        }
        // Every block, including those with no data, must have its closing 990 line.
        for (String bloco : List.of("0", "B", "C", "D", "E", "G", "H", "K", "1", "9")) {
            assertTrue(arquivo.contains("|" + bloco + "990|"), bloco);
        }
        // The last line holds the total number of lines, itself included.
        assertEquals("|9999|" + linhas.length + "|", linhas[linhas.length - 1]);
        // Exactly one E110 is expected, whatever the number of E200 groups.
        assertEquals(1, Arrays.stream(linhas).filter(l -> l.startsWith("|E110|")).count());
        // a obrigação do ICMS a recolher (E116) é a do mês do período
        String e116 = Arrays.stream(linhas).filter(l -> l.startsWith("|E116|")).findFirst().orElseThrow();
        // E116 must carry the period's month and year as MMyyyy.
        assertTrue(e116.contains("|" + dataInicial.format(java.time.format.DateTimeFormatter.ofPattern("MMyyyy")) + "|"), e116);
    }
}
