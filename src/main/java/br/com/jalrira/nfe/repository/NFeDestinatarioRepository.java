/*
 * Fetches the recipient of one invoice by its header id. The result is null when none exists, and
 * the call fails if several rows match.
 */
package br.com.jalrira.nfe.repository;

import br.com.jalrira.fiscal.modelo.NFeDestinatario;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NFeDestinatarioRepository extends JpaRepository<NFeDestinatario, Long> {
    
    @Query("SELECT o FROM NFeDestinatario o WHERE o.nfeCabecalho.id = :nfeId")
    NFeDestinatario get(@Param("nfeId") Long nfeId);    
    
}
