/*
 * Looks up the GrupoICMS for a state, either by the value held in estado or by the id of estado.
 * Each method returns one entity: null when nothing matches, and an exception when several match.
 */
package br.com.jalrira.nfe.repository;

import br.com.jalrira.fiscal.modelo.GrupoICMS;

import com.fincatto.documentofiscal.DFUnidadeFederativa;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface GrupoICMSRepository extends JpaRepository<GrupoICMS, Long> {

    @Query("select o from GrupoICMS o where o.estado = :ufDestino")
    GrupoICMS get(@Param("ufDestino") DFUnidadeFederativa ufDestino);
    
    @Query("select o from GrupoICMS o where o.estado.id = :estadoId")
    GrupoICMS getById(@Param("estadoId") Long estadoId);
    
}
