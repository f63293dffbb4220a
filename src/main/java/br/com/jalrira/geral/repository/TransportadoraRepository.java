/*
 * Mirrors the Cliente name searches for Transportadora. pesquisa keeps only active rows,
 * pesquisaTodos ignores the ativo flag, and the two-argument forms also require an equal
 * municipality id.
 */
package br.com.jalrira.geral.repository;

import br.com.jalrira.geral.modelo.Transportadora;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface TransportadoraRepository extends JpaRepository<Transportadora, Long> {

    /**
     * The pattern is matched against the carrier name; the municipality name is used only for
     * ordering.
     */
    @Query("select o from Transportadora o where o.ativo = true and o.nome like :valor order by o.municipio.nome")
    List<Transportadora> listaPorCidades(@Param("valor") String valor);

    /**
     * Matches the cpf field with LIKE among active rows.
     */
    @Query("select o from Transportadora o where o.ativo = true and o.cpf like :valor")
    List<Transportadora> listaPorCpf(@Param("valor") String cpf);

    /**
     * Unlike the Cliente search, this matches only the name, not the cpf or municipality.
     */
    @Query("select o from Transportadora o where o.ativo = true and o.nome like :valor order by o.nome")
    List<Transportadora> pesquisa(@Param("valor") String valor);

    @Query("select o from Transportadora o where o.municipio.id = :municipioId and o.ativo = true and o.nome like :valor order by o.nome")
    List<Transportadora> pesquisa(@Param("valor") String valor, @Param("municipioId") Long municipioId);

    @Query("select o from Transportadora o where o.nome like :valor order by o.nome")
    List<Transportadora> pesquisaTodos(@Param("valor") String valor);

    @Query("select o from Transportadora o where o.municipio.id = :municipioId and o.nome like :valor order by o.nome")
    List<Transportadora> pesquisaTodos(@Param("valor") String valor, @Param("municipioId") Long municipioId);

}
