/*
 * Persists one line of a write-off: the product, its description and unit as text, the quantity
 * with unit cost and sale prices, and the line totals. Each row points to its header through
 * baixaProduto. The totals are stored as set by callers and are not computed from quantity and
 * price here.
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
public class BaixaProdutoItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Many items may reference one header. The foreign key lives in this table, and a many-to-one
     * link is loaded eagerly by default in JPA.
     */
    @ManyToOne
    private BaixaProduto baixaProduto;
    @ManyToOne
    private Produto produto;
    private Integer numItem;
    /**
     * Description and unit are plain text columns separate from the linked product, so they keep
     * whatever was recorded even if the product's own data changes.
     */
    private String descricao;
    private String unidade;
    /**
     * Quantity and unit prices keep 4 decimal places while the totals keep 2. For example,
     * quantity 1.5000 at cost 3.3333 gives 4.99995, which has more places than the totalCusto
     * column holds.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal precoCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal precoVenda = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal totalCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal totalVenda = BigDecimal.ZERO;
    /**
     * ativo starts true and excluido false. They are separate flags, and neither setter changes
     * the other.
     */
    private Boolean ativo = true;
    private Boolean excluido = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public BaixaProduto getBaixaProduto() {
        return baixaProduto;
    }

    public void setBaixaProduto(BaixaProduto baixaProduto) {
        this.baixaProduto = baixaProduto;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Integer getNumItem() {
        return numItem;
    }

    public void setNumItem(Integer numItem) {
        this.numItem = numItem;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getPrecoCusto() {
        return precoCusto;
    }

    public void setPrecoCusto(BigDecimal precoCusto) {
        this.precoCusto = precoCusto;
    }

    public BigDecimal getPrecoVenda() {
        return precoVenda;
    }

    public void setPrecoVenda(BigDecimal precoVenda) {
        this.precoVenda = precoVenda;
    }

    public BigDecimal getTotalCusto() {
        return totalCusto;
    }

    public void setTotalCusto(BigDecimal totalCusto) {
        this.totalCusto = totalCusto;
    }

    public BigDecimal getTotalVenda() {
        return totalVenda;
    }

    public void setTotalVenda(BigDecimal totalVenda) {
        this.totalVenda = totalVenda;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }

    /**
     * Returns the linked product's code, or null when no product is set, so callers can read a
     * code without checking produto first.
     */
    public String getCodigo() {
        return produto == null ? null : produto.getCodigo();
    }
}
