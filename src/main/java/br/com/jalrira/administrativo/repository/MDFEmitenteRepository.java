/*
 * Plain Spring Data CRUD access to MDFEmitente entities with Long ids.
 */
package br.com.jalrira.administrativo.repository;

import br.com.jalrira.mdfe.modelo.MDFEmitente;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface MDFEmitenteRepository extends JpaRepository<MDFEmitente, Long>  {
    
}
