/*
 * Drives stock adjustments through the Spring services against the configured database: a product
 * write-off (baixa) and a stock count (balanço). Each runs on a freshly saved product holding 10
 * units. novoProduto creates that product, and assertExtrato checks the single stock-ledger entry
 * the operation must leave plus the product's stock afterwards. With hbm2ddl.auto set to update,
 * rows persist between runs, so codes and reason names carry System.nanoTime() to stay unique. The
 * expected ledger count of exactly one holds only because each test uses a new product.
 */
package br.com.jalrira.estoque.service;

import static org.junit.jupiter.api.Assertions.assertEquals;

import br.com.jalrira.Main;
import br.com.jalrira.administrativo.service.UsuarioService;
import br.com.jalrira.estoque.modelo.BaixaProduto;
import br.com.jalrira.estoque.modelo.BaixaProdutoItem;
import br.com.jalrira.estoque.modelo.BaixaProdutoMotivo;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.EstoqueBalanco;
import br.com.jalrira.estoque.modelo.EstoqueBalancoProduto;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;
import br.com.jalrira.estoque.modelo.ProdutoExtratoTipo;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.repository.ProdutoExtratoRepository;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.List;
import java.util.UUID;

import javax.persistence.EntityManager;

import org.junit.jupiter.api.Test;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.boot.test.context.SpringBootTest;

/** Baixa de produto e balanço de estoque, pelos serviços na ordem em que os formulários os chamam. */
@SpringBootTest(classes = Main.class, properties = "spring.jpa.properties.hibernate.hbm2ddl.auto=update")
class AjusteEstoqueTest {

    @Autowired
    private ProdutoService produtoService;
    @Autowired
    private BaixaProdutoMotivoService baixaProdutoMotivoService;
    @Autowired
    private BaixaProdutoService baixaProdutoService;
    @Autowired
    private EstoqueBalancoService estoqueBalancoService;
    @Autowired
    private UsuarioService usuarioService;
    @Autowired
    private ProdutoExtratoRepository produtoExtratoRepository;
    @Autowired
    private EntityManager entityManager;

    /**
     * Saves a product with 10 units, last cost 1.20 and price 3.00. Unit and category rows with id
     * 1 must already exist, since EntityManager.find returns null for a missing id.
     */
    private Produto novoProduto() throws Exception {
        Produto produto = new Produto();
        produto.setNome("Lapis preto");
        // nanoTime modulo 10^9 adds at most nine digits, which keeps the code distinct from codes
        // saved by earlier runs.
        produto.setCodigo("788" + System.nanoTime() % 1000000000L);
        produto.setAtivo(true);
        produto.setUnidade(entityManager.find(Unidade.class, 1L));
        produto.setCategoriaProduto(entityManager.find(CategoriaProduto.class, 1L));
        produto.setPrecoVenda(new BigDecimal("3.00"));
        produto.setUltimoCusto(new BigDecimal("1.20"));
        produto.setEstoqueAtual(new BigDecimal("10"));
        return produtoService.save(produto);
    }

    /**
     * Expects exactly one ledger entry for the product and compares with compareTo, so scale is
     * ignored: 7 and 7.00 match, where BigDecimal.equals would not. The last check also requires
     * the product's stored stock to equal the entry's resulting stock.
     */
    private void assertExtrato(Produto produto, ProdutoExtratoTipo tipo, String quantidade, String anterior, String atual) {
        List<ProdutoExtrato> extratos = produtoExtratoRepository.listaPorProduto(produto.getId());
        assertEquals(1, extratos.size());
        ProdutoExtrato e = extratos.get(0);
        assertEquals(tipo, e.getTipo());
        assertEquals(0, new BigDecimal(quantidade).compareTo(e.getQuantidade()));
        assertEquals(0, new BigDecimal(anterior).compareTo(e.getEstoqueAnterior()));
        assertEquals(0, new BigDecimal(atual).compareTo(e.getEstoqueAtual()));
        assertEquals(0, new BigDecimal(atual).compareTo(produtoService.getById(produto.getId()).getEstoqueAtual()));
    }

