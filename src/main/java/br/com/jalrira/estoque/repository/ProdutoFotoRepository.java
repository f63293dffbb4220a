/*
 * Looks up product photos, keeping the one flagged principal apart from the others.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.ProdutoFoto;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProdutoFotoRepository extends JpaRepository<ProdutoFoto, Long> {

	/**
	 * Expects at most one principal photo per product, and returns null when there is none.
	 */
	@Query("SELECT o FROM ProdutoFoto o WHERE o.produto.id = :produtoId AND o.principal = TRUE")
	public ProdutoFoto getPrincipal(@Param("produtoId") Long produtoId);
	
	/**
	 * Picks the non-principal photo with the lowest id, or null if there is none.
	 */
	@Query("SELECT o FROM ProdutoFoto o WHERE o.produto.id = :produtoId AND o.principal = false AND o.id = (SELECT MIN(f.id) FROM ProdutoFoto f WHERE f.produto.id = :produtoId AND f.principal = false)")
	public ProdutoFoto getFoto(@Param("produtoId") Long produtoId);
}
