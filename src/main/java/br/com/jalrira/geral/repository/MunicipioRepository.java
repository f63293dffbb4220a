/*
 * Covers Municipio lookups: full and per-state lists, name searches, and single-row lookups by
 * IBGE code, by city with state abbreviation, or by uuid, plus the set awaiting synchronisation.
 * ClienteServiceImpl resolves municipalities with getByIbge during imports, and
 * FornecedorServiceImpl uses getByCidadeUF.
 */
package br.com.jalrira.geral.repository;

import br.com.jalrira.geral.modelo.Municipio;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MunicipioRepository extends JpaRepository<Municipio, Long> {

    @Query("select o from Municipio o order by o.nome")
    public List<Municipio> list();

    @Query("select o from Municipio o where o.estado.id = :estadoId order by o.nome")
    public List<Municipio> list(@Param("estadoId") Long estadoId);

    /**
     * Exact match that returns null when nothing matches; ClienteServiceImpl.importa relies on
     * this null to fall back to a fixed id.
     */
    @Query("select o from Municipio o where o.codigoIBGE = :codigoIBGE ")
    Municipio getByIbge(@Param("codigoIBGE") String codigoIBGE);

    /**
     * Both arguments are LIKE patterns used exactly as given; if more than one municipality
     * matches, Spring Data raises an error instead of returning a row.
     */
    @Query("select o from Municipio o where o.nome like :cidade AND o.estado.sigla like :uf")
    Municipio getByCidadeUF(@Param("cidade") String cidade, @Param("uf") String uf);

    @Query("select o from Municipio o where o.nome like :valor order by o.nome")
    public List<Municipio> pesquisa(@Param("valor") String valor);

    @Query("select o from Municipio o order by o.nome")
    public List<Municipio> list(Pageable pageable);

    @Query("select count(o.id) from Municipio o")
    public long count();

    /**
     * A null sincronizado counts as not yet synchronised.
     */
    @Query("SELECT o FROM Municipio o WHERE o.sincronizado is null OR o.sincronizado = FALSE ORDER BY o.id")
    public List<Municipio> sincronizar();

    @Query("select o from Municipio o where o.uuid = :uuid ")
    Municipio get(@Param("uuid") String uuid);
}
