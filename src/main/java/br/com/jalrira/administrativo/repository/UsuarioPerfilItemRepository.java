/*
 * Spring Data access to the items of a user profile, each binding the profile to one permission
 * control.
 */
package br.com.jalrira.administrativo.repository;

import br.com.jalrira.administrativo.modelo.PermissaoControle;
import br.com.jalrira.administrativo.modelo.UsuarioPerfilItem;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface UsuarioPerfilItemRepository extends JpaRepository<UsuarioPerfilItem, Long> {
    
    @Query("SELECT o FROM UsuarioPerfilItem o WHERE o.perfil.id = :perfilId ORDER BY o.id")
    List<UsuarioPerfilItem> lista(@Param("perfilId") Long perfilId);
    
    /**
     * Single result: returns null when the profile lacks that control, and Spring Data throws if
     * two items share it.
     */
    @Query("SELECT o FROM UsuarioPerfilItem o WHERE o.perfil.id = :perfilId AND o.controle = :controle")
    UsuarioPerfilItem get(@Param("perfilId") Long perfilId, @Param("controle") PermissaoControle controle);
}
