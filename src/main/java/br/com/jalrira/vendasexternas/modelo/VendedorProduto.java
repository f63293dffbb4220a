/*
 * JPA entity for a product's stock held by one vendor. It links Vendedor and Produto and copies
 * the product's code, description, category and unit. It also carries the vendor's and the
 * company's stock, the minimum stock, cost and sale prices, the allowed discount and two flags.
 * VendedorProdutoBean reads estoqueAtual and precoVenda to compute report totals. No setter
 * updates sincronizado or ultimaAlteracao, so callers must maintain both.
 */
package br.com.jalrira.vendasexternas.modelo;

import br.com.jalrira.estoque.modelo.Produto;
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
public class VendedorProduto implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The uuid is stored as given, with no uniqueness enforced here.
     */
    private String uuid;

    @ManyToOne
    private Vendedor vendedor;

    /**
     * The product link sits beside copied text fields, so the descriptive columns can differ from
     * the current Produto.
     */
    @ManyToOne
    private Produto produto;

    private String codigo;

    private String descricao;

    private String categoria;

    private String unidade;

    /**
     * Stock quantities keep 3 decimals and prices keep 2; a null quantity or price is treated as
     * zero by VendedorProdutoBean.
     */
    @Column(precision = 15, scale = 3)
    private BigDecimal estoqueAtual = BigDecimal.ZERO;

    @Column(precision = 15, scale = 3)
    private BigDecimal estoqueEmpresa = BigDecimal.ZERO;

    @Column(precision = 15, scale = 3)
    private BigDecimal estoqueMinimo = BigDecimal.ZERO;

    @Column(precision = 15, scale = 2)
    private BigDecimal precoCusto = BigDecimal.ZERO;

    @Column(precision = 15, scale = 2)
    private BigDecimal precoVenda = BigDecimal.ZERO;

    /**
     * The allowed discount is stored as given; nothing here checks sale prices against it.
     */
    @Column(precision = 15, scale = 2)
    private BigDecimal descontoPermitido = BigDecimal.ZERO;

    /**
     * The flags default to FALSE for new objects but are nullable columns, so loaded rows may hold
     * null.
     */
    private Boolean prontaEntrega = Boolean.FALSE;

    /**
     * Changing a field does not reset this flag to FALSE; the code that edits the row must do
     * that.
     */
    private Boolean sincronizado = Boolean.FALSE;

    /**
     * The setters do not stamp this field; it stays null until a caller sets it.
     */
    private LocalDateTime ultimaAlteracao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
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

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
    }

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public BigDecimal getEstoqueAtual() {
        return estoqueAtual;
    }

    public void setEstoqueAtual(BigDecimal estoqueAtual) {
        this.estoqueAtual = estoqueAtual;
    }

    public BigDecimal getEstoqueEmpresa() {
        return estoqueEmpresa;
    }

    public void setEstoqueEmpresa(BigDecimal estoqueEmpresa) {
        this.estoqueEmpresa = estoqueEmpresa;
    }

    public BigDecimal getEstoqueMinimo() {
        return estoqueMinimo;
    }

    public void setEstoqueMinimo(BigDecimal estoqueMinimo) {
        this.estoqueMinimo = estoqueMinimo;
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

    public BigDecimal getDescontoPermitido() {
        return descontoPermitido;
    }

    public void setDescontoPermitido(BigDecimal descontoPermitido) {
        this.descontoPermitido = descontoPermitido;
    }

    public Boolean getProntaEntrega() {
        return prontaEntrega;
    }

    public void setProntaEntrega(Boolean prontaEntrega) {
        this.prontaEntrega = prontaEntrega;
    }

    public Boolean getSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(Boolean sincronizado) {
        this.sincronizado = sincronizado;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }
}
