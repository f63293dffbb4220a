/*
 * Lists the events of one invoice header in ascending dataEvento order, so the earliest comes
 * first; an unknown header yields an empty list.
 */
package br.com.jalrira.nfe.repository;

import br.com.jalrira.fiscal.modelo.NFeEvento;

import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NFeEventoRepository extends JpaRepository<NFeEvento, Long> {

    @Query("SELECT o FROM NFeEvento o WHERE o.nfeCabecalho.id = :nfeId ORDER BY o.dataEvento")
    List<NFeEvento> lista(@Param("nfeId") Long nfeId);
    
}
