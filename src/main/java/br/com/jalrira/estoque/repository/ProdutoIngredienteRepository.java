/*
 * Repository for ProdutoIngrediente, linking products to raw materials, with a listing and a bulk
 * delete per product.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.ProdutoIngrediente;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProdutoIngredienteRepository extends JpaRepository<ProdutoIngrediente, Long> {

	/**
	 * Ingredients of one product, sorted by the raw material's name.
	 */
	@Query("SELECT o FROM ProdutoIngrediente o WHERE o.produto.id = :produtoId ORDER BY o.materiaPrima.nome")
	public List<ProdutoIngrediente> listaPorProduto(@Param("produtoId") Long produtoId);

	/**
	 * Bulk delete of every ingredient row of the product; it needs an active transaction and skips
	 * entity lifecycle callbacks.
	 */
	@Modifying
	@Query("DELETE FROM ProdutoIngrediente o WHERE o.produto.id = :produtoId")
	public void delete(@Param("produtoId") Long produtoId);
}
