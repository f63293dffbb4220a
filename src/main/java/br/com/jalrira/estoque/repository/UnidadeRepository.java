/*
 * Queries units of measure; every listing lookup treats a null ativo as active, so rows without
 * the flag still appear.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.Unidade;

import java.util.List;
import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UnidadeRepository extends JpaRepository<Unidade, Long> {

    /**
     * list sorts by name and listaTodas by id; the filter is otherwise identical.
     */
    @Query("SELECT o FROM Unidade o WHERE (o.ativo = true or o.ativo is null) ORDER BY o.nome")
    List<Unidade> list();

    @Query("SELECT o FROM Unidade o WHERE (o.ativo = true or o.ativo is null) ORDER BY o.id")
    List<Unidade> listaTodas();

    @Query("SELECT o FROM Unidade o WHERE (o.ativo = true or o.ativo is null) and o.nome like :valor ORDER BY o.nome")
    List<Unidade> pesquisa(@Param("valor") String valor);

    /**
     * The sigla is compared with =, so no wildcard matching applies, unlike pesquisa.
     */
    @Query("SELECT o FROM Unidade o WHERE (o.ativo = true or o.ativo is null) and o.sigla = :valor ORDER BY o.nome")
    List<Unidade> getBySigla(@Param("valor") String sigla);


    @Query("SELECT o FROM Unidade o WHERE o.sincronizado = FALSE or o.sincronizado is null ORDER BY o.id")
    List<Unidade> sincronizar();

    /**
     * Empty Optional when no name matches; Spring Data throws if several match. This lookup does
     * not filter on ativo.
     */
    @Query("SELECT o FROM Unidade o WHERE o.nome like :nome")
    Optional<Unidade> sincronizacao(@Param("nome") String nomeUnidade);

}
