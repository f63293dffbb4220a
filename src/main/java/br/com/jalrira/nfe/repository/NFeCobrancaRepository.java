/*
 * Spring Data repository for NFeCobranca rows that belong to an invoice header (nfeCabecalho). It
 * reads them in due-date order and removes all of a header's rows in one bulk statement.
 */
package br.com.jalrira.nfe.repository;

import br.com.jalrira.fiscal.modelo.NFeCobranca;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NFeCobrancaRepository extends JpaRepository<NFeCobranca, Long> {

    /**
     * Sorted by dataVencimento, earliest first. An unknown or null nfeId matches no rows and gives
     * an empty list.
     */
    @Query("SELECT o FROM NFeCobranca o WHERE o.nfeCabecalho.id = :nfeId ORDER BY o.dataVencimento")
    List<NFeCobranca> list(@Param("nfeId") Long nfeId);

    /**
     * A JPQL bulk delete runs directly in the database. It needs an active transaction and does
     * not update entities already loaded.
     */
    @Modifying
    @Query("DELETE FROM NFeCobranca o WHERE o.nfeCabecalho.id = :nfeId")
    void delete(@Param("nfeId") Long nfeId);

    /**
     * Runs the same bulk delete as delete(nfeId).
     */
    @Modifying
    @Query("DELETE FROM NFeCobranca o WHERE o.nfeCabecalho.id = :nfeId")
    void deleteItens(@Param("nfeId") Long nfeId);
}
