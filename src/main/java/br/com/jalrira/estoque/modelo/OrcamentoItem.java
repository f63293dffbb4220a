/*
 * Persists one quote line: its Orcamento, an optional source PedidoItem, a Produto, item number,
 * texts, quantity, prices, discount and costs, with timestamps and an active flag. Besides storage
 * it offers four read-only helpers that build display values from the linked product, the pedido
 * item and the notes. These helpers are not columns, since JPA maps fields here, and those that
 * follow a link return a value instead of throwing when the link is null.
 */
package br.com.jalrira.estoque.modelo;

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
public class OrcamentoItem implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private Orcamento orcamento;
    @ManyToOne
    private PedidoItem pedidoItem;
    @ManyToOne
    private Produto produto;
    private Integer numItem;
    private String descricao;
    /**
     * unidade is kept as text on the line, not as a link, so later changes to the product do not
     * alter it.
     */
    private String unidade;
    private String observacao;
    @Column(precision = 19, scale = 4)
    private BigDecimal quantidade = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal precoUnitario = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal precoTotal = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal precoCusto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 4)
    private BigDecimal servicoCusto = BigDecimal.ZERO;
    private LocalDateTime dataMovimento;
    private LocalDateTime dataExclusao;
    /**
     * ativo starts TRUE; dataExclusao is a separate field and is not set when ativo changes.
     */
    private Boolean ativo = Boolean.TRUE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Orcamento getOrcamento() {
        return orcamento;
    }

    public void setOrcamento(Orcamento orcamento) {
        this.orcamento = orcamento;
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

    public Boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public Boolean getServico() {
        // The result is false both when there is no product and when the product's flag is null,
        // because Boolean.TRUE.equals accepts only a true value; so it is never null.
        return produto != null && Boolean.TRUE.equals(produto.getServico());
    }

    public String getCodigoProduto() {
        // An item without a product yields an empty string; otherwise it yields the product's own
        // code as stored.
        return produto == null ? "" : produto.getCodigo();
    }

    /** Vendedor que lancou o item no pedido de origem. */
    public String getFuncionario() {
        // Returns an empty string when the line has no source pedido item or that item has no
        // seller, so a display can show it without null checks.
        if (pedidoItem == null || pedidoItem.getVendedor() == null) {
            return "";
        }
        return pedidoItem.getVendedor().getNome();
    }

    public String getDescricaoCompleta() {
        // Null, empty or blank notes return descricao alone; otherwise the trimmed note is
        // appended in parentheses, so "Bolt" with " steel " gives "Bolt (steel)".
        if (observacao == null || observacao.trim().isEmpty()) {
            return descricao;
        }
        return descricao + " (" + observacao.trim() + ")";
    }
}