    @Test
    void baixaDeProdutoDebitaOEstoque() throws Exception {
        BaixaProdutoMotivo motivo = new BaixaProdutoMotivo();
        // The nanoTime suffix makes every run save a distinct reason name.
        motivo.setNome("AVARIA " + System.nanoTime());
        motivo.setUltimaAlteracao(LocalDateTime.now());
        motivo.setAtivo(true);
        motivo = baixaProdutoMotivoService.save(motivo);
        Produto produto = novoProduto();

        BaixaProdutoItem item = new BaixaProdutoItem();
        item.setAtivo(Boolean.TRUE);
        item.setDescricao(produto.getNome().toUpperCase());
        item.setNumItem(1);
        item.setProduto(produto);
        item.setPrecoCusto(produto.getUltimoCusto());
        item.setPrecoVenda(produto.getPrecoVenda());
        item.setQuantidade(new BigDecimal("3"));
        // 3 units at cost 1.20 give 3.60, and at price 3.00 give 9.00, both at scale 2 with
        // banker's rounding.
        item.setTotalCusto(item.getPrecoCusto().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        item.setTotalVenda(item.getPrecoVenda().multiply(item.getQuantidade()).setScale(2, RoundingMode.HALF_EVEN));
        item.setUnidade(produto.getUnidade().getSigla());
        BaixaProduto baixa = new BaixaProduto();
        baixa.setDataEmissao(LocalDate.now());
        baixa.setExcluida(Boolean.FALSE);
        baixa.setMotivo(motivo);
        baixa.setObservacao("QUEBRA NA PRATELEIRA");
        baixa.setUsuario("admin");
        // The baixa totals are never set here, so the assertions below expect salva to derive them
        // from the item.
        baixa = baixaProdutoService.salva(baixa, List.of(item));

        // Total cost is read back from the database, while total sale is checked on the entity
        // that salva returned.
        assertEquals(0, new BigDecimal("3.60").compareTo(baixaProdutoService.getById(baixa.getId()).getTotalCusto()));
        assertEquals(0, new BigDecimal("9.00").compareTo(baixa.getTotalVenda()));
        assertEquals(1, baixaProdutoService.listItens(baixa).size());
        // Writing off 3 from 10 must record quantity -3 and leave the stock at 7.
        assertExtrato(produto, ProdutoExtratoTipo.BAIXA_PRODUTO_ADD, "-3", "10", "7");
    }

    @Test
    void balancoAjustaOEstoqueAQuantidadeContada() throws Exception {
        Produto produto = novoProduto();

        EstoqueBalancoProduto item = new EstoqueBalancoProduto();
        item.setCodigo(produto.getCodigo());
        item.setDataOperacao(LocalDateTime.now());
        item.setDescricao(produto.getNome().toUpperCase());
        // The count records the stock before it (10) and the counted amount (4). Quantity is the
        // counted amount, not the -6 difference, as the ledger check below also expects.
        item.setEstoqueAnterior(produto.getEstoqueAtual());
        item.setEstoqueAtual(new BigDecimal("4"));
        item.setExcluido(Boolean.FALSE);
        item.setNumItem(1);
        item.setProduto(produto);
        item.setQuantidade(item.getEstoqueAtual());
        item.setReferencia(produto.getReferencia());
        item.setUuid(UUID.randomUUID().toString());
        EstoqueBalanco balanco = new EstoqueBalanco();
        balanco.setDataOperacao(LocalDate.now());
        balanco.setExcluido(Boolean.FALSE);
        balanco.setHistorico("CONTAGEM DE TESTE");
        balanco.setHoraOperacao(LocalDateTime.now());
        // A user with login admin must already exist.
        balanco.setUsuario(usuarioService.findByLogin("admin"));
        balanco.setZerarEstoqueOutrosProdutos(false);
        balanco = estoqueBalancoService.salva(balanco, List.of(item));

        assertEquals(1, estoqueBalancoService.produtos(estoqueBalancoService.getById(balanco.getId())).size());
        // The BALANCO entry stores the counted 4 as its quantity and moves the stock from 10 to 4.
        assertExtrato(produto, ProdutoExtratoTipo.BALANCO, "4", "10", "4");
    }
}
