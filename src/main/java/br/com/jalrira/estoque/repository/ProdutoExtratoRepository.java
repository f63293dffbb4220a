/*
 * Repository for ProdutoExtrato, the stock movement history, which adds inventario from
 * ProdutoExtratoRepositoryCustom.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.ProdutoExtrato;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ProdutoExtratoRepository extends JpaRepository<ProdutoExtrato, Long>, ProdutoExtratoRepositoryCustom {

	/**
	 * The whole movement history of the product with no date limit, newest id first.
	 */
	@Query("SELECT o FROM ProdutoExtrato o WHERE o.produto.id = :produtoId ORDER BY o.id DESC")
	public List<ProdutoExtrato> listaPorProduto(@Param("produtoId") Long produtoId);
}
