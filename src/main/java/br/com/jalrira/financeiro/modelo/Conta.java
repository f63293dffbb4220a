/*
 * JPA entity for a money account with opening and current balances (both starting at zero), an
 * active flag and a deactivation timestamp. The class only stores these values: it does not update
 * saldoAtual or set dataDesativacao when ativo changes, so callers must keep them consistent.
 */
package br.com.jalrira.financeiro.modelo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
public class Conta implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nome;

    private BigDecimal saldoAbertura = BigDecimal.ZERO;

    /**
     * Held separately from saldoAbertura; nothing here recomputes one from the other.
     */
    private BigDecimal saldoAtual = BigDecimal.ZERO;

    private Boolean ativo = Boolean.TRUE;

    /**
     * Stays null until a caller sets it, independently of the ativo default of true.
     */
    private LocalDateTime dataDesativacao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public BigDecimal getSaldoAbertura() {
        return saldoAbertura;
    }

    public void setSaldoAbertura(BigDecimal saldoAbertura) {
        this.saldoAbertura = saldoAbertura;
    }

    public BigDecimal getSaldoAtual() {
        return saldoAtual;
    }

    public void setSaldoAtual(BigDecimal saldoAtual) {
        this.saldoAtual = saldoAtual;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public LocalDateTime getDataDesativacao() {
        return dataDesativacao;
    }

    public void setDataDesativacao(LocalDateTime dataDesativacao) {
        this.dataDesativacao = dataDesativacao;
    }

    @Override
    public String toString() {
        return nome;
    }
}
