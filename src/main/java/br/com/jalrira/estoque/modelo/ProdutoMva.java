/*
 * Keeps a rate per state for a product: each row ties one product to one Estado and a rate. No
 * uniqueness is declared for the product and state pair, so duplicates are not rejected here.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.geral.modelo.Estado;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;

@Entity
public class ProdutoMva implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private Produto produto;
    @ManyToOne
    private Estado estado;
    /**
     * The rate uses two decimal places, against four for quantities and costs elsewhere in the
     * package, and it starts at zero.
     */
    @Column(precision = 19, scale = 2)
    private BigDecimal aliquotaIva = BigDecimal.ZERO;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Estado getEstado() {
        return estado;
    }

    public void setEstado(Estado estado) {
        this.estado = estado;
    }

    public BigDecimal getAliquotaIva() {
        return aliquotaIva;
    }

    public void setAliquotaIva(BigDecimal aliquotaIva) {
        this.aliquotaIva = aliquotaIva;
    }
}
