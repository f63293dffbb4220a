/*
 * Repository for EntradaProdutoItem, with the custom report from
 * EntradaProdutoItemRepositoryCustom and queries by entry and by product.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EntradaProdutoItem;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EntradaProdutoItemRepository extends JpaRepository<EntradaProdutoItem, Long>, EntradaProdutoItemRepositoryCustom {

	/**
	 * Returns the active items of one entry, highest id first.
	 */
	@Query("SELECT o FROM EntradaProdutoItem o WHERE o.ativo = true AND"
			+ " o.entradaProduto.id = :entradaProdutoId " + " ORDER BY o.id DESC")
	List<EntradaProdutoItem> lista(@Param("entradaProdutoId") final long entradaProdutoId);
	
	/**
	 * Returns the suppliers of entries that hold an active item of the product, each once because
	 * rows are grouped by supplier id.
	 */
	@Query("SELECT o.entradaProduto.fornecedor FROM EntradaProdutoItem o WHERE o.ativo = TRUE AND o.produto.id = :produtoId"
			+ " GROUP BY o.entradaProduto.fornecedor.id")
	List<Fornecedor> listaFornecedorPorProduto(@Param("produtoId") final Long produtoId);
}
