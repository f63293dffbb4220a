/*
 * Fetches the vehicle of one invoice by its header id; the result is null if absent, and the call
 * fails if several rows match.
 */
package br.com.jalrira.nfe.repository;

import br.com.jalrira.fiscal.modelo.NFeVeiculo;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface NFeVeiculoRepository extends JpaRepository<NFeVeiculo, Long> {

    @Query("SELECT o FROM NFeVeiculo o WHERE o.nfeCabecalho.id = :nfeId")
    NFeVeiculo get(@Param("nfeId") Long nfeId);    
    
}
