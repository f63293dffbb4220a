/*
 * Repository for MarcaProduto with one lookup by name.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.MarcaProduto;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MarcaProdutoRepository extends JpaRepository<MarcaProduto, Long> {

	/**
	 * No wildcards are added, so nome matches exactly unless it carries %; if more than one brand
	 * matches, Spring Data throws rather than picking one.
	 */
	@Query("SELECT o FROM MarcaProduto o WHERE o.nome like :nome")
	public Optional<MarcaProduto> getPorNome(@Param("nome") String nome);
}
