/*
 * Plain Spring Data CRUD access to Empresa entities with Long ids.
 */
package br.com.jalrira.administrativo.repository;

import br.com.jalrira.geral.modelo.Empresa;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.stereotype.Repository;

@Repository
public interface EmpresaRepository extends JpaRepository<Empresa, Long> {
    
}
