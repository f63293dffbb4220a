/*
 * Saves a purchase entry the way the entry form assembles it. It then checks what finishing the
 * entry does to stock, cost, price, the stock ledger and the purchases-by-product report. A fresh
 * supplier and a product with 4 units, cost 5.00 and price 12.00 are saved, then one item of 10
 * units at cost 6.50 and price 13.00 goes to EntradaProdutoService.salva. The header totals start
 * at zero, so the assertions rely on salva arriving at 65.00 from the item. Names and codes carry
 * System.nanoTime() because the database keeps rows between runs.
 */
package br.com.jalrira.estoque.service;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;

import br.com.jalrira.Main;
import br.com.jalrira.estoque.bean.EntradaProdutoItemOrderBy;
import br.com.jalrira.estoque.bean.RelatorioEntradaProdutoItemBean;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.estoque.modelo.EntradaProdutoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;
import br.com.jalrira.estoque.modelo.ProdutoExtratoTipo;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.repository.ProdutoExtratoRepository;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.service.FornecedorService;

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

/** Entrada de produto (compra) como o EntradaProdutoFormController a monta e finaliza, e o relatório de compras por produto. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class EntradaProdutoFormTest {

    @Autowired
    private FornecedorService fornecedorService;
    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private EntradaProdutoService entradaProdutoService;
    @Autowired
    private ProdutoExtratoRepository produtoExtratoRepository;
    @Autowired
    private EntityManager entityManager;

    @Test
    void entradaSomaEstoqueAtualizaCustoERegistraExtrato() throws Exception {
        Fornecedor fornecedor = new Fornecedor();
        fornecedor.setNome("DISTRIBUIDORA TESTE " + System.nanoTime());
        fornecedor = fornecedorService.save(fornecedor);

        Produto produto = new Produto();
        produto.setNome("CADERNO 96 FOLHAS");
        produto.setCodigo("790" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        // Unit and category with id 1 must exist; the unit's sigla is read from it further down.
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("12.00"));
        produto.setUltimoCusto(new BigDecimal("5.00"));
        produto.setEstoqueAtual(new BigDecimal("4"));
        produto = produtoService.save(produto);

        // createEntradaProdutoItem(produto, custo, venda, quantidade) do formulário
        List<EntradaProdutoItem> itens = new ArrayList<>();
        EntradaProdutoItem item = new EntradaProdutoItem();
        item.setAtivo(Boolean.TRUE);
        item.setDataOperacao(LocalDate.now());
        item.setDescricao(produto.getNome().toUpperCase());
        // The list is still empty here, so this item gets number 1.
        item.setNumItem(itens.size() + 1);
        item.setProduto(produto);
        item.setPrecoCusto(new BigDecimal("6.50"));
        item.setPrecoVenda(new BigDecimal("13.00"));
        item.setQuantidade(new BigDecimal("10"));
        // 10 × 6.50 = 65.00, at scale 2 with HALF_EVEN rounding.
        item.setTotalCusto(item.getPrecoCusto().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        item.setUnidade(produto.getUnidade().getSigla());
        item.setCodigoBarras(produto.getCodigo());
        item.setReferencia(produto.getReferencia());
        itens.add(item);

        // createEntradaProduto() do formulário
        EntradaProduto entrada = new EntradaProduto();
        entrada.setDataEmissao(LocalDate.now());
        entrada.setDataEntrada(LocalDate.now());
        entrada.setDataOperacao(LocalDateTime.now());
        entrada.setDesconto(BigDecimal.ZERO);
        entrada.setDespesa(BigDecimal.ZERO);
        entrada.setExcluida(Boolean.FALSE);
        entrada.setFornecedor(fornecedor);
        entrada.setFrete(BigDecimal.ZERO);
        entrada.setHistorico("");
        entrada.setHistoricoDespesa("");
        entrada.setNumeroNota("123");
        entrada.setNfeChaveAcesso("");
        // Total and product value start at zero, so the total checked below has to come from
        // salva.
        entrada.setTotal(BigDecimal.ZERO);
        entrada.setValorProdutos(BigDecimal.ZERO);
        entrada = entradaProdutoService.salva(entrada, itens);

        assertNotNull(entrada.getId());
        assertFalse(entrada.getExcluida());
        // Read back from the database, the stored total must equal the single item's 65.00.
        assertEquals(0, new BigDecimal("65.00").compareTo(entradaProdutoService.getById(entrada.getId()).getTotal()));
        assertEquals(1, entradaProdutoService.listItens(entrada).size());
        Produto atualizado = produtoService.getById(produto.getId());
        // The 4 units in stock plus 10 received give 14. The entry's cost 6.50 and price 13.00
        // replace the product's 5.00 and 12.00.
        assertEquals(0, new BigDecimal("14").compareTo(atualizado.getEstoqueAtual()));
        assertEquals(0, new BigDecimal("6.50").compareTo(atualizado.getUltimoCusto()));
        assertEquals(0, new BigDecimal("13.00").compareTo(atualizado.getPrecoVenda()));
        List<ProdutoExtrato> extrato = produtoExtratoRepository.listaPorProduto(produto.getId());
        assertEquals(1, extrato.size());
        assertEquals(ProdutoExtratoTipo.ENTRADA, extrato.get(0).getTipo());
        // The operation label is ENTRADA followed by the entry id in brackets.
        assertEquals("ENTRADA [" + entrada.getId() + "]", extrato.get(0).getTipoOperacao());
        // The ledger stores the received 10 and the move from 4 to 14.
        assertEquals(0, new BigDecimal("10").compareTo(extrato.get(0).getQuantidade()));
        assertEquals(0, new BigDecimal("4").compareTo(extrato.get(0).getEstoqueAnterior()));
        assertEquals(0, new BigDecimal("14").compareTo(extrato.get(0).getEstoqueAtual()));

        // Relatórios → Compras por produto, sem agrupar (RelatorioCompraProdutoController): a linha desta compra
        Long produtoId = produto.getId();
        // Uses today's range, null for the remaining filters, no grouping and ordering by product.
        // The stream picks this product's row, and get() throws NoSuchElementException if the
        // report lacks it.
        RelatorioEntradaProdutoItemBean linha = entradaProdutoService.relatorioProdutos(LocalDate.now(), LocalDate.now(), null, null, false, EntradaProdutoItemOrderBy.PRODUTO)
                .stream().filter(b -> produtoId.equals(b.getProdutoId())).findFirst().get();
        assertEquals(0, new BigDecimal("10").compareTo(linha.getQuantidade()));
        // The average value is 65.00 / 10 = 6.50.
        assertEquals(0, new BigDecimal("6.50").compareTo(linha.getValorMedio()));
        assertEquals(0, new BigDecimal("65.00").compareTo(linha.getTotal()));
    }
}
