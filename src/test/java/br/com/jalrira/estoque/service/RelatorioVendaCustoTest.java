/*
 * Makes a PDV sale and then rebuilds the day's sales report with cost and profit, following the
 * steps of the report controller. It fetches today's sales, sums their amounts into report
 * parameters and exports the compiled Jasper template to a PDF. The register is opened and the
 * sale closed before the report query runs, so the sale falls inside today's range. The test
 * checks this sale's total, cost and profit, and checks that a non-trivial PDF file was written.
 */
package br.com.jalrira.estoque.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.core.MaximaRelatorio;
import br.com.jalrira.core.PrintReport;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;

import java.io.File;
import java.math.BigDecimal;
import java.nio.file.Files;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.List;
import java.util.Map;

import javax.persistence.EntityManager;

import net.sf.jasperreports.engine.data.JRBeanCollectionDataSource;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Relatório de vendas (custo e lucro) do dia, como o RelatorioVendaController o monta, exportado em PDF. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class RelatorioVendaCustoTest {

    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private CondicaoRecebimentoRepository condicaoRecebimentoRepository;
    @Autowired private ProdutoService produtoService;
    @Autowired private PedidoService pedidoService;
    @Autowired private VendaProdutoService vendaProdutoService;
    @Autowired private EntityManager entityManager;

    @Test
    void relatorioDoDiaTrazAVendaEGeraOPdf() throws Exception {
        Configuracao conf = configuracaoService.load();
        CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);
        Produto produto = new Produto();
        produto.setNome("LAPIS PRETO");
        // The code varies by nanoTime so repeated runs do not reuse it.
        produto.setCodigo("788" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("3.00"));
        produto.setUltimoCusto(new BigDecimal("1.20"));
        produto.setEstoqueAtual(new BigDecimal("10"));
        produto = produtoService.save(produto);
        Pedido pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
        // 2 × 3.00 = 6.00, which is the cash amount entered below.
        pedido = pedidoService.addItem(pedido, null, produto, new BigDecimal("2"), produto.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        VendaProdutoFaturamento dinheiro = new VendaProdutoFaturamento();
        dinheiro.setCondicaoRecebimento(condicaoRecebimentoRepository.findById(1L).get());
        dinheiro.setDataEmissao(LocalDateTime.now());
        dinheiro.setDataEntrada(pedido.getDataEmissao());
        dinheiro.setHistorico("");
        dinheiro.setValor(new BigDecimal("6.00"));
        dinheiro.setValorTroco(BigDecimal.ZERO);
        VendaProduto venda = vendaProdutoService.fechamentoPDV(pedido, conf.getCliente(), List.of(dinheiro), BigDecimal.ZERO);

        // geraRelatorio(): período de hoje, "faturadas" desmarcado, sem cliente nem vendedor
        LocalDate hoje = LocalDate.now();
        // The query returns every sale of the day on this database, not only this test's, so the
        // sale is picked out by id.
        List<VendaProduto> vendas = vendaProdutoService.relatorio(hoje, hoje, false, null, null);
        VendaProduto doRelatorio = vendas.stream().filter(v -> v.getId().equals(venda.getId())).findFirst().orElseThrow();
        assertEquals(0, new BigDecimal("6.00").compareTo(doRelatorio.getTotal()));
        // Cost is 2 × 1.20 = 2.40.
        assertEquals(0, new BigDecimal("2.40").compareTo(doRelatorio.getCustoTotal()));
        // Profit is 6.00 − 2.40 = 3.60.
        assertEquals(0, new BigDecimal("3.60").compareTo(doRelatorio.getLucro()));

        // calculaTotal() e parâmetros do controller
        BigDecimal produtos = BigDecimal.ZERO, produtosCusto = BigDecimal.ZERO, servicos = BigDecimal.ZERO, servicosCusto = BigDecimal.ZERO,
                desconto = BigDecimal.ZERO, subTotal = BigDecimal.ZERO, total = BigDecimal.ZERO, totalLiquido = BigDecimal.ZERO,
                totalCusto = BigDecimal.ZERO, lucro = BigDecimal.ZERO;
        // The sums run over every sale in the list, so they include other sales of the day; no
        // assertion is made on them.
        for (VendaProduto v : vendas) {
            produtos = produtos.add(v.getValorPecas());
            produtosCusto = produtosCusto.add(v.getCustoProdutos());
            servicos = servicos.add(v.getValorServico());
            servicosCusto = servicosCusto.add(v.getCustoServicos());
            desconto = desconto.add(v.getDesconto());
            subTotal = subTotal.add(v.getValorProdutos());
            total = total.add(v.getTotal());
            totalLiquido = totalLiquido.add(v.getTotalLiquido());
            totalCusto = totalCusto.add(v.getCustoTotal());
            lucro = lucro.add(v.getLucro());
        }
        // The base parameters come from MaximaRelatorio, and the company header fields are added
        // on top.
        Map<String, Object> params = new MaximaRelatorio().getParametros(conf, false);
        params.put("TELEFONE", conf.getTelefoneEmpresa());
        params.put("CNPJ", conf.getEmpresaNFe().getCpf());
        params.put("ENDERECO", conf.getEmpresaNFe().getEnderecoCompleto());
        params.put("Logo", "logo.png");
        String data = hoje.format(DateTimeFormatter.ofPattern("dd/MM/yyyy"));
        // The same date is used at both ends, because the query covered only today.
        params.put("FILTRO", "PERÍODO DE: " + data + " à " + data);
        params.put("PRODUTOS", produtos);
        params.put("PRODUTOS_CUSTO", produtosCusto);
        params.put("SERVICOS", servicos);
        params.put("SERVICOS_CUSTO", servicosCusto);
        params.put("DESCONTO", desconto);
        params.put("SUBTOTAL", subTotal);
        params.put("TOTAL", total);
        params.put("TOTAL_CUSTO", totalCusto);
        // VENDAS is a count of sales, unlike the other totals, which are BigDecimal sums.
        params.put("VENDAS", vendas.size());
        params.put("LIQUIDO", totalLiquido);
        params.put("LUCRO", lucro);

        // The file goes to the system temp directory, and its name carries the sale id so
        // different runs write different files.
        File pdf = new File(System.getProperty("java.io.tmpdir"), "vendas_custo_" + venda.getId() + ".pdf");
        // The bean data source feeds the report the same list that was summed above.
        new PrintReport().exportaReport("/jasper/estoque/vendaProduto/vendas_custo.jasper", new JRBeanCollectionDataSource(vendas), params, pdf.getPath());
        byte[] conteudo = Files.readAllBytes(pdf.toPath());
        // The size floor rules out an empty or near-empty output.
        assertTrue(conteudo.length > 1000);
        // ISO-8859-1 maps each byte to one character, so the first four bytes can be compared with
        // the PDF header text.
        assertEquals("%PDF", new String(conteudo, 0, 4, "ISO-8859-1"));
    }
}
