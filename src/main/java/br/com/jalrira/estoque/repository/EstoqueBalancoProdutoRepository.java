/*
 * Repository for EstoqueBalancoProduto, the product lines of a stock count, with one listing by
 * parent count.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EstoqueBalancoProduto;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EstoqueBalancoProdutoRepository extends JpaRepository<EstoqueBalancoProduto, Long> {

	/**
	 * The primitive long parameter means a null id cannot be passed; it skips soft-deleted lines
	 * and returns the newest id first.
	 */
	@Query("SELECT o FROM EstoqueBalancoProduto o WHERE o.excluido = false AND o.balanco.id = :estoqueBalancoId ORDER BY o.id DESC")
	public List<EstoqueBalancoProduto> lista(@Param("estoqueBalancoId") long estoqueBalancoId);

}
