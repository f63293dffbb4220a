/*
 * Repository for MovimentoCaixaSangria rows. It filters them by the opening time of their cash
 * session (o.caixa.dataAbertura) rather than by any date of their own.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.MovimentoCaixaSangria;

import java.time.LocalDateTime;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MovimentoCaixaSangriaRepository extends JpaRepository<MovimentoCaixaSangria, Long>{

	@Query("SELECT o FROM MovimentoCaixaSangria o WHERE o.caixa.dataAbertura BETWEEN :inicio AND :fim ORDER BY o.id ")
	List<MovimentoCaixaSangria> lista(@Param("inicio") LocalDateTime inicio, @Param("fim")LocalDateTime fim);
	
	/**
	 * descricao is matched with like, so callers add % wildcards for partial matches. Both
	 * overloads sort by id ascending.
	 */
	@Query("SELECT o FROM MovimentoCaixaSangria o WHERE o.caixa.dataAbertura BETWEEN :inicio AND :fim AND o.descricao like :descricao ORDER BY o.id ")
	List<MovimentoCaixaSangria> lista(@Param("inicio") LocalDateTime inicio, @Param("fim")LocalDateTime fim, @Param("descricao") String descricao);
}
