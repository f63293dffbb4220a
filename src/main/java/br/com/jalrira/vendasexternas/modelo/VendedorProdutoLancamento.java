/*
 * JPA entity for a seller's dated entry with a note, a total value and a deletion flag;
 * VendedorProdutoLancamentoItem rows point at it, and it holds no list of them.
 */
package br.com.jalrira.vendasexternas.modelo;

import br.com.jalrira.geral.modelo.Vendedor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class VendedorProdutoLancamento implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Vendedor vendedor;

    private LocalDate dataLancamento;

    /**
     * Wider than the 255-character JPA default used by unannotated String fields.
     */
    @Column(length = 2000)
    private String observacao;

    /**
     * Starts at zero with two decimals; this class does not sum it from the items.
     */
    @Column(precision = 15, scale = 2)
    private BigDecimal valorTotal = BigDecimal.ZERO;

    /**
     * Defaults to FALSE, so a new row is stored as not deleted; being a Boolean, it may still be
     * set to null.
     */
    private Boolean excluido = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Vendedor getVendedor() {
        return vendedor;
    }

    public void setVendedor(Vendedor vendedor) {
        this.vendedor = vendedor;
    }

    public LocalDate getDataLancamento() {
        return dataLancamento;
    }

    public void setDataLancamento(LocalDate dataLancamento) {
        this.dataLancamento = dataLancamento;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }
}
