/*
 * Spring Data JPA repository for BoletoEmitido that finds boletos with remessa false, looks one up
 * by document number, and lists or totals boletos due in a date range whose client name matches a
 * LIKE pattern.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.BoletoEmitido;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface BoletoEmitidoRepository extends JpaRepository<BoletoEmitido, Long> {

	@Query("SELECT o FROM BoletoEmitido o WHERE o.remessa = false ORDER BY o.id")
	public List<BoletoEmitido> remessa();

	/**
	 * The method returns a single entity, so it gives null when nothing matches, and Spring Data
	 * throws IncorrectResultSizeDataAccessException if the pattern matches more than one row.
	 */
	@Query("SELECT o FROM BoletoEmitido o WHERE o.numeroDocumento like :numeroDocumento")
	public BoletoEmitido get(@Param("numeroDocumento") String numeroDocumento);

	@Query("SELECT o FROM BoletoEmitido o WHERE (o.dataVencimento between :inicio and :fim) and o.cliente.nome like :filtro ORDER BY o.dataVencimento ASC")
	public List<BoletoEmitido> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

	/**
	 * SUM over no matching rows yields null, not zero, and BETWEEN includes both inicio and fim.
	 */
	@Query("SELECT sum(o.valor) FROM BoletoEmitido o WHERE (o.dataVencimento between :inicio and :fim) and o.cliente.nome like :filtro")
	public BigDecimal total(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);
	
}
