/*
 * Spring Data JPA repository for NFC-e item details, listing the items of one note header.
 */
package br.com.jalrira.nfce.repository;

import br.com.jalrira.nfce.modelo.NFCeDetalhe;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NFCeDetalheRepository extends JpaRepository<NFCeDetalhe, Long> {

    /**
     * Returns every detail row linked to the header id, or an empty list if there are none;
     * without ORDER BY the order is unspecified.
     */
    @Query("SELECT o FROM NFCeDetalhe o WHERE o.nFCeCabecalho.id = :nfceId")
    List<NFCeDetalhe> lista(@Param("nfceId") long nfceId);

}
