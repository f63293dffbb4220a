/*
 * Spring Data access to user profiles, adding a listing sorted by name.
 */
package br.com.jalrira.administrativo.repository;

import br.com.jalrira.administrativo.modelo.UsuarioPerfil;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;

public interface UsuarioPerfilRepository extends JpaRepository<UsuarioPerfil, Long> {
    
    @Query("SELECT o FROM UsuarioPerfil o ORDER BY o.nome")
    List<UsuarioPerfil> lista();
}
