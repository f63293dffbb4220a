/*
 * Spring Data JPA repository for the NFC-e issuer, fetched by its note header id.
 */
package br.com.jalrira.nfce.repository;

import br.com.jalrira.nfce.modelo.NFCeEmitente;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NFCeEmitenteRepository extends JpaRepository<NFCeEmitente, Long> {

    /**
     * This single-result query gives null when nothing matches and an exception when several rows
     * match.
     */
    @Query("SELECT o FROM NFCeEmitente o WHERE o.nFCeCabecalho.id = :nfceId")
    NFCeEmitente get(@Param("nfceId") long nfceId);

}
