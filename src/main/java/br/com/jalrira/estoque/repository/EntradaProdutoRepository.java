/*
 * Spring Data repository for EntradaProduto that combines JpaRepository CRUD with the methods of
 * EntradaProdutoRepositoryCustom and adds two JPQL queries that skip entries flagged excluida.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EntradaProduto;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EntradaProdutoRepository extends JpaRepository<EntradaProduto, Long>, EntradaProdutoRepositoryCustom {

	/**
	 * No wildcards are added to chaveAcesso, so the caller must supply any % it wants; without one
	 * the value must match the whole key.
	 */
	@Query("SELECT o FROM EntradaProduto o WHERE o.excluida = false AND o.nfeChaveAcesso like :chaveAcesso ORDER BY o.id")
	public List<EntradaProduto> listaPorChaveAcesso(@Param("chaveAcesso") String chaveAcesso);
	
	/**
	 * Reaches entries through their non-excluded items of the product, with no DISTINCT, so an
	 * entry appears once per matching item, newest emission date first.
	 */
	@Query("SELECT o.entradaProduto FROM EntradaProdutoItem o WHERE o.produto.id = :produtoId AND o.entradaProduto.excluida = false AND o.excluido = false ORDER BY o.entradaProduto.dataEmissao DESC")
	public List<EntradaProduto> listaPorProduto(@Param("produtoId") Long produtoId);

}
