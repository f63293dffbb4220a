/*
 * Spring Data JPA repository for sale line items, each tied to a sale, a product and its category.
 * It serves per-sale item listings and sales reports aggregated by product, by category, by date
 * range or by cash movement. Every query counts only items with ativo true, and all except
 * getByPedidoItem and the two per-sale listings also drop sales marked excluida.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.VendaProdutoItem;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Extends a custom fragment interface, so Spring combines the query methods declared here with its
 * implementation class.
 */
@Repository
public interface VendaProdutoItemRepository extends JpaRepository<VendaProdutoItem, Long>, VendaProdutoItemRepositoryCustom {


    /**
     * Does not filter on ativo. Returns null when nothing matches, and Spring Data throws if more
     * than one item references the same order item.
     */
    @Query("SELECT o FROM VendaProdutoItem o WHERE o.pedidoItem.id = :pedidoItemId")
    VendaProdutoItem getByPedidoItem(@Param("pedidoItemId") Long pedidoItemId);


    @Query("SELECT o FROM VendaProdutoItem o WHERE o.ativo = true AND o.vendaProduto.id = :vendaProdutoId ORDER BY o.numItem ASC")
    List<VendaProdutoItem> listaPorVenda(@Param("vendaProdutoId") long vendaProdutoId);

    /**
     * Navigating o.produto.categoriaProduto in JPQL yields an inner join, so items whose product
     * has no category are left out.
     */
    @Query("SELECT o FROM VendaProdutoItem o WHERE o.ativo = true AND o.vendaProduto.id = :vendaProdutoId ORDER BY o.produto.categoriaProduto.nome, o.produto.nome ASC")
    List<VendaProdutoItem> listaPorVendaOrderByCategoria(@Param("vendaProdutoId") long vendaProdutoId);


    /**
     * BETWEEN includes both dates. Each row is Object[] {codigo, category name, descricao,
     * unidade, quantity sum, average unit price, total sum}, one per product, largest revenue
     * first. The average is taken over lines: lines at 10 and 12 give 11, whatever their
     * quantities.
     */
    @Query("SELECT o.produto.codigo, o.produto.categoriaProduto.nome, o.descricao, o.unidade, sum(o.quantidade), avg(o.precoUnitario), sum(o.precoTotal) FROM VendaProdutoItem o WHERE o.ativo = true AND (o.vendaProduto.dataEmissao BETWEEN :dataInicio AND :dataFim) AND o.vendaProduto.excluida = false GROUP BY o.produto.id ORDER BY sum(o.precoTotal) DESC")
    List<Object[]> listaVendidos(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim);

    @Query("SELECT o.produto.codigo, o.produto.categoriaProduto.nome, o.descricao, o.unidade, sum(o.quantidade), avg(o.precoUnitario), sum(o.precoTotal) FROM VendaProdutoItem o WHERE o.ativo = true AND o.produto.categoriaProduto.id = :categoriaId AND (o.vendaProduto.dataEmissao BETWEEN :dataInicio AND :dataFim) AND o.vendaProduto.excluida = false GROUP BY o.produto.id ORDER BY sum(o.precoTotal) DESC")
    List<Object[]> listaVendidos(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("categoriaId") long categoriaId);

    /**
     * Rows are {category name, quantity sum, total sum}, one per category.
     */
    @Query("SELECT o.produto.categoriaProduto.nome, sum(o.quantidade), sum(o.precoTotal) FROM VendaProdutoItem o WHERE o.ativo = true AND o.vendaProduto.excluida = false AND (o.vendaProduto.dataEmissao BETWEEN :dataInicio AND :dataFim) GROUP BY o.produto.categoriaProduto.id ORDER BY sum(o.precoTotal) DESC")
    List<Object[]> vendidosCategorias(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim);

    /**
     * SUM over no matching rows yields null, not zero, so callers must handle null.
     */
    @Query("SELECT sum(o.precoTotal) FROM VendaProdutoItem o WHERE o.ativo = true AND (o.vendaProduto.dataEmissao BETWEEN :dataInicio AND :dataFim) AND o.vendaProduto.excluida = false")
    BigDecimal somaVendidos(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim);

    @Query("SELECT sum(o.precoTotal) FROM VendaProdutoItem o WHERE o.ativo = true AND o.produto.categoriaProduto.id = :categoriaId AND (o.vendaProduto.dataEmissao BETWEEN :dataInicio AND :dataFim) AND o.vendaProduto.excluida = false")
    BigDecimal somaVendidos(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim, @Param("categoriaId") long categoriaId);


    /**
     * Grouping also by brinde splits a product into separate rows for gift and non-gift lines.
     * Only faturado sales count. Rows are {category id, descricao, quantity sum, average unit
     * price, total sum, product id}.
     */
    @Query("SELECT o.produto.categoriaProduto.id, o.descricao, sum(o.quantidade), avg(o.precoUnitario), sum(o.precoTotal), o.produto.id FROM VendaProdutoItem o WHERE o.ativo = true AND o.vendaProduto.excluida = false AND o.vendaProduto.movimentoCaixa.id = :movimentoCaixaId AND o.vendaProduto.faturado = true GROUP BY o.produto.id, o.brinde ORDER BY o.produto.nome")
    List<Object[]> listaVendidos(@Param("movimentoCaixaId") Long movimentoCaixaId);

    /**
     * Returns null when the cash movement has no matching items.
     */
    @Query("SELECT sum(o.quantidade) FROM VendaProdutoItem o WHERE o.ativo = true AND o.vendaProduto.excluida = false AND o.vendaProduto.faturado = true AND o.vendaProduto.movimentoCaixa.id = :movimentoCaixaId ORDER BY o.produto.nome")
    Long quantidadeItensVendidos(@Param("movimentoCaixaId") Long movimentoCaixaId);

    /**
     * Averages unit prices per line across the movement, not weighted by quantity.
     */
    @Query("SELECT avg(o.precoUnitario) FROM VendaProdutoItem o WHERE o.ativo = true AND o.vendaProduto.excluida = false AND o.vendaProduto.faturado = true AND o.vendaProduto.movimentoCaixa.id = :movimentoCaixaId ORDER BY o.produto.nome")
    BigDecimal ticketItensVendidos(@Param("movimentoCaixaId") Long movimentoCaixaId);

    /**
     * Lists the product's items newest sale first.
     */
    @Query("SELECT vpi FROM VendaProdutoItem vpi WHERE vpi.vendaProduto.excluida = false AND vpi.ativo = true AND vpi.produto.id = :produtoId ORDER BY vpi.vendaProduto.dataEmissao DESC")
    List<VendaProdutoItem> vendasPorProduto(@Param("produtoId") long produtoId);

}
