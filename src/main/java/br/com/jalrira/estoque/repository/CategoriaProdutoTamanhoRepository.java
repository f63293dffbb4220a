/*
 * Repository for CategoriaProdutoTamanho, with one query for the sizes linked to a category.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.CategoriaProdutoTamanho;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CategoriaProdutoTamanhoRepository extends JpaRepository<CategoriaProdutoTamanho, Long>{

	/**
	 * Returns only the active sizes of the given category, sorted by numeroItem.
	 */
	@Query("SELECT o FROM CategoriaProdutoTamanho o WHERE o.ativo = true AND o.categoriaProduto.id =:categoriaId ORDER BY o.numeroItem")
	List<CategoriaProdutoTamanho> listaCategoriaProdutoTamanhos(@Param("categoriaId") final Long categoriaId);
}
