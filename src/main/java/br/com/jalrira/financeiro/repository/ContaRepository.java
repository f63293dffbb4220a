/*
 * Spring Data JPA repository for Conta, sorted by nome. The unpaged list and the name search
 * return only rows with ativo = true, while the paged list and the count cover every row, active
 * or not.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.Conta;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ContaRepository extends JpaRepository<Conta, Long> {

	@Query("select o from Conta o where o.ativo = true order by o.nome")
	public List<Conta> list();

	@Query("select o from Conta o where o.ativo = true and o.nome like :valor order by o.nome")
	public List<Conta> pesquisa(@Param("valor") String valor);

	@Query("select o from Conta o order by o.nome")
	List<Conta> list(Pageable pageable);

	@Query("select count(o.id) from Conta o")
	long count();

}
