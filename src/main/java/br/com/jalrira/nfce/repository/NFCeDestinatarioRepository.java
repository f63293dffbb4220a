/*
 * Spring Data JPA repository for NFC-e recipients, looked up by the note header they belong to.
 */
package br.com.jalrira.nfce.repository;

import br.com.jalrira.nfce.modelo.NFCeDestinatario;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NFCeDestinatarioRepository extends JpaRepository<NFCeDestinatario, Long> {

    /**
     * Spring Data returns null when no row matches this single-result query and throws when more
     * than one matches.
     */
    @Query("SELECT o FROM NFCeDestinatario o WHERE o.nfceCabecalho.id = :nfceId")
    NFCeDestinatario get(@Param("nfceId") long nfceId);

}
