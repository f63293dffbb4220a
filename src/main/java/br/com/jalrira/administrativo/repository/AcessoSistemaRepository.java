/*
 * Plain Spring Data CRUD access to AcessoSistema entities with Long ids.
 */
package br.com.jalrira.administrativo.repository;

import br.com.jalrira.administrativo.modelo.AcessoSistema;

import org.springframework.data.jpa.repository.JpaRepository;

public interface AcessoSistemaRepository extends JpaRepository<AcessoSistema, Long> {
    
}
