/*
 * Lists and searches Estado rows ordered by name and finds those pending synchronisation, using
 * explicit JPQL for every method.
 */
package br.com.jalrira.geral.repository;

import br.com.jalrira.geral.modelo.Estado;

import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EstadoRepository extends JpaRepository<Estado, Long> {

    @Query("select o from Estado o order by o.nome")
    public List<Estado> list();

    @Query("select o from Estado o where o.nome like :valor order by o.nome")
    public List<Estado> pesquisa(@Param("valor") String valor);

    /**
     * The Pageable supplies the offset and page size; because this returns a List rather than a
     * Page, no count query runs.
     */
    @Query("select o from Estado o order by o.nome")
    public List<Estado> list(Pageable pageable);

    /**
     * Redeclares the inherited count as an explicit count of ids.
     */
    @Query("select count(o.id) from Estado o")
    public long count();

    /**
     * A null sincronizado is treated like false; results are ordered by id.
     */
    @Query("SELECT o FROM Estado o WHERE o.sincronizado is null OR o.sincronizado = FALSE ORDER BY o.id")
    public List<Estado> sincronizar();

}
