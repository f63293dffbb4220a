/*
 * Spring Data repository for MesaAberta keyed by Long, adding a count of cancelled comandas per
 * cash movement and a date-range listing of cancelled comandas.
 */
package br.com.jalrira.food.repository;

import br.com.jalrira.food.modelo.MesaAberta;

import java.util.Date;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;

public interface MesaAbertaRepository extends JpaRepository<MesaAberta, Long> {

    @Query("SELECT COUNT(o.id) FROM MesaAberta o WHERE o.cancelada = TRUE AND o.movimentoCaixa.id = :movimentoCaixaId")
    public Long countComandasCanceladasPorCaixa(@Param("movimentoCaixaId") Long movimentoCaixaId);

    /**
     * DATE() drops the time of dataCancelada and BETWEEN includes both ends. A range from the 1st
     * to the 1st therefore returns every cancellation made that day, oldest first.
     */
    @Query("SELECT o FROM MesaAberta o WHERE o.cancelada = TRUE AND DATE(o.dataCancelada) BETWEEN :dataInicial AND :dataFinal ORDER BY o.dataCancelada")
    public List<MesaAberta> listaCanceladas(@Param("dataInicial") Date dataInicial, @Param("dataFinal") Date dataFinal);
}
