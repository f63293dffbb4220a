/*
 * Checks product registration, combo creation and a PDV sale of the combo through the Spring
 * services and the real persistence layer. Two plain products are priced the way the product form
 * prices them and saved. A combo is then built from composition items, and its cost and sale price
 * are summed from those items. The cash register is opened first, because closing the sale at the
 * PDV posts into it. Finally two combos are sold in cash, and the test checks the stock of each
 * component and of the combo itself.
 */
package br.com.jalrira.estoque.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import br.com.jalrira.CaixaTeste;
import br.com.jalrira.Main;
import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.service.ConfiguracaoService;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoComposicao;
import br.com.jalrira.estoque.modelo.ProdutoIngrediente;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.financeiro.repository.CaixaRepository;
import br.com.jalrira.financeiro.repository.CondicaoRecebimentoRepository;
import br.com.jalrira.financeiro.service.MovimentoCaixaService;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.List;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Cadastro de produtos (ProdutoFormController), de um combo (ProdutoComboFormController) e a venda do combo no PDV. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class ProdutoComboVendaTest {

    @Autowired private ConfiguracaoService configuracaoService;
    @Autowired private MovimentoCaixaService movimentoCaixaService;
    @Autowired private CaixaRepository caixaRepository;
    @Autowired private CondicaoRecebimentoRepository condicaoRecebimentoRepository;
    @Autowired private ProdutoService produtoService;
    @Autowired private PedidoService pedidoService;
    @Autowired private VendaProdutoService vendaProdutoService;
    @Autowired private EntityManager entityManager;

    /**
     * The String constructor keeps the written scale, so "10.00" becomes a two-decimal value and
     * not a double approximation.
     */
    private static BigDecimal bd(String v) { return new BigDecimal(v); }

    private static void igual(String esperado, BigDecimal atual) {
        // compareTo ignores scale, so an expected "10" matches a stored 10.00, where assertEquals
        // on the BigDecimals would fail.
        assertEquals(0, bd(esperado).compareTo(atual), "esperado " + esperado + " obtido " + atual);
    }

    /** Campos como o ProdutoFormController.getProduto() os lê; custo = mercadoria + adicionais, venda = custo + custo * margem% (calculaPrecoVenda). */
    private Produto produtoForm(String nome, String mercadoria, String adicionais, String margem) throws Exception {
        Produto p = new Produto();
        p.setNome(nome);
        p.setAtivo(true);
        p.setEstoqueNegativo(false);
        p.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        p.setUnidade(entityManager.find(Unidade.class, 1L));
        // The prefix plus nanoTime modulo 10^9 gives a code of at most 12 digits that changes from
        // call to call, so reruns against the same database are unlikely to reuse a code.
        p.setCodigo("790" + System.nanoTime() % 1000000000L);
        p.setReferencia(p.getCodigo());
        p.setCustoMercadoria(bd(mercadoria));
        p.setCustosAdicionais(bd(adicionais));
        BigDecimal custo = p.getCustoMercadoria().add(p.getCustosAdicionais());
        p.setUltimoCusto(custo);
        // The margin is turned into a fraction at scale 2 before multiplying. For the burger, 50
        // becomes 0.50 and a cost of 10.00 gives 10.00 + 5.00 = 15.00. For the soda, 100 becomes
        // 1.00 and a cost of 3.00 gives 6.00. A margin with more than two decimals after dividing
        // by 100 would be rounded before it is used.
        p.setPrecoVenda(custo.add(custo.multiply(bd(margem).divide(bd("100"), 2, RoundingMode.HALF_EVEN))).setScale(2, RoundingMode.HALF_EVEN));
        p.setPreco2(BigDecimal.ZERO);
        p.setEstoqueInicial(bd("10.00"));
        p.setEstoqueAtual(bd("10.00"));
        p.setEstoqueMinimo(BigDecimal.ZERO);
        p.setQuantidadeMinimaVenda(BigDecimal.ZERO);
        p.setNcm("00000000");
        p.setAgrupar(true);
        // No composition and an empty ingredient list mark this as a plain product; the returned
        // instance carries the generated id that the rest of the test uses.
        return produtoService.salva(p, null, new ArrayList<ProdutoIngrediente>(), null, null);
    }

    /** Item como o ProdutoComboItemFormController.get() o monta. */
    private ProdutoComposicao item(Produto sub, String qtde, String vendaUnit) {
        ProdutoComposicao c = new ProdutoComposicao();
        c.setSubProduto(sub);
        c.setQuantidade(bd(qtde));
        c.setUnidade(sub.getUnidade());
        // Cost is the component's last cost times the quantity: burger 10.00 × 1 = 10.00, soda
        // 3.00 × 2 = 6.00.
        c.setCusto(sub.getUltimoCusto().multiply(bd(qtde)).setScale(2, RoundingMode.HALF_EVEN));
        c.setValorUnitario(bd(vendaUnit));
        // Sale total is the unit price times the quantity: 14.00 × 1 = 14.00 and 5.00 × 2 = 10.00.
        c.setValorTotal(bd(vendaUnit).multiply(bd(qtde)).setScale(2, RoundingMode.HALF_EVEN));
        return c;
    }

    @Test
    void comboVendidoNoPdvBaixaOEstoqueDosComponentes() throws Exception {
        Configuracao conf = configuracaoService.load();
        // The register must be open before fechamentoPDV is called further down.
        CaixaTeste.abreCaixa(movimentoCaixaService, caixaRepository);

        Produto lanche = produtoForm("X-BURGUER TESTE", "8.00", "2.00", "50");
        Produto refri = produtoForm("REFRIGERANTE LATA TESTE", "2.50", "0.50", "100");
        Produto salvo = produtoService.getById(lanche.getId());
        igual("10.00", salvo.getUltimoCusto());
        igual("15.00", salvo.getPrecoVenda());
        // 5.00 of profit on a cost of 10.00 gives a 50.00 margin on cost.
        igual("50.00", salvo.getMargemLucroCusto());
        // 5.00 on a sale price of 15.00 is 33.333…, and the test expects 33.34, so this assertion
        // pins the service's rounding of that ratio.
        igual("33.34", salvo.getMargemLucroVenda());
        igual("10", salvo.getEstoqueAtual());
        // Saving must stamp a last-change time and leave the product flagged as not yet
        // synchronized.
        assertTrue(salvo.getUltimaAlteracao() != null && !salvo.getSincronizado());
        // Right after the save, the product's stock statement must hold exactly one entry.
        assertEquals(1, produtoService.extratoProduto(lanche.getId()).size());
        igual("6.00", produtoService.getById(refri.getId()).getPrecoVenda());

        // combo: 1 lanche a 14,00 + 2 refrigerantes a 5,00; custo e venda somados dos itens (loadTabela)
        List<ProdutoComposicao> itens = List.of(item(lanche, "1", "14.00"), item(refri, "2", "5.00"));
        Produto combo = new Produto();
        combo.setNome("COMBO TESTE");
        combo.setAtivo(true);
        // Negative stock is allowed because the combo starts at zero and is itself decremented by
        // the sale, ending at -2.
        combo.setEstoqueNegativo(true);
        combo.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        combo.setUnidade(entityManager.find(Unidade.class, 1L));
        combo.setCodigo("791" + System.nanoTime() % 1000000000L);
        // 10.00 + 6.00 = 16.00.
        combo.setUltimoCusto(itens.stream().map(ProdutoComposicao::getCusto).reduce(BigDecimal.ZERO, BigDecimal::add));
        // 14.00 + 10.00 = 24.00, below the 15.00 + 2 × 6.00 = 27.00 the items would cost when
        // bought separately.
        combo.setPrecoVenda(itens.stream().map(ProdutoComposicao::getValorTotal).reduce(BigDecimal.ZERO, BigDecimal::add));
        combo.setEstoqueInicial(BigDecimal.ZERO);
        combo.setEstoqueAtual(BigDecimal.ZERO);
        combo.setEstoqueMinimo(BigDecimal.ZERO);
        combo.setComissao(BigDecimal.ZERO);
        combo.setDescontoPermitido(BigDecimal.ZERO);
        combo.setNcm("00000000");
        combo.setCfop("0000");
        combo.setCombo(true);
        // Passing the item list as the composition is what ties the components to the combo;
        // listaProdutosCombo reads them back below.
        combo = produtoService.salva(combo, itens, null, null, null);

        Produto comboSalvo = produtoService.getById(combo.getId());
        assertTrue(comboSalvo.getCombo());
        igual("16.00", comboSalvo.getUltimoCusto());
        igual("24.00", comboSalvo.getPrecoVenda());
        // Both items must come back, so each ProdutoComposicao was saved.
        List<ProdutoComposicao> composicao = produtoService.listaProdutosCombo(comboSalvo);
        assertEquals(2, composicao.size());
        igual("2", composicao.get(0).getQuantidade()); // ordenado pelo nome: REFRIGERANTE antes de X-BURGUER
        assertEquals(refri.getId(), composicao.get(0).getSubProduto().getId());

        // venda de 2 combos no PDV
        Pedido pedido = pedidoService.inicia(null, conf.getCliente(), LocalDate.now(), null, null);
        // Two combos at 24.00 with no discount give 2 × 24.00 = 48.00.
        pedido = pedidoService.addItem(pedido, null, comboSalvo, bd("2"), comboSalvo.getPrecoVenda(), BigDecimal.ZERO, "", false, false);
        igual("48.00", pedido.getTotal());
        VendaProdutoFaturamento dinheiro = new VendaProdutoFaturamento();
        dinheiro.setCondicaoRecebimento(condicaoRecebimentoRepository.findById(1L).get());
        dinheiro.setDataEmissao(LocalDateTime.now());
        dinheiro.setDataEntrada(pedido.getDataEmissao());
        dinheiro.setHistorico("");
        // The cash paid equals the total exactly, so no change is given.
        dinheiro.setValor(bd("48.00"));
        dinheiro.setValorTroco(BigDecimal.ZERO);
        // Closing with zero discount turns the order into a sale and posts it to the open
        // register.
        VendaProduto venda = vendaProdutoService.fechamentoPDV(pedido, conf.getCliente(), List.of(dinheiro), BigDecimal.ZERO);

        igual("48.00", venda.getTotal());
        List<VendaProdutoItem> vendidos = vendaProdutoService.listItens(venda);
        // Two sold lines come back, and each must have its description ending in "(COMBO)".
        assertEquals(2, vendidos.size());
        assertTrue(vendidos.stream().allMatch(i -> i.getDescricao().endsWith("(COMBO)")));
        igual("8", produtoService.getById(lanche.getId()).getEstoqueAtual());   // 10 - 1 x 2
        igual("6", produtoService.getById(refri.getId()).getEstoqueAtual());    // 10 - 2 x 2
        igual("-2", produtoService.getById(combo.getId()).getEstoqueAtual());  // o próprio combo também é baixado
    }
}
