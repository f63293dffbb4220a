/*
 * Spring Data JPA repository for SatCFe coupons with hand-written JPQL queries. One query finds
 * the newest non-cancelled coupon, paged so a caller can take a single row. Two listings cover an
 * emission-date range, one of them also filtering by consumer name, destination CPF/CNPJ or coupon
 * number.
 */
package br.com.jalrira.sat.repository;

import br.com.jalrira.sat.modelo.SatCFe;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Page;
import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface SatCFeRepository extends JpaRepository<SatCFe, Long> {
	
	/**
	 * Sorting by id descending makes page 0 of size 1 the most recently saved coupon that is not
	 * cancelled.
	 */
	@Query("SELECT o FROM SatCFe o WHERE o.cancelado = false ORDER BY o.id DESC")
	Page<SatCFe> getUltimoCupom(@Param("caixaId") long caixaId, Pageable pageable);
	
	/**
	 * The one filtro value is LIKE-matched against all three columns, with no wildcards added
	 * here, so callers include any % themselves. Between is inclusive at both ends, and coupons on
	 * the same date come newest id first.
	 */
	@Query("SELECT o FROM SatCFe o WHERE (o.dataEmissao between :inicio and :fim) "
			+ "and (o.nomeConsumidor like :filtro or o.cpfCnpjDest like :filtro or o.numeroCupom like :filtro) "
			+ "ORDER BY o.dataEmissao DESC, o.id DESC")
	List<SatCFe> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);
	
	@Query("SELECT o FROM SatCFe o WHERE (o.dataEmissao between :inicio and :fim) "
			+ "ORDER BY o.dataEmissao DESC, o.id DESC")
	List<SatCFe> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim);

}
