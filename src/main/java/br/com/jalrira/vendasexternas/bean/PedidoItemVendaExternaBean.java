/*
 * Mutable row for the external-sales products report, holding a product's code, name, quantity
 * sold, average value and total, filled entirely through setters.
 */
package br.com.jalrira.vendasexternas.bean;

import java.math.BigDecimal;

/**
 * Produto vendido nas vendas externas do período (relatório vendas externas - produtos).
 */
public class PedidoItemVendaExternaBean {

    private String codigo;
    private String produto;
    /**
     * The numeric fields start at zero so a row with only code and name still prints zeros, but
     * the setters accept null. Nothing here derives valorMedio from valorTotal and quantidade;
     * whoever fills the bean keeps them consistent.
     */
    private BigDecimal quantidade = BigDecimal.ZERO;
    private BigDecimal valorMedio = BigDecimal.ZERO;
    private BigDecimal valorTotal = BigDecimal.ZERO;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getProduto() {
        return produto;
    }

    public void setProduto(String produto) {
        this.produto = produto;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setQuantidade(BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public BigDecimal getValorMedio() {
        return valorMedio;
    }

    public void setValorMedio(BigDecimal valorMedio) {
        this.valorMedio = valorMedio;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }
}
