/*
 * Mutable row for the external-sales orders report, carrying sale date, client, vendor, receiving
 * condition and the order's total, cost, commission and amount received. Every field is set from
 * outside; the bean computes nothing.
 */
package br.com.jalrira.vendasexternas.bean;

import java.math.BigDecimal;

/**
 * Pedido de venda externa do período (relatório de vendas externas).
 */
public class PedidoVendaExternaBean {

    /**
     * The sale date is a String, so any formatting is done by whoever fills it, and sorting by
     * this field orders text, not dates.
     */
    private String dataVenda;
    private String cliente;
    private String vendedor;
    /**
     * The condition is carried both as id and description;
     * PedidoVendaExternaCondicaoRecebimentoBean uses the same pair for the per-condition totals.
     */
    private Long pagamentoId;
    private String pagamentoDescricao;
    /**
     * The amounts default to zero, so an unset amount adds nothing to report sums, but a setter
     * given null replaces that default with null.
     */
    private BigDecimal valorTotal = BigDecimal.ZERO;
    private BigDecimal custo = BigDecimal.ZERO;
    private BigDecimal comissao = BigDecimal.ZERO;
    private BigDecimal valorRecebido = BigDecimal.ZERO;

    public String getDataVenda() {
        return dataVenda;
    }

    public void setDataVenda(String dataVenda) {
        this.dataVenda = dataVenda;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getVendedor() {
        return vendedor;
    }

    public void setVendedor(String vendedor) {
        this.vendedor = vendedor;
    }

    public Long getPagamentoId() {
        return pagamentoId;
    }

    public void setPagamentoId(Long pagamentoId) {
        this.pagamentoId = pagamentoId;
    }

    public String getPagamentoDescricao() {
        return pagamentoDescricao;
    }

    public void setPagamentoDescricao(String pagamentoDescricao) {
        this.pagamentoDescricao = pagamentoDescricao;
    }

    public BigDecimal getValorTotal() {
        return valorTotal;
    }

    public void setValorTotal(BigDecimal valorTotal) {
        this.valorTotal = valorTotal;
    }

    public BigDecimal getCusto() {
        return custo;
    }

    public void setCusto(BigDecimal custo) {
        this.custo = custo;
    }

    public BigDecimal getComissao() {
        return comissao;
    }

    public void setComissao(BigDecimal comissao) {
        this.comissao = comissao;
    }

    public BigDecimal getValorRecebido() {
        return valorRecebido;
    }

    public void setValorRecebido(BigDecimal valorRecebido) {
        this.valorRecebido = valorRecebido;
    }
}
