/*
 * JPA entity holding a client's charge settings: a receiving condition, a start date, a due day,
 * an initial and a current amount, an active flag and a last-change timestamp. It is plain state
 * with no behavior. New instances start active with both amounts at zero. Nothing here updates
 * ultimaAlteracao or checks diaVencimento.
 */
package br.com.jalrira.financeiro.modelo;

import br.com.jalrira.geral.modelo.Cliente;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
public class Mensalidade implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Cliente cliente;

    @ManyToOne
    private CondicaoRecebimento condicaoRecebimento;

    private LocalDate dataInicio;

    /**
     * An Integer wrapper with no range check in this class, so null, 0 or 31 are all stored as
     * given.
     */
    private Integer diaVencimento;

    /**
     * valorInicial and valorAtual are independent fields, and setting one never changes the other.
     */
    private BigDecimal valorInicial = BigDecimal.ZERO;

    private BigDecimal valorAtual = BigDecimal.ZERO;

    /**
     * New instances start active, but the wrapper can still be set to null.
     */
    private Boolean ativo = Boolean.TRUE;

    private LocalDateTime ultimaAlteracao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public CondicaoRecebimento getCondicaoRecebimento() {
        return condicaoRecebimento;
    }

    public void setCondicaoRecebimento(CondicaoRecebimento condicaoRecebimento) {
        this.condicaoRecebimento = condicaoRecebimento;
    }

    public LocalDate getDataInicio() {
        return dataInicio;
    }

    public void setDataInicio(LocalDate dataInicio) {
        this.dataInicio = dataInicio;
    }

    public Integer getDiaVencimento() {
        return diaVencimento;
    }

    public void setDiaVencimento(Integer diaVencimento) {
        this.diaVencimento = diaVencimento;
    }

    public BigDecimal getValorInicial() {
        return valorInicial;
    }

    public void setValorInicial(BigDecimal valorInicial) {
        this.valorInicial = valorInicial;
    }

    public BigDecimal getValorAtual() {
        return valorAtual;
    }

    public void setValorAtual(BigDecimal valorAtual) {
        this.valorAtual = valorAtual;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }
}
