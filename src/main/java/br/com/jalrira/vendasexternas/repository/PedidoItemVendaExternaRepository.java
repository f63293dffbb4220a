/*
 * Reads the items of external sales orders. One query lists the items of a single order. Two
 * overloaded queries build a per-product sales summary for a date range, counting only orders that
 * are confirmed and not excluded. The second overload also limits the summary to one seller's
 * orders.
 */
package br.com.jalrira.vendasexternas.repository;

import br.com.jalrira.vendasexternas.modelo.PedidoItemVendaExterna;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * Each row from lista is an Object[] of five columns in this order: codigo, descricao, summed
 * quantidade, averaged valorUnitario and summed valorTotal. BETWEEN includes both end dates. AVG
 * is a plain mean of the unit prices and is not weighted by quantity. For example, one unit at 10
 * and three units at 20 average to 15, while 70 / 4 gives 17.5.
 */
@Repository
public interface PedidoItemVendaExternaRepository extends JpaRepository<PedidoItemVendaExterna, Long> {

    // Listar itens do Pedido
    @Query("SELECT o FROM PedidoItemVendaExterna o WHERE o.pedido.id = :pedidoId ORDER BY o.produto.nome")
    List<PedidoItemVendaExterna> list(@Param("pedidoId") Long pedidoId);

    // Listar vendas por produto no período
    @Query(value = "SELECT o.codigo, o.descricao, SUM(o.quantidade), AVG(o.valorUnitario), SUM(o.valorTotal)" +
            " FROM PedidoItemVendaExterna o" +
            " WHERE o.pedido.confirmado = true AND o.pedido.excluido = false AND o.pedido.dataPedido BETWEEN :dataInicio AND :dataFim" +
            " GROUP BY o.produto.id ORDER BY o.produto.nome")
    List<Object[]> lista(@Param("dataInicio") LocalDate dataInicio,
                         @Param("dataFim") LocalDate dataFim);

    // Listar vendas por produto no período filtrando por vendedor
    @Query(value = "SELECT o.codigo, o.descricao, SUM(o.quantidade), AVG(o.valorUnitario), SUM(o.valorTotal)" +
            " FROM PedidoItemVendaExterna o" +
            " WHERE o.pedido.confirmado = true AND o.pedido.excluido = false AND (o.pedido.dataPedido BETWEEN :dataInicio AND :dataFim)" +
            " and o.pedido.vendedor.id = :vendedorId" +
            " GROUP BY o.produto.id ORDER BY o.produto.nome")
    List<Object[]> lista(@Param("dataInicio") LocalDate dataInicio,
                         @Param("dataFim") LocalDate dataFim,
                         @Param("vendedorId") Long vendedorId);
}
