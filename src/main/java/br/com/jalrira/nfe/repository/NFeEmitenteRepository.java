/*
 * Fetches the issuer record of one invoice by its header id; the result is null if none exists,
 * and the call fails if several match.
 */
package br.com.jalrira.nfe.repository;

import br.com.jalrira.fiscal.modelo.NFeEmitente;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NFeEmitenteRepository extends JpaRepository<NFeEmitente, Long> {

    @Query("SELECT o FROM NFeEmitente o WHERE o.nfeCabecalho.id = :nfeId")
    NFeEmitente get(@Param("nfeId") Long nfeId);    
    
}
