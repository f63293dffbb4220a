/*
 * Persists one line of a consignment. It holds the product and, when present, the order line it
 * came from, along with description, unit, note, quantity, unit price, discount, line total, two
 * cost figures, and movement and deletion timestamps. The line total is stored as set by callers
 * rather than computed here. Activity is a nullable flag exposed through isAtivo, which treats
 * null as inactive.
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
import java.time.LocalDateTime;

@Entity
public class ConsignadoItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * The consignment, order line and product are each many-to-one foreign keys. The order-line
     * link ties a consignment line to an order item and may be null.
     */
    @ManyToOne
    private Consignado consignado;
    @ManyToOne
    private PedidoItem pedidoItem;
    @ManyToOne
    private Produto produto;
    private Integer numItem;
    private String descricao;
    private String unidade;
    private String observacao;
    /**
     * Quantity and unit price keep 4 decimal places while discount and precoTotal keep 2. For
     * example, 3.0000 × 2.3333 = 6.9999 has more places than precoTotal stores.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal precoUnitario = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal desconto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal precoTotal = BigDecimal.ZERO;
    /**
     * precoCusto and servicoCusto also keep 4 decimal places and default to zero.
     */
    @Column(precision = 19, scale = 4)
    private BigDecimal precoCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal servicoCusto = BigDecimal.ZERO;
    /**
     * dataMovimento and dataExclusao are full timestamps and start null.
     */
    private LocalDateTime dataMovimento;
    private LocalDateTime dataExclusao;
    /**
     * A new item starts active.
     */
    private Boolean ativo = true;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Consignado getConsignado() {
        return consignado;
    }

    public void setConsignado(Consignado consignado) {
        this.consignado = consignado;
    }

    public PedidoItem getPedidoItem() {
        return pedidoItem;
    }

    public void setPedidoItem(PedidoItem pedidoItem) {
        this.pedidoItem = pedidoItem;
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

    public LocalDateTime getDataExclusao() {
        return dataExclusao;
    }

    public void setDataExclusao(LocalDateTime dataExclusao) {
        this.dataExclusao = dataExclusao;
    }

    /**
     * ativo has no plain getter, and reads go through isAtivo.
     */
    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    /**
     * Returns true only when ativo is non-null and true, so a row whose flag was stored as null
     * counts as inactive.
     */
    public boolean isAtivo() {
        return ativo != null && ativo;
    }
}
