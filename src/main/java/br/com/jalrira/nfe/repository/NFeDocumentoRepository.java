/*
 * Reads and deletes the documents attached to one invoice header; the list comes back in id order
 * and is empty for an unknown header.
 */
package br.com.jalrira.nfe.repository;

import br.com.jalrira.fiscal.modelo.NFeDocumento;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NFeDocumentoRepository extends JpaRepository<NFeDocumento, Long> {

    @Query("SELECT o FROM NFeDocumento o WHERE o.nfeCabecalho.id = :nfeId ORDER BY o.id")
    List<NFeDocumento> list(@Param("nfeId") Long nfeId);

    /**
     * Runs as a bulk JPQL delete: it needs an active transaction, skips entity callbacks and
     * cascades, and leaves entities already loaded unchanged in memory.
     */
    @Modifying
    @Query("DELETE FROM NFeDocumento o WHERE o.nfeCabecalho.id = :nfeId")
    void deleteItens(@Param("nfeId") Long nfeId);
    
}
