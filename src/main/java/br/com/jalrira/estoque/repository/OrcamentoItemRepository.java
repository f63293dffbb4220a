/*
 * Repository for OrcamentoItem with lookups by the linked pedido item and by parent budget.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.OrcamentoItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface OrcamentoItemRepository extends JpaRepository<OrcamentoItem, Long> {

	/**
	 * Unlike listaItens this has no ativo filter; it returns null when no item links to the pedido
	 * item and fails if several do.
	 */
	@Query("SELECT o FROM OrcamentoItem o WHERE o.pedidoItem.id = :pedidoItemId")
	public OrcamentoItem getByPedidoItem(@Param("pedidoItemId") Long pedidoItemId);

	/**
	 * The primitive long means no null id; only active items, in numItem order.
	 */
	@Query("SELECT o FROM OrcamentoItem o WHERE o.orcamento.id = :orcamentoId AND o.ativo = true ORDER BY o.numItem")
	public List<OrcamentoItem> listaItens(@Param("orcamentoId") long orcamentoId);
}
