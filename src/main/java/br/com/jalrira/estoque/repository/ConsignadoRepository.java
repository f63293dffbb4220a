/*
 * Repository for Consignado that finds one by its pedido or lists the open ones in a date range.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.Consignado;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ConsignadoRepository  extends JpaRepository<Consignado, Long>{

	@Query("SELECT o FROM Consignado o WHERE o.pedido.id = :pedidoId")
	Consignado getByPedido(@Param("pedidoId") Long pedidoId);
	
	/**
	 * Returns consignments that are active, not deleted and not finalized, with dataEmissao
	 * between the two dates inclusive. filtro is matched with like on the client name exactly as
	 * given, and the newest emission comes first.
	 */
	@Query("SELECT o FROM Consignado o WHERE o.ativo = true AND o.excluida  = false AND o.finalizado = FALSE AND (o.dataEmissao between :dataInicio and :dataFinal) and o.cliente.nome like :filtro ORDER BY o.dataEmissao DESC")
	List<Consignado> lista(@Param("dataInicio") LocalDate dataInicio, @Param("dataFinal") LocalDate dataFinal, @Param("filtro") String filtro);
	
}
