/*
 * Maps one component row of a composed product: the product being built, the product used inside
 * it, a unit, and four amounts whose columns are declared with four decimal places. Apart from
 * plain accessors, the only logic is getPrecoCusto, which derives a unit cost from the stored cost
 * and quantity without changing any field.
 */
package br.com.jalrira.estoque.modelo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.math.RoundingMode;

@Entity
public class ProdutoComposicao implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private Produto produto;
    @ManyToOne
    private Produto subProduto;
    @ManyToOne
    private Unidade unidade;
    /**
     * All four amounts start at zero, so a new row reads as an empty component rather than null
     * until its setters run. The setters accept null, and getPrecoCusto tolerates that.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal custo = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal valorUnitario = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal valorTotal = BigDecimal.ZERO;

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

    public Produto getSubProduto() {
        return subProduto;
    }

    public void setSubProduto(Produto subProduto) {
        this.subProduto = subProduto;
    }

    public Unidade getUnidade() {
        return unidade;
    }

    public void setUnidade(Unidade unidade) {
        this.unidade = unidade;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getCusto() {
        return custo;
    }

    public void setCusto(BigDecimal custo) {
        this.custo = custo;
    }

    public BigDecimal getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(BigDecimal valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    // unit cost of the sub product: total cost of the component divided by its quantity
    public BigDecimal getPrecoCusto() {
        // A null cost yields zero, so callers that add or compare the result never receive null.
        if (custo == null) {
            return BigDecimal.ZERO;
        }
        // With no usable quantity the division would throw ArithmeticException, so the stored cost
        // is returned as if the quantity were one.
        if (quantidade == null || quantidade.signum() == 0) {
            return custo;
        }
        // The result is fixed at four decimals with banker's rounding, matching the column scale:
        // cost 10 over quantity 3 gives 3.3333, and cost 2 over 3 gives 0.6667.
        return custo.divide(quantidade, 4, RoundingMode.HALF_EVEN);
    }
}
