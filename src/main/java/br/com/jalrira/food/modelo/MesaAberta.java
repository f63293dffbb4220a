/*
 * JPA entity that links one Comanda and one MovimentoCaixa to an opening time, a total amount and
 * cancellation data. Both links are many-to-one, so the same Comanda can appear in many of these
 * rows. For new objects the total starts at BigDecimal.ZERO and cancelada starts false. The three
 * cancellation fields each have a plain setter, and none of them checks or fills the others.
 */
package br.com.jalrira.food.modelo;

import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
public class MesaAberta implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Comanda comanda;

    @ManyToOne
    private MovimentoCaixa movimentoCaixa;

    private LocalDateTime dataAbertura;

    /**
     * Because the total starts at zero, a fresh object can be added to without a null check. No
     * precision or scale is declared on this column.
     */
    private BigDecimal valorTotal = BigDecimal.ZERO;

    private Boolean cancelada = Boolean.FALSE;

    /**
     * Stays null until its setter is called, and setting cancelada does not fill it.
     */
    private LocalDateTime dataCancelada;

    private String motivoCancelamento;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Comanda getComanda() {
        return comanda;
    }

    public void setComanda(Comanda comanda) {
        this.comanda = comanda;
    }

    public MovimentoCaixa getMovimentoCaixa() {
        return movimentoCaixa;
    }

    public void setMovimentoCaixa(MovimentoCaixa movimentoCaixa) {
        this.movimentoCaixa = movimentoCaixa;
    }

    public LocalDateTime getDataAbertura() {
        return dataAbertura;
    }

    public void setDataAbertura(LocalDateTime dataAbertura) {
        this.dataAbertura = dataAbertura;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    public Boolean getCancelada() {
        return cancelada;
    }

    public void setCancelada(Boolean cancelada) {
        this.cancelada = cancelada;
    }

    public LocalDateTime getDataCancelada() {
        return dataCancelada;
    }

    public void setDataCancelada(LocalDateTime dataCancelada) {
        this.dataCancelada = dataCancelada;
    }

    public String getMotivoCancelamento() {
        return motivoCancelamento;
    }

    public void setMotivoCancelamento(String motivoCancelamento) {
        this.motivoCancelamento = motivoCancelamento;
    }
}
