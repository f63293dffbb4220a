/*
 * Spring Data JPA repository for CondicaoRecebimento. Its listings, name search and count treat a
 * row as active when ativo is true or null, and each listing sorts by ordem.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface CondicaoRecebimentoRepository extends JpaRepository<CondicaoRecebimento, Long> {

	@Query("select o from CondicaoRecebimento o where (o.ativo is null or o.ativo = true) order by o.ordem")
	public List<CondicaoRecebimento> list();

	@Query("select o from CondicaoRecebimento o where (o.ativo is null or o.ativo = true) and o.nome like :valor order by o.ordem")
	public List<CondicaoRecebimento> pesquisa(@Param("valor") String valor);

	@Query("select o from CondicaoRecebimento o where (o.ativo is null or o.ativo = true) order by o.ordem")
	List<CondicaoRecebimento> list(Pageable pageable);

	@Query("select count(o.id) from CondicaoRecebimento o where (o.ativo is null or o.ativo = true)")
	long count();

	/**
	 * This query ignores ativo, so inactive conditions are also returned while their sincronizado
	 * flag is null or false.
	 */
	@Query("select o from CondicaoRecebimento o where (o.sincronizado is null or o.sincronizado = false) order by o.ordem")
	public List<CondicaoRecebimento> sincronizar();

}
