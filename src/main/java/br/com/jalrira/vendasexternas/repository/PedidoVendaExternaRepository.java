/*
 * Spring Data JPA repository for external sale orders, using JPQL to fetch one order by uuid or by
 * linked sale id, list non-deleted orders newest first, and list or sum confirmed, non-deleted
 * orders in a date range, optionally for one seller. The period list and both sums share one
 * filter, so a listing and its totals cover the same rows. The filters test excluido = false, so
 * rows where it is null are skipped until setExcluido sets them to false. That bulk update does
 * not refresh entities already loaded, and orders lacking a cost are found through listaCustoNull.
 */
package br.com.jalrira.vendasexternas.repository;

import br.com.jalrira.vendasexternas.modelo.PedidoVendaExterna;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

/**
 * BETWEEN is inclusive, so a range from the 1st to the 31st counts orders dated on both days. The
 * sums return null rather than zero when no order matches, and get and getByVenda return null when
 * no row is found.
 */
@Repository
public interface PedidoVendaExternaRepository extends JpaRepository<PedidoVendaExterna, Long>, PedidoVendaExternaRepositoryCustom {

    // Buscar pedido pelo uuid
    @Query("SELECT o FROM PedidoVendaExterna o WHERE o.uuid = :uuid")
    PedidoVendaExterna get(@Param("uuid") String uuid);

    // Buscar pedido pela venda
    @Query("SELECT o FROM PedidoVendaExterna o WHERE o.vendaProduto.id = :vendaProdutoId")
    PedidoVendaExterna getByVenda(@Param("vendaProdutoId") Long vendaProdutoId);

    // Listar todos os pedidos que não foram excluídos
    @Query("SELECT o FROM PedidoVendaExterna o WHERE o.excluido = false ORDER BY o.dataPedido DESC, o.id DESC")
    List<PedidoVendaExterna> list();

    // Listar pedidos no período
    @Query("SELECT o FROM PedidoVendaExterna o WHERE o.confirmado = true AND o.excluido = false AND (o.dataPedido BETWEEN :dataInicio AND :dataFim) ORDER BY o.dataPedido DESC, o.id DESC")
    List<PedidoVendaExterna> list(@Param("dataInicio") LocalDate dataInicio,
                                  @Param("dataFim") LocalDate dataFim);

    // Totalizar os pedidos do período
    @Query("SELECT sum(o.total) FROM PedidoVendaExterna o WHERE o.confirmado = true AND o.excluido = false AND (o.dataPedido BETWEEN :dataInicio AND :dataFim)")
    BigDecimal total(@Param("dataInicio") LocalDate dataInicio,
                     @Param("dataFim") LocalDate dataFim);

    // Totalizar os custos dos pedidos do período
    @Query("SELECT sum(o.totalCusto) FROM PedidoVendaExterna o WHERE o.confirmado = true AND o.excluido = false AND (o.dataPedido BETWEEN :dataInicio AND :dataFim)")
    BigDecimal totalCusto(@Param("dataInicio") LocalDate dataInicio,
                          @Param("dataFim") LocalDate dataFim);

    // Listar pedidos no período filtrando pelo vendedor
    @Query("SELECT o FROM PedidoVendaExterna o WHERE o.confirmado = true AND o.excluido = false AND o.vendedor.id = :vendedorId AND (o.dataPedido BETWEEN :dataInicio AND :dataFim) ORDER BY o.dataPedido DESC, o.id DESC")
    List<PedidoVendaExterna> list(@Param("dataInicio") LocalDate dataInicio,
                                  @Param("dataFim") LocalDate dataFim,
                                  @Param("vendedorId") Long vendedorId);

    // Setar o campo excluído nos pedidos em que está nulo
    @Modifying
    @Query("UPDATE PedidoVendaExterna o SET o.excluido = false WHERE o.excluido is null")
    void setExcluido();

    // Listar pedidos com custos nulos
    @Query("SELECT o FROM PedidoVendaExterna o WHERE o.totalCusto is null")
    List<PedidoVendaExterna> listaCustoNull();
}
