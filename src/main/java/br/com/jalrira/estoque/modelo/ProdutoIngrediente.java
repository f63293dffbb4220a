/*
 * Records one raw material used in a product, with its unit, a position number, a quantity and a
 * cost. Unlike the component rows of ProdutoComposicao, this class derives nothing: quantity and
 * cost are stored as set, both with four decimal places and both starting at zero.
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

@Entity
public class ProdutoIngrediente implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private Produto produto;
    @ManyToOne
    private MateriaPrima materiaPrima;
    @ManyToOne
    private Unidade unidade;
    /**
     * Position of the ingredient within the product. It has no default and stays null until set,
     * and the class does not check that numbers are unique or contiguous.
     */
    private Integer numeroItem;
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    /**
     * Stored independently of quantidade; changing the quantity does not update it.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal custo = BigDecimal.ZERO;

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

    public MateriaPrima getMateriaPrima() {
        return materiaPrima;
    }

    public void setMateriaPrima(MateriaPrima materiaPrima) {
        this.materiaPrima = materiaPrima;
    }

    public Unidade getUnidade() {
        return unidade;
    }

    public void setUnidade(Unidade unidade) {
        this.unidade = unidade;
    }

    public Integer getNumeroItem() {
        return numeroItem;
    }

    public void setNumeroItem(Integer numeroItem) {
        this.numeroItem = numeroItem;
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
}
