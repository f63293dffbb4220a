/*
 * Spring Data access to the actions stored under a profile item, with listing and bulk removal by
 * the item's id.
 */
package br.com.jalrira.administrativo.repository;

import br.com.jalrira.administrativo.modelo.UsuarioPerfilItemAcao;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UsuarioPerfilItemAcaoRepository extends JpaRepository<UsuarioPerfilItemAcao, Long> {
    
    /**
     * Ordered by id, so actions come back in insertion order of their generated keys.
     */
    @Query("SELECT o FROM UsuarioPerfilItemAcao o WHERE o.perfilItem.id = :perfilItemId ORDER BY o.id")
    List<UsuarioPerfilItemAcao> lista(@Param("perfilItemId") Long perfilItemId);
    
    /**
     * Takes the parent item's id, not an action's own id; as a bulk JPQL delete it must run inside
     * a transaction and skips entities already loaded in the persistence context.
     */
    @Modifying
    @Query("DELETE FROM UsuarioPerfilItemAcao o WHERE o.perfilItem.id = :perfilItemId")
    void delete(@Param("perfilItemId") Long perfilItemId);
    
}
