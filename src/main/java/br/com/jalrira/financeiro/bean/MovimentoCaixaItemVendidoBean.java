/*
 * Immutable record of one item sold during a cash movement, holding two Long ids, a description
 * and three BigDecimal amounts. Every field is final and set only by the constructor. The argument
 * order places the category id first and the product id last, after the total, so callers must
 * pass them in that order.
 */
package br.com.jalrira.financeiro.bean;

import java.math.BigDecimal;

public class MovimentoCaixaItemVendidoBean {

    private final Long categoria;
    private final String descricao;
    private final BigDecimal quantidade;
    private final BigDecimal valorUnitario;
    private final BigDecimal valorTotal;
    private final Long produto;

    public MovimentoCaixaItemVendidoBean(Long categoria, String descricao, BigDecimal quantidade,
            BigDecimal valorUnitario, BigDecimal valorTotal, Long produto) {
        this.categoria = categoria;
        this.descricao = descricao;
        this.quantidade = quantidade;
        this.valorUnitario = valorUnitario;
        this.valorTotal = valorTotal;
        this.produto = produto;
    }

    public Long getCategoria() {
        return categoria;
    }

    public String getDescricao() {
        return descricao;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }
}
