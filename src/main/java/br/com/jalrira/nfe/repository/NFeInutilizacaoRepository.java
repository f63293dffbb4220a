/*
 * Only the inherited CRUD and paging methods for NFeInutilizacao, keyed by Long.
 */
package br.com.jalrira.nfe.repository;

import br.com.jalrira.fiscal.modelo.NFeInutilizacao;

import org.springframework.data.jpa.repository.JpaRepository;

public interface NFeInutilizacaoRepository extends JpaRepository<NFeInutilizacao, Long> {
    
}
