/*
 * Fetches the carrier of one invoice by its header id; the result is null when none exists, and
 * the call fails if several rows match.
 */
package br.com.jalrira.nfe.repository;

import br.com.jalrira.fiscal.modelo.NFeTransportadora;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NFeTransportadoraRepository extends JpaRepository<NFeTransportadora, Long> {

    @Query("SELECT o FROM NFeTransportadora o WHERE o.nfeCabecalho.id = :nfeId")
    NFeTransportadora get(@Param("nfeId") Long nfeId);    
    
}
