/*
 * Spring Data JPA repository for MovimentoCaixa cash sessions. It finds the open session of a
 * caixa, lists sessions by opening time (optionally for one caixa), and selects the sessions still
 * pending ERP synchronization.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.MovimentoCaixa;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MovimentoCaixaRepository extends JpaRepository<MovimentoCaixa, Long> {
	
	/**
	 * Returns a single entity, so at most one unclosed session per caixa is expected. With none it
	 * returns null, and with several Spring Data throws IncorrectResultSizeDataAccessException.
	 */
	@Query("SELECT o FROM MovimentoCaixa o WHERE o.fechado = false AND o.caixa.id = :caixaId ")
	MovimentoCaixa getCaixaAberto(@Param("caixaId") long caixaId);
	
	@Query("SELECT o FROM MovimentoCaixa o ORDER BY o.dataAbertura DESC ")
	List<MovimentoCaixa> list();
	
	@Query("SELECT o FROM MovimentoCaixa o WHERE o.dataAbertura BETWEEN :dataInicio AND :dataFim ORDER BY o.dataAbertura DESC ")
	List<MovimentoCaixa> list(@Param("dataInicio")LocalDateTime dataInicio, @Param("dataFim")LocalDateTime dataFim);
	
	/**
	 * Limits the date-range listing to one caixa. The range covers dataAbertura only, so closing
	 * time plays no part.
	 */
	@Query("SELECT o FROM MovimentoCaixa o WHERE (o.dataAbertura BETWEEN :dataInicio AND :dataFim) and o.caixa.id = :caixaId ORDER BY o.dataAbertura DESC ")
	List<MovimentoCaixa> lista(@Param("dataInicio") LocalDateTime dataInicio, @Param("dataFim")LocalDateTime dataFim, @Param("caixaId") long caixaId);
	
	/**
	 * A null sincronizadoErp counts as not yet synchronized, the same as false. Results come in
	 * ascending id order.
	 */
	@Query("SELECT o FROM MovimentoCaixa o WHERE o.sincronizadoErp IS NULL OR o.sincronizadoErp = FALSE ORDER BY o.id ")
	List<MovimentoCaixa> listaSincronizarErp();
}
