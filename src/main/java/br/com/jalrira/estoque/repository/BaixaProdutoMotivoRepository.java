/*
 * Repository for BaixaProdutoMotivo with three JPQL listings: all rows by id, active rows by name,
 * and active rows whose name matches a pattern.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.BaixaProdutoMotivo;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface BaixaProdutoMotivoRepository extends JpaRepository<BaixaProdutoMotivo, Long>{

	@Query("SELECT o FROM BaixaProdutoMotivo o ORDER BY o.id")
	List<BaixaProdutoMotivo> listaTodas();

	@Query("SELECT o FROM BaixaProdutoMotivo o WHERE o.ativo = true ORDER BY o.nome")
	List<BaixaProdutoMotivo> list();
	
	/**
	 * valor is bound as given, so the caller must add any % wildcards; without them, "Perda"
	 * matches only a name equal to "Perda".
	 */
	@Query("SELECT o FROM BaixaProdutoMotivo o WHERE o.ativo = true AND o.nome like :valor ORDER BY o.nome")
	List<BaixaProdutoMotivo> pesquisa(@Param("valor") String valor);
	
}
