/*
 * Spring Data JPA repository for NFC-e payments, listing those of one note header.
 */
package br.com.jalrira.nfce.repository;

import br.com.jalrira.nfce.modelo.NFCePagamento;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface NFCePagamentoRepository extends JpaRepository<NFCePagamento, Long> {

    /**
     * Returns an unordered list of the payments linked to the header id, empty when the note has
     * none.
     */
    @Query("SELECT o FROM NFCePagamento o WHERE o.nFCeCabecalho.id = :nfceId")
    List<NFCePagamento> lista(@Param("nfceId") long nfceId);

}
