/*
 * Spring Data repository for order items whose queries mostly skip items flagged excluido.
 * Deletion sets that flag through deletePedido, and only itensAll and listaCanceladosPorCaixa
 * return flagged items.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.PedidoItem;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PedidoItemRepository extends JpaRepository<PedidoItem, Long> {

	

	/**
	 * Keeps the order's live items whose product belongs to the given promotion, through a
	 * subquery on PromocaoProduto.
	 */
	@Query("SELECT o FROM PedidoItem o WHERE o.pedido.id = :pedidoId AND o.excluido = FALSE AND o.produto.id IN (SELECT p.produto.id FROM PromocaoProduto p WHERE p.promocao.id = :promocaoId)")
	public List<PedidoItem> itensPromocao(@Param("pedidoId") Long pedidoId, @Param("promocaoId") Long promocaoId);

	/**
	 * Sums the quantities of the items itensPromocao returns, and gives null when none match.
	 */
	@Query("SELECT sum(o.quantidade) FROM PedidoItem o WHERE o.pedido.id = :pedidoId AND o.excluido = FALSE AND o.produto.id IN (SELECT p.produto.id FROM PromocaoProduto p WHERE p.promocao.id = :promocaoId)")
	public BigDecimal quantidadeItensPromocao(@Param("pedidoId") Long pedidoId, @Param("promocaoId") Long promocaoId);

	@Query("SELECT o FROM PedidoItem o WHERE o.pedido.id = :pedidoId AND o.excluido = FALSE ORDER BY o.dataMovimento")
	public List<PedidoItem> itens(@Param("pedidoId") Long pedidoId);
	
	@Query("SELECT o FROM PedidoItem o WHERE o.pedido.id = :pedidoId ORDER BY o.dataMovimento")
	public List<PedidoItem> itensAll(@Param("pedidoId") Long pedidoId);
	
	@Query("SELECT COUNT(o.id) FROM PedidoItem o WHERE o.pedido.id = :pedidoId AND o.excluido = false")
	public Long count(@Param("pedidoId") Long pedidoId);

	/**
	 * Expects at most one live item with that number in the order, otherwise the single-result
	 * query fails.
	 */
	@Query("SELECT o FROM PedidoItem o WHERE o.pedido.id = :pedidoId AND o.excluido = false AND o.numItem = :numeroItem")
	public PedidoItem get(@Param("numeroItem") Integer numeroItem, @Param("pedidoId") Long pedidoId);
	
	/**
	 * Flags every item of the order as excluded and keeps the rows, as one bulk update that needs
	 * a running transaction.
	 */
	@Modifying
	@Query("UPDATE PedidoItem o SET o.excluido = TRUE WHERE o.pedido.id = :pedidoId")
	public void deletePedido(@Param("pedidoId") Long pedidoId);
	
	/**
	 * Lists items cancelled one by one within orders of the cash movement that are still active,
	 * in movement order.
	 */
	@Query("SELECT o FROM PedidoItem o WHERE o.pedido.movimentoCaixa.id = :movimentoCaixaId AND o.excluido = TRUE AND o.pedido.excluido = FALSE ORDER BY o.dataMovimento")
	public List<PedidoItem> listaCanceladosPorCaixa(@Param("movimentoCaixaId") Long movimentoCaixaId);
	


}
