/*
 * Repository for CategoriaProduto, with listings for display and search plus two queries used for
 * synchronization.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.CategoriaProduto;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CategoriaProdutoRepository extends JpaRepository<CategoriaProduto, Long>{

	@Query("SELECT o FROM CategoriaProduto o ORDER BY o.id")
	List<CategoriaProduto> listaTodas();
	
	@Query("SELECT o FROM CategoriaProduto o WHERE o.ativo = true ORDER BY o.nome")
	List<CategoriaProduto> list();
	
	/**
	 * valor is bound as given, so any wildcards must come from the caller.
	 */
	@Query("SELECT o FROM CategoriaProduto o WHERE o.ativo = true AND o.nome like :valor ORDER BY o.nome")
	List<CategoriaProduto> pesquisa(@Param("valor") String valor);
	
	// Sincronizar
	@Query("SELECT o FROM CategoriaProduto o WHERE o.sincronizado = FALSE OR o.sincronizado is null ORDER BY o.id")
	List<CategoriaProduto> sincronizar();
	
	/**
	 * The name is matched with like and no wildcards are added. The Optional is empty when nothing
	 * matches, and Spring Data throws if more than one category matches.
	 */
	@Query("SELECT o FROM CategoriaProduto o WHERE o.nome like :nome")
	Optional<CategoriaProduto> sincroniza(@Param("nome") String nome);
}
