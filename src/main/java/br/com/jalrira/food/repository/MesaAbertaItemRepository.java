/*
 * Spring Data repository for MesaAbertaItem keyed by Long, adding a count of cancelled items
 * linked to one cash movement id.
 */
package br.com.jalrira.food.repository;

import br.com.jalrira.food.modelo.MesaAbertaItem;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MesaAbertaItemRepository extends JpaRepository<MesaAbertaItem, Long> {

    /**
     * The count arrives as a Long and is 0 when no item matches.
     */
    @Query("SELECT COUNT(o.id) FROM MesaAbertaItem o WHERE o.cancelado = TRUE AND o.movimentoCaixa.id = :movimentoCaixaId")
    public Long countItensCanceladosPorCaixa(@Param("movimentoCaixaId") Long movimentoCaixaId);
}
