/*
 * Persists one payment line of a CF-e SAT coupon: the payment form and the amount paid with it.
 * Several rows may point to the same coupon, one per form used.
 */
package br.com.jalrira.sat.modelo;

import br.com.jalrira.financeiro.modelo.FormaPagamento;
import java.io.Serializable;
import java.math.BigDecimal;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class SatCFePagamento implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private SatCFe cfe;
    /**
     * Stored by constant name, so reordering FormaPagamento is harmless, but renaming a constant
     * leaves existing rows unmappable.
     */
    @Enumerated(EnumType.STRING)
    private FormaPagamento formaPagamento;
    /**
     * Amount for this form alone; the column precision is left to the provider.
     */
    private BigDecimal valor;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SatCFe getCfe() {
        return cfe;
    }

    public void setCfe(SatCFe cfe) {
        this.cfe = cfe;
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
}
