/*
 * Spring Data JPA repository for Mensalidade that lists and totals active rows whose integer
 * diaVencimento lies in an inclusive range and whose client name matches a LIKE pattern.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.Mensalidade;

import java.math.BigDecimal;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MensalidadeRepository extends JpaRepository<Mensalidade, Long> {

	/**
	 * Both bounds are inclusive: inicio 5 and fim 10 select days 5 through 10, and an inicio
	 * greater than fim selects nothing.
	 */
	@Query("SELECT o FROM Mensalidade o WHERE o.ativo = true AND o.diaVencimento >= :inicio AND o.diaVencimento <= :fim AND o.cliente.nome like :filtro ORDER BY o.diaVencimento ASC, o.cliente.nome ASC")
	public List<Mensalidade> lista(@Param("inicio") Integer inicio, @Param("fim") Integer fim, @Param("filtro") String filtro);

	/**
	 * Sums valorAtual over the same rows that lista returns, and gives null rather than zero when
	 * no row matches.
	 */
	@Query("SELECT sum(o.valorAtual) FROM Mensalidade o WHERE o.ativo = true AND o.diaVencimento >= :inicio AND o.diaVencimento <= :fim AND o.cliente.nome like :filtro")
	public BigDecimal total(@Param("inicio") Integer inicio, @Param("fim") Integer fim, @Param("filtro") String filtro);

}
