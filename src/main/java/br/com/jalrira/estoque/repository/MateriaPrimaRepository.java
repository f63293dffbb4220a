/*
 * Repository for MateriaPrima in which every declared query skips records whose ativo is false.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.MateriaPrima;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MateriaPrimaRepository extends JpaRepository<MateriaPrima, Long> {

	@Query("select o from MateriaPrima o where o.ativo = true order by o.nome")
	public List<MateriaPrima> list();

	/**
	 * Single-entity return gives null when nothing matches and fails when several codes match.
	 */
	@Query("SELECT o FROM MateriaPrima o WHERE o.ativo = true AND o.codigo like :codigo")
	public MateriaPrima getByCodigo(@Param("codigo") String codigo);
	
	/**
	 * Adds no % and no ordering; the caller supplies wildcards in valor.
	 */
	@Query("SELECT o FROM MateriaPrima o WHERE o.ativo = true AND o.nome like :valor")
	public List<MateriaPrima> pesquisa(@Param("valor") String valor);

	/**
	 * Same filter and order as list.
	 */
	@Query("SELECT o FROM MateriaPrima o WHERE o.ativo = true ORDER BY o.nome")
	public List<MateriaPrima> listaSped();
}
