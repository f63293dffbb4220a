/*
 * Repository for ProdutoMva, keyed by product and state.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.ProdutoMva;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface ProdutoMvaRepository extends JpaRepository<ProdutoMva, Long> {

	/**
	 * Empty Optional when no row matches the pair; more than one match makes the call fail.
	 */
	@Query("SELECT o from ProdutoMva o WHERE o.produto.id = :produtoId AND o.estado.id = :estadoId")
	public Optional<ProdutoMva> get(@Param("produtoId") Long produtoId, @Param("estadoId") Long estadoId);
}
