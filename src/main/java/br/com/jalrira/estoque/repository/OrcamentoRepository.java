/*
 * Repository for Orcamento with a lookup by linked pedido and a listing of open budgets.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.Orcamento;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface OrcamentoRepository extends JpaRepository<Orcamento, Long> {

	/**
	 * Returns null when no budget points at the pedido, and fails if more than one does.
	 */
	@Query("SELECT o FROM Orcamento o WHERE o.pedido.id = :pedidoId")
	public Orcamento getByPedido(@Param("pedidoId") Long pedidoId);

	/**
	 * Keeps only active, non-excluded, unfinished budgets whose emission date lies inclusively
	 * between the two dates; filtro is matched against the client name as given, so callers add
	 * their own % wildcards.
	 */
	@Query("SELECT o FROM Orcamento o WHERE o.ativo = true AND o.excluida  = false AND o.finalizado = FALSE AND (o.dataEmissao between :dataInicio and :dataFinal) and o.cliente.nome like :filtro ORDER BY o.dataEmissao DESC")
	public List<Orcamento> lista(@Param("dataInicio") LocalDate dataInicio, @Param("dataFinal") LocalDate dataFinal,
			@Param("filtro") String filtro);
}
