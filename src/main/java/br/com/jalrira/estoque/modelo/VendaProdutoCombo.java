/*
 * One item line of a sale: the product sold, the seller, and text copies of description, unit and
 * note, with quantity, prices, discount, costs and a movement time. No method computes anything.
 * The code that builds the line must fill precoTotal, desconto and the costs consistently, because
 * nothing here keeps precoTotal equal to quantity times unit price minus discount.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.geral.modelo.Vendedor;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class VendaProdutoCombo implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private VendaProduto vendaProduto;
    @ManyToOne
    private Produto produto;
    /**
     * The seller is kept per line, separate from the vendedor of the parent VendaProduto, and it
     * may differ from it.
     */
    @ManyToOne
    private Vendedor vendedor;
    /**
     * descricao and unidade are text rather than links, so later changes to the Produto or Unidade
     * records do not alter what this line shows.
     */
    private String descricao;
    private String unidade;
    private String observacao;
    /**
     * Quantity and unit price use four decimals. desconto and precoTotal declare no precision or
     * scale, so they take the provider's default column size.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal precoUnitario = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal precoTotal = BigDecimal.ZERO;
    /**
     * The cost figures also use four decimals and start at zero, so summing lines that never had a
     * cost set does not meet a null.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal precoCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal servicoCusto = BigDecimal.ZERO;
    /**
     * Not set automatically; it stays null until assigned.
     */
    private LocalDateTime dataMovimento;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public VendaProduto getVendaProduto() {
        return vendaProduto;
    }

    public void setVendaProduto(VendaProduto vendaProduto) {
        this.vendaProduto = vendaProduto;
    }

    public Produto getProduto() {
        return produto;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }

    public Vendedor getVendedor() {
        return vendedor;
    }

    public void setVendedor(Vendedor vendedor) {
        this.vendedor = vendedor;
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

    public BigDecimal getPrecoUnitario() {
        return precoUnitario;
    }

    public void setPrecoUnitario(BigDecimal precoUnitario) {
        this.precoUnitario = precoUnitario;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }

    public void setPrecoTotal(BigDecimal precoTotal) {
        this.precoTotal = precoTotal;
    }

    public BigDecimal getPrecoCusto() {
        return precoCusto;
    }

    public void setPrecoCusto(BigDecimal precoCusto) {
        this.precoCusto = precoCusto;
    }

    public BigDecimal getServicoCusto() {
        return servicoCusto;
    }

    public void setServicoCusto(BigDecimal servicoCusto) {
        this.servicoCusto = servicoCusto;
    }

    public LocalDateTime getDataMovimento() {
        return dataMovimento;
    }

    public void setDataMovimento(LocalDateTime dataMovimento) {
        this.dataMovimento = dataMovimento;
    }
}
