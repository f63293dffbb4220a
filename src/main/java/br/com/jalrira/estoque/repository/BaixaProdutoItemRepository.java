/*
 * Spring Data JPA repository for BaixaProdutoItem, adding one JPQL lookup of the items of a given
 * BaixaProduto.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.BaixaProdutoItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface BaixaProdutoItemRepository extends JpaRepository<BaixaProdutoItem, Long>{

	/**
	 * Inactive items are left out, and the highest id comes first.
	 */
	@Query("SELECT o FROM BaixaProdutoItem o WHERE o.ativo = true AND o.baixaProduto.id = :baixaProdutoId ORDER BY o.id DESC")
	List<BaixaProdutoItem> lista(@Param("baixaProdutoId") final long baixaProdutoId);
}
