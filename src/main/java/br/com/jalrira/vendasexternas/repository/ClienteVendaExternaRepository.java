/*
 * Spring Data JPA repository for ClienteVendaExterna entities keyed by Long. Besides the inherited
 * CRUD methods, it adds one JPQL query that returns only the clients whose confirmado flag is
 * false, sorted alphabetically by nome.
 */
package br.com.jalrira.vendasexternas.repository;

import br.com.jalrira.vendasexternas.modelo.ClienteVendaExterna;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ClienteVendaExternaRepository extends JpaRepository<ClienteVendaExterna, Long> {

    // Listar clientes não confirmados
    @Query("SELECT o FROM ClienteVendaExterna o WHERE o.confirmado = false ORDER BY o.nome")
    List<ClienteVendaExterna> list();
}
