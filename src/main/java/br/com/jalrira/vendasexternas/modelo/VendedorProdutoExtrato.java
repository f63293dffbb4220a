/*
 * JPA entity for one line of a per-seller product stock statement: it ties a Vendedor and a
 * Produto to a movement date, a kind taken from VendedorProdutoExtratoTipo, the moved quantity, a
 * note, and the stock before and after the movement. The full constructor fills every column
 * except the id, which the database assigns on insert. The no-argument constructor lets JPA build
 * instances when loading rows. Nothing here derives one value from another; callers supply all of
 * them.
 */
package br.com.jalrira.vendasexternas.modelo;

import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.geral.modelo.Vendedor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class VendedorProdutoExtrato implements Serializable {

    /**
     * Null until the row is inserted; the identity column then supplies it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Vendedor vendedor;

    @ManyToOne
    private Produto produto;

    private LocalDate dataMovimento;

    /**
     * Saved as the constant's name, so renaming a constant orphans stored rows, while reordering
     * the enum is harmless.
     */
    @Enumerated(EnumType.STRING)
    private VendedorProdutoExtratoTipo tipo;

    /**
     * 15 digits with 3 after the point, so at most 12 integer digits, e.g. 123456789012.345.
     */
    @Column(precision = 15, scale = 3)
    private BigDecimal quantidade;

    private String observacao;

    @Column(precision = 15, scale = 3)
    private BigDecimal estoqueAnterior;

    /**
     * Stock after the movement; nothing in this class checks it against estoqueAnterior and
     * quantidade.
     */
    @Column(precision = 15, scale = 3)
    private BigDecimal estoqueAtual;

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

    public VendedorProdutoExtratoTipo getTipo() {
        return tipo;
    }

    public void setTipo(VendedorProdutoExtratoTipo tipo) {
        this.tipo = tipo;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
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

    public VendedorProdutoExtrato() {
    }

    /**
     * Leaves id null, so persisting the instance inserts a new row.
     */
    public VendedorProdutoExtrato(Vendedor vendedor, Produto produto, LocalDate dataMovimento, VendedorProdutoExtratoTipo tipo,
            BigDecimal quantidade, String observacao, BigDecimal estoqueAnterior, BigDecimal estoqueAtual) {
        this.vendedor = vendedor;
        this.produto = produto;
        this.dataMovimento = dataMovimento;
        this.tipo = tipo;
        this.quantidade = quantidade;
        this.observacao = observacao;
        this.estoqueAnterior = estoqueAnterior;
        this.estoqueAtual = estoqueAtual;
    }
}
