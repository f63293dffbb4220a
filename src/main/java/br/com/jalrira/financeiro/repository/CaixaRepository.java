/*
 * Spring Data JPA repository for Caixa whose one added query lists rows sorted by nome, treating a
 * null ativo flag the same as true.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.Caixa;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface CaixaRepository extends JpaRepository<Caixa, Long> {

	@Query("SELECT o FROM Caixa o WHERE o.ativo = true or o.ativo is null ORDER BY o.nome")
	public List<Caixa> listaAtivos();

}
