/*
 * Reads VendaProdutoFaturamento records. lista returns one sale's records in entry-date order; the
 * other queries total valor per condicaoRecebimento. Totals count only sales that are invoiced and
 * not excluded. Each row is an Object[] holding the condition name and the summed value.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface VendaProdutoFaturamentoRepository extends JpaRepository<VendaProdutoFaturamento, Long> {

    @Query("SELECT o FROM VendaProdutoFaturamento o WHERE o.vendaProduto.id = :vendaProdutoId ORDER BY o.dataEntrada")
    List<VendaProdutoFaturamento> lista(@Param("vendaProdutoId") Long vendaProdutoId);

    /**
     * Groups by condition id while selecting its name. listaPorCaixaFood runs this same query for
     * a cash movement.
     */
    @Query("SELECT o.condicaoRecebimento.nome, sum(o.valor) FROM VendaProdutoFaturamento o WHERE o.vendaProduto.excluida = false AND o.vendaProduto.faturado = true AND o.vendaProduto.movimentoCaixa.id = :movimentoCaixaId GROUP BY o.condicaoRecebimento.id")
    List<Object[]> listaPorCaixa(@Param("movimentoCaixaId") Long caixaId);

    @Query("SELECT o.condicaoRecebimento.nome, sum(o.valor) FROM VendaProdutoFaturamento o WHERE o.vendaProduto.excluida = false AND o.vendaProduto.faturado = true AND o.vendaProduto.movimentoCaixa.id = :movimentoCaixaId GROUP BY o.condicaoRecebimento.id")
    List<Object[]> listaPorCaixaFood(@Param("movimentoCaixaId") Long caixaId);

    /**
     * between includes both ends, so sales issued on inicio or fim are counted; rows follow the
     * condition's ordem.
     */
    @Query("SELECT o.condicaoRecebimento.nome, sum(o.valor) FROM VendaProdutoFaturamento o WHERE o.vendaProduto.excluida = false AND o.vendaProduto.faturado = true AND o.vendaProduto.dataEmissao between :inicio and :fim GROUP BY o.condicaoRecebimento.id ORDER BY o.condicaoRecebimento.ordem")
    List<Object[]> listaPorPeriodo(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim);

    /**
     * The same period totals, limited to sales made by one vendedor.
     */
    @Query("SELECT o.condicaoRecebimento.nome, sum(o.valor) FROM VendaProdutoFaturamento o WHERE o.vendaProduto.excluida = false AND o.vendaProduto.faturado = true AND o.vendaProduto.dataEmissao between :inicio and :fim AND o.vendaProduto.vendedor.id = :vendedorId GROUP BY o.condicaoRecebimento.id ORDER BY o.condicaoRecebimento.ordem")
    List<Object[]> listaPorPeriodo(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("vendedorId") Long vendedorId);

}
