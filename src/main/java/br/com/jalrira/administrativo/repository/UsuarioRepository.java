/*
 * Spring Data access to users, with lookup by login and name-ordered listing and search.
 */
package br.com.jalrira.administrativo.repository;

import br.com.jalrira.administrativo.modelo.Usuario;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface UsuarioRepository extends JpaRepository<Usuario, Long> {

    /**
     * Derived query on the login field; returns null when no user matches.
     */
    public Usuario findByLogin(String login);
    
    @Query("select o from Usuario o order by o.nome")
    List<Usuario> list();
    
    /**
     * The value is bound as given, so callers must add their own % wildcards for a partial match.
     */
    @Query("select o from Usuario o where o.nome like :valor order by o.nome")
    List<Usuario> pesquisa(@Param("valor") String valor);
}
