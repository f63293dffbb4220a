/*
 * Spring Data access to Configuracao, with a query that loads it as a single record.
 */
package br.com.jalrira.administrativo.repository;

import br.com.jalrira.administrativo.modelo.Configuracao;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.stereotype.Repository;

@Repository
public interface ConfiguracaoRepository extends JpaRepository<Configuracao, Long>  {
    /**
     * No filter: an empty table yields null, and more than one row makes Spring Data throw.
     */
    @Query("SELECT o FROM Configuracao o ")
    Configuracao load();
}
