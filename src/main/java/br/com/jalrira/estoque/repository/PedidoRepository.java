/*
 * Repository for Pedido with the open order of a comanda and the cancelled orders of a cash
 * movement.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.Pedido;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface PedidoRepository extends JpaRepository<Pedido, Long> {

	/**
	 * The single open order of a comanda, meaning not finalized and not excluded; two open orders
	 * for one comanda make the call fail.
	 */
	@Query("SELECT o FROM Pedido o WHERE o.comanda.id = :comandaId AND o.finalizado = false AND o.excluido = FALSE")
	public Pedido getByComanda(@Param("comandaId") long comandaId);
	
	/**
	 * Keeps only excluded orders, the opposite of the filter in getByComanda.
	 */
	@Query("SELECT o FROM Pedido o WHERE o.movimentoCaixa.id = :movimentoCaixaId AND o.excluido = TRUE")
	public List<Pedido> pedidosCancelados(@Param("movimentoCaixaId") Long movimentoCaixaId);

}
