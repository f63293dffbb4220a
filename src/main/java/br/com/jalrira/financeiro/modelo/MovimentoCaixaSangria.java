/*
 * JPA entity for a single sangria entry of a cash session, with a payment form, an amount and a
 * description. The field named caixa holds a MovimentoCaixa, so the join points at the session and
 * not at a Caixa. Saving an entry does not change the session's sangria total; that total is set
 * separately on MovimentoCaixa.
 */
package br.com.jalrira.financeiro.modelo;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;

@Entity
public class MovimentoCaixaSangria implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Typed MovimentoCaixa despite its name; the default join column follows the field name caixa.
     */
    @ManyToOne
    private MovimentoCaixa caixa;

    @Enumerated(EnumType.STRING)
    private FormaPagamento formaPagamento;

    private BigDecimal valor = BigDecimal.ZERO;

    private String descricao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public MovimentoCaixa getCaixa() {
        return caixa;
    }

    public void setCaixa(MovimentoCaixa caixa) {
        this.caixa = caixa;
    }

    public FormaPagamento getFormaPagamento() {
        return formaPagamento;
    }

    public void setFormaPagamento(FormaPagamento formaPagamento) {
        this.formaPagamento = formaPagamento;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }
}
