/*
 * Repository for ProdutoComplemento with one unfiltered listing.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.ProdutoComplemento;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ProdutoComplementoRepository extends JpaRepository<ProdutoComplemento, Long> {

	/**
	 * Returns every row with no filter, sorted by id.
	 */
	@Query("SELECT o FROM ProdutoComplemento o ORDER BY o.id")
	public List<ProdutoComplemento> listaTodos();
}
