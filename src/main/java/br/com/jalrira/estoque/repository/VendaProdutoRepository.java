/*
 * Spring Data JPA repository for sales, declaring fixed JPQL queries by annotation and inheriting
 * the runtime-built queries of VendaProdutoRepositoryCustom, whose Impl class Spring Data merges
 * in by naming convention. Most queries skip sales flagged excluida, and many keep only invoiced
 * ones; date ranges use BETWEEN, inclusive at both ends. Each filtro parameter goes straight into
 * LIKE, so callers supply their own wildcards, unlike pesquisa in the custom implementation, which
 * wraps the text itself.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.PedidoStatus;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoTipo;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface VendaProdutoRepository extends JpaRepository<VendaProduto, Long>, VendaProdutoRepositoryCustom {

    /**
     * Returns the sale linked to one order, or null when none is; deleted sales are not filtered
     * out here.
     */
    @Query("SELECT o FROM VendaProduto o WHERE o.pedido.id = :pedidoId")
    public VendaProduto getByPedido(@Param("pedidoId") Long pedidoId);

    /**
     * Invoiced sales of one cash movement, newest first, with id breaking ties between sales of
     * the same day.
     */
    @Query("SELECT o FROM VendaProduto o WHERE o.excluida = false AND o.faturado = true AND o.movimentoCaixa.id = :caixaId ORDER BY o.dataEmissao DESC, o.id DESC")
    public List<VendaProduto> listaPorMovimentoCaixa(@Param("caixaId") long caixaId);

    /**
     * Same as the previous query without the faturado condition, so invoiced and uninvoiced sales
     * both appear.
     */
    @Query("SELECT o FROM VendaProduto o WHERE o.excluida = false AND o.movimentoCaixa.id = :caixaId ORDER BY o.dataEmissao DESC, o.id DESC")
    public List<VendaProduto> listaPorMovimentoCaixaSemFaturar(@Param("caixaId") long caixaId);

    @Query("SELECT o FROM VendaProduto o WHERE o.excluida = false AND o.tipo = :tipo AND o.cliente.nome like :filtro ORDER BY o.id DESC")
    public List<VendaProduto> listaCondicional(@Param("tipo") VendaProdutoTipo tipo, @Param("filtro") String filtro);

    @Query("SELECT o FROM VendaProduto o WHERE o.excluida = false AND o.pedido.pedidoStatus = :pedidoStatus AND o.cliente.nome like :filtro ORDER BY o.id DESC")
    public List<VendaProduto> listaEmEntrega(@Param("pedidoStatus") PedidoStatus pedidoStatus, @Param("filtro") String filtro);

    @Query("SELECT o FROM VendaProduto o WHERE o.excluida = false AND o.faturado = true AND (o.dataEmissao between :inicio and :fim) and o.cliente.nome like :filtro  ORDER BY o.dataEmissao DESC, o.id DESC")
    public List<VendaProduto> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

    /**
     * Overload keyed by client id instead of a name pattern; within a day it sorts by client name
     * rather than id.
     */
    @Query("SELECT o FROM VendaProduto o WHERE o.excluida = false AND o.faturado = true AND (o.dataEmissao between :inicio and :fim) and o.cliente.id = :clienteId  ORDER BY o.dataEmissao DESC, o.cliente.nome ASC")
    public List<VendaProduto> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("clienteId") Long clienteId);

    /**
     * Counterpart of lista for uninvoiced sales.
     */
    @Query("SELECT o FROM VendaProduto o WHERE o.excluida = false AND o.faturado = false AND (o.dataEmissao between :inicio and :fim) and o.cliente.nome like :filtro  ORDER BY o.dataEmissao DESC, o.id DESC")
    public List<VendaProduto> emAberto(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

    /**
     * SUM yields null, not zero, when no sale matches, so callers must handle a null total.
     */
    @Query("SELECT SUM(o.total) FROM VendaProduto o WHERE o.excluida = false AND o.faturado = true AND (o.dataEmissao between :inicio and :fim) and o.cliente.nome like :filtro  ORDER BY o.dataEmissao DESC, o.id DESC")
    BigDecimal total(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

    @Query("SELECT SUM(o.total) FROM VendaProduto o WHERE o.excluida = false AND o.faturado = true AND (o.dataEmissao between :inicio and :fim)")
    BigDecimal total(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim);

    @Query("SELECT o FROM VendaProduto o WHERE o.contaReceber.id = :contaReceberId")
    public VendaProduto getByContaReceber(@Param("contaReceberId") Long contaReceberId);

    @Query("SELECT o FROM VendaProduto o WHERE o.entradaProduto.id = :entradaProdutoId")
    public VendaProduto getByEntradaProduto(@Param("entradaProdutoId") Long entradaProdutoId);

    @Query("SELECT o FROM VendaProduto o WHERE o.nfce.id = :nfceId")
    public VendaProduto getByNFCe(@Param("nfceId") Long nfceId);

    /**
     * One row per emission date holding that day's invoiced total; days with no sales produce no
     * row.
     */
    @Query("SELECT o.dataEmissao, sum(o.total) FROM VendaProduto o WHERE o.excluida = false AND o.faturado = true AND (o.dataEmissao between :inicio and :fim) GROUP BY o.dataEmissao ORDER BY o.dataEmissao")
    List<Object[]> grafico(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim);

    @Modifying
    @Query("UPDATE VendaProduto o SET o.finalizada = true WHERE o.finalizada is null")
    void setFinalizada();

    /**
     * Pageable bounds how many sales from the given date onward come back per call.
     */
    @Query("SELECT o FROM VendaProduto o WHERE o.excluida = false AND o.dataEmissao >= :dataEmissao ORDER BY o.dataEmissao")
    List<VendaProduto> listaAtualizacao(@Param("dataEmissao") LocalDate dataEmissao, Pageable pageable);

    /**
     * A null sincronizadoErp counts as not yet synced; ascending id returns the oldest such sales
     * first.
     */
    @Query("SELECT o FROM VendaProduto o WHERE o.excluida = false AND (o.sincronizadoErp is null or o.sincronizadoErp = false)  ORDER BY o.id ASC")
    List<VendaProduto> listaSincronizarErp(Pageable pageable);

    /**
     * COUNT returns zero when nothing matches, while the average in the next query returns null.
     */
    @Query("SELECT count(o.id) FROM VendaProduto o WHERE o.excluida = false AND o.faturado = true AND o.movimentoCaixa.id = :movimentoCaixaId ORDER BY o.id")
    Long quantidadeVendasPorCaixa(@Param("movimentoCaixaId") long movimentoCaixaId);

    @Query("SELECT avg(o.total) FROM VendaProduto o WHERE o.excluida = false AND o.faturado = true AND o.movimentoCaixa.id = :movimentoCaixaId ORDER BY o.id")
    BigDecimal ticketMedioPorCaixa(@Param("movimentoCaixaId") long movimentoCaixaId);

    /**
     * The subquery picks ids of sales with an active item of the product, so a sale holding
     * several such items still appears once.
     */
    @Query("SELECT o FROM VendaProduto o WHERE o.excluida = false AND o.id in (SELECT vpi.vendaProduto.id FROM VendaProdutoItem vpi WHERE vpi.ativo = true AND vpi.produto.id = :produtoId) ORDER BY o.dataEmissao DESC")
    List<VendaProduto> vendasPorProduto(@Param("produtoId") long produtoId);

    /**
     * With a page of size one this yields the latest sale of the cash movement; deleted sales are
     * skipped, uninvoiced ones are not.
     */
    @Query("SELECT o FROM VendaProduto o WHERE o.excluida = false AND o.movimentoCaixa.id = :movimentoCaixaId ORDER BY o.id DESC")
    List<VendaProduto> getUltimaUpdate(@Param("movimentoCaixaId") Long movimentoCaixaId, Pageable pageable);
}
