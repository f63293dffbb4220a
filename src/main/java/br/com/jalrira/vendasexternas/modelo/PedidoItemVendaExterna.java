/*
 * JPA entity for one line of a stored external-sales order. It links to its order and to a local
 * Produto, and keeps its own copy of code, description and unit. It also stores quantity, sale
 * amounts and cost amounts exactly as set: no value is derived here. PedidoVendaExterna holds no
 * collection of items, so an order's lines are reached through this side's pedido field.
 */
package br.com.jalrira.vendasexternas.modelo;

import br.com.jalrira.estoque.modelo.Produto;

import java.io.Serializable;
import java.math.BigDecimal;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class PedidoItemVendaExterna implements Serializable {

    /**
     * The database assigns the id on insert.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * This is the only link between order and item, so deleting or querying items by order goes
     * through this column.
     */
    @ManyToOne
    private PedidoVendaExterna pedido;

    /**
     * The line number is stored as given; nothing here keeps numbers unique or sequential within
     * an order.
     */
    private Integer numero;

    @ManyToOne
    private Produto produto;

    /**
     * Code, description and unit are separate columns from the linked Produto, so they keep their
     * stored values whatever later happens to that product.
     */
    private String codigo;

    private String descricao;

    private String unidade;

    /**
     * The quantity keeps 3 decimals while the monetary columns keep 2; precision 15 leaves 12 and
     * 13 integer digits respectively.
     */
    @Column(precision = 15, scale = 3)
    private BigDecimal quantidade = BigDecimal.ZERO;

    @Column(precision = 15, scale = 2)
    private BigDecimal valorUnitario = BigDecimal.ZERO;

    @Column(precision = 15, scale = 2)
    private BigDecimal desconto = BigDecimal.ZERO;

    /**
     * valorTotal is not computed from quantity, unit price and discount; the code that fills the
     * item must keep them consistent.
     */
    @Column(precision = 15, scale = 2)
    private BigDecimal valorTotal = BigDecimal.ZERO;

    @Column(precision = 15, scale = 2)
    private BigDecimal precoCusto = BigDecimal.ZERO;

    /**
     * totalCusto is likewise stored as set, not derived from precoCusto and quantidade.
     */
    @Column(precision = 15, scale = 2)
    private BigDecimal totalCusto = BigDecimal.ZERO;

    private String observacao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public PedidoVendaExterna getPedido() {
        return pedido;
    }

    public void setPedido(PedidoVendaExterna pedido) {
        this.pedido = pedido;
    }

    public Integer getNumero() {
        return numero;
    }

    public void setNumero(Integer numero) {
        this.numero = numero;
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

    public BigDecimal getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(BigDecimal valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    public BigDecimal getPrecoCusto() {
        return precoCusto;
    }

    public void setPrecoCusto(BigDecimal precoCusto) {
        this.precoCusto = precoCusto;
    }

    public BigDecimal getTotalCusto() {
        return totalCusto;
    }

    public void setTotalCusto(BigDecimal totalCusto) {
        this.totalCusto = totalCusto;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }
}
