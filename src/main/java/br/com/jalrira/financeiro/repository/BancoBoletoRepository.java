/*
 * Spring Data JPA repository for BancoBoleto with full and paged listings sorted by bancoTipo, a
 * search on that field, and a row count a caller can pair with the paged listing.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.BancoBoleto;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface BancoBoletoRepository extends JpaRepository<BancoBoleto, Long> {

	@Query("select o from BancoBoleto o order by o.bancoTipo")
	public List<BancoBoleto> list();

	/**
	 * The query adds no wildcards, so the caller supplies them: 'x%' matches values starting with
	 * x, and a value without % or _ must match exactly.
	 */
	@Query("select o from BancoBoleto o where o.bancoTipo like :valor order by o.bancoTipo")
	public List<BancoBoleto> pesquisa(@Param("valor") String valor);

	@Query("select o from BancoBoleto o order by o.bancoTipo")
	List<BancoBoleto> list(Pageable pageable);

	@Query("select count(o.id) from BancoBoleto o")
	long count();

}
