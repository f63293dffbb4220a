/*
 * JPA entity for one line of a VendedorProdutoLancamento: it links the header and a Produto and
 * keeps its own copy of the product code, description and unit. It also stores a date, a quantity,
 * unit, total and suggested prices, and a deletion flag. Numeric fields start at zero and excluido
 * starts at FALSE, so an item whose values were never set is saved with zeros rather than nulls.
 * No field is derived here; callers set the sequence, the totals and the copies.
 */
package br.com.jalrira.vendasexternas.modelo;

import br.com.jalrira.estoque.modelo.Produto;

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
public class VendedorProdutoLancamentoItem implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private VendedorProdutoLancamento lancamento;

    /**
     * Not assigned in this class; nothing here keeps it unique within a lancamento.
     */
    private Integer sequencia;

    @ManyToOne
    private Produto produto;

    /**
     * These are columns separate from the linked Produto, so they keep whatever was set even if
     * that product later changes.
     */
    private String produtoCodigo;

    private String produtoDescricao;

    private String unidade;

    /**
     * Own column, not read from the header's dataLancamento; nothing keeps the two equal.
     */
    private LocalDate dataLancamento;

    @Column(precision = 15, scale = 3)
    private BigDecimal quantidade = BigDecimal.ZERO;

    @Column(precision = 15, scale = 2)
    private BigDecimal precoUnitario = BigDecimal.ZERO;

    /**
     * Not computed from quantidade and precoUnitario. A 3-decimal quantity times a 2-decimal
     * price, e.g. 0.333 × 1.25 = 0.41625, has more decimals than this column's 2, so the caller
     * decides the rounding.
     */
    @Column(precision = 15, scale = 2)
    private BigDecimal precoTotal = BigDecimal.ZERO;

    @Column(precision = 15, scale = 2)
    private BigDecimal precoSugerido = BigDecimal.ZERO;

    /**
     * Item-level flag defaulting to FALSE, independent of the header's excluido.
     */
    private Boolean excluido = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public VendedorProdutoLancamento getLancamento() {
        return lancamento;
    }

    public void setLancamento(VendedorProdutoLancamento lancamento) {
        this.lancamento = lancamento;
    }

    public Integer getSequencia() {
        return sequencia;
    }

    public void setSequencia(Integer sequencia) {
        this.sequencia = sequencia;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public String getProdutoCodigo() {
        return produtoCodigo;
    }

    public void setProdutoCodigo(String produtoCodigo) {
        this.produtoCodigo = produtoCodigo;
    }

    public String getProdutoDescricao() {
        return produtoDescricao;
    }

    public void setProdutoDescricao(String produtoDescricao) {
        this.produtoDescricao = produtoDescricao;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public LocalDate getDataLancamento() {
        return dataLancamento;
    }

    public void setDataLancamento(LocalDate dataLancamento) {
        this.dataLancamento = dataLancamento;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getPrecoUnitario() {
        return precoUnitario;
    }

    public void setPrecoUnitario(BigDecimal precoUnitario) {
        this.precoUnitario = precoUnitario;
    }

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }

    public void setPrecoTotal(BigDecimal precoTotal) {
        this.precoTotal = precoTotal;
    }

    public BigDecimal getPrecoSugerido() {
        return precoSugerido;
    }

    public void setPrecoSugerido(BigDecimal precoSugerido) {
        this.precoSugerido = precoSugerido;
    }

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }
}
