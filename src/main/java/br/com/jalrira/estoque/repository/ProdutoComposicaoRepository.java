/*
 * Repository for ProdutoComposicao, the parts that make up a product, with forward and reverse
 * lookups and a bulk delete.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.ProdutoComposicao;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProdutoComposicaoRepository extends JpaRepository<ProdutoComposicao, Long> {

	/**
	 * The parts of an active product, sorted by the part's name.
	 */
	@Query("SELECT o FROM ProdutoComposicao o WHERE o.produto.ativo = true AND o.produto.id = :produtoId ORDER BY o.subProduto.nome")
	public List<ProdutoComposicao> lista(@Param("produtoId") Long produtoId);
	
	/**
	 * Reverse lookup giving every active product that uses this part.
	 */
	@Query("SELECT o FROM ProdutoComposicao o WHERE o.produto.ativo = true AND o.subProduto.id = :subProdutoId")
	public List<ProdutoComposicao> getCombo(@Param("subProdutoId") Long subProdutoId);

	@Modifying
	@Query("DELETE FROM ProdutoComposicao o WHERE o.produto.id = :produtoId")
	public void delete(@Param("produtoId") Long produtoId);
}
