/*
 * Read-only Gson target for one item of a server order: line number, local product id, code,
 * description, unit, quantity, unit price, discount, total and note. There are no setters or
 * constructors, so only deserialization fills it.
 */
package br.com.jalrira.vendasexternas.dto;

import java.math.BigDecimal;

/**
 * Item de um pedido de venda externa vindo do servidor (produtoId: id do produto local).
 */
public class PedidoVendaExternaItemDto {

    private Integer numero;
    private Long produtoId;
    private String codigo;
    private String descricao;
    private String unidade;
    /**
     * The zero defaults hold only when a key is missing from the JSON; an explicit null leaves the
     * field null, so callers reading these values can still meet null.
     */
    private BigDecimal quantidade = BigDecimal.ZERO;
    private BigDecimal valorUnitario = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal valorTotal = BigDecimal.ZERO;
    private String observacao;

    public Integer getNumero() {
        return numero;
    }

    public Long getProdutoId() {
        return produtoId;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getUnidade() {
        return unidade;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public BigDecimal getValorUnitario() {
        return valorUnitario;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public String getObservacao() {
        return observacao;
    }
}
