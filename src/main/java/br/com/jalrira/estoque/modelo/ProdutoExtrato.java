/*
 * Records one stock movement of a product: the day, an operation label, free text, the quantity
 * moved, the stock figures before and after, and a kind stored as an enum. The class only holds
 * values. It does not compute the after figure from the before figure and the quantity, and it
 * does not check that they agree, so whoever builds an entry must supply consistent numbers.
 */
package br.com.jalrira.estoque.modelo;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

@Entity
public class ProdutoExtrato implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private Produto produto;
    private LocalDate dataMovimento;
    /**
     * Free-text label kept separate from the enum-typed tipo below; neither is derived from the
     * other.
     */
    private String tipoOperacao;
    private String observacao;
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueAnterior = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal estoqueAtual = BigDecimal.ZERO;
    /**
     * Stored as the constant's name, so renaming a ProdutoExtratoTipo constant leaves stored rows
     * holding a name that no longer matches any constant.
     */
    @Enumerated(EnumType.STRING)
    private ProdutoExtratoTipo tipo;

    /**
     * No-argument constructor required by JPA; entries built this way keep the zero defaults for
     * the three amounts.
     */
    public ProdutoExtrato() {
    }

    /**
     * The argument order differs from the field order: quantidade comes before observacao, and the
     * two stock figures follow. Each argument overwrites its field as given, so passing null
     * replaces the zero defaults.
     */
    public ProdutoExtrato(Produto produto, LocalDate dataMovimento, String tipoOperacao, BigDecimal quantidade,
            String observacao, BigDecimal estoqueAnterior, BigDecimal estoqueAtual, ProdutoExtratoTipo tipo) {
        this.produto = produto;
        this.dataMovimento = dataMovimento;
        this.tipoOperacao = tipoOperacao;
        this.quantidade = quantidade;
        this.observacao = observacao;
        this.estoqueAnterior = estoqueAnterior;
        this.estoqueAtual = estoqueAtual;
        this.tipo = tipo;
    }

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

    public LocalDate getDataMovimento() {
        return dataMovimento;
    }

    public void setDataMovimento(LocalDate dataMovimento) {
        this.dataMovimento = dataMovimento;
    }

    public String getTipoOperacao() {
        return tipoOperacao;
    }

    public void setTipoOperacao(String tipoOperacao) {
        this.tipoOperacao = tipoOperacao;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getEstoqueAnterior() {
        return estoqueAnterior;
    }

    public void setEstoqueAnterior(BigDecimal estoqueAnterior) {
        this.estoqueAnterior = estoqueAnterior;
    }

    public BigDecimal getEstoqueAtual() {
        return estoqueAtual;
    }

    public void setEstoqueAtual(BigDecimal estoqueAtual) {
        this.estoqueAtual = estoqueAtual;
    }

    public ProdutoExtratoTipo getTipo() {
        return tipo;
    }

    public void setTipo(ProdutoExtratoTipo tipo) {
        this.tipo = tipo;
    }
}
