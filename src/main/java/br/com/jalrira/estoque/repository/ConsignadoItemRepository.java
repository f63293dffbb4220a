/*
 * Repository for ConsignadoItem, with lookups by linked pedido item and by parent consignment.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.ConsignadoItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ConsignadoItemRepository  extends JpaRepository<ConsignadoItem, Long>{

	/**
	 * Returns null when no item links to the pedido item, and Spring Data throws if more than one
	 * does.
	 */
	@Query("SELECT o FROM ConsignadoItem o WHERE o.pedidoItem.id = :pedidoItemId")
	ConsignadoItem getByPedidoItem(@Param("pedidoItemId") Long pedidoItemId);
	
	/**
	 * Returns only active items, sorted by numItem.
	 */
	@Query("SELECT o FROM ConsignadoItem o WHERE o.consignado.id = :consignadoId AND o.ativo = true ORDER BY o.numItem")
	List<ConsignadoItem> listaItens(@Param("consignadoId") final long consignadoId);
}
