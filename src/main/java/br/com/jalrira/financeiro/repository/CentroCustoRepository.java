/*
 * Spring Data JPA repository for CentroCusto in which each added read query sees only rows with
 * ativo = true, sorted by nome. setAtivos turns null flags into true, which makes those rows
 * visible to the reads.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.CentroCusto;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CentroCustoRepository extends JpaRepository<CentroCusto, Long> {

	@Query("select o from CentroCusto o WHERE o.ativo = true order by o.nome")
	public List<CentroCusto> list();

	@Query("select o from CentroCusto o where o.ativo = true and o.nome like :valor order by o.nome")
	public List<CentroCusto> pesquisa(@Param("valor") String valor);

	@Query("select o from CentroCusto o where o.ativo = true order by o.nome")
	List<CentroCusto> list(Pageable pageable);

	@Query("select count(o.id) from CentroCusto o where o.ativo = true")
	long count();

	/**
	 * This runs as a JPQL bulk update that bypasses the persistence context, so CentroCusto
	 * entities already loaded keep their old ativo value until they are reloaded.
	 */
	@Modifying
	@Query("UPDATE CentroCusto o SET o.ativo = true WHERE o.ativo is null")
	public void setAtivos();
}
