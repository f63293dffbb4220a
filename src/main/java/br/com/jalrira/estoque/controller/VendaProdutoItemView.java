/*
 * Mutable holder for one sold-product row: emission date, code, client, quantity, unit price and
 * total, each read and written through a plain getter and setter pair with no checks.
 */
package br.com.jalrira.estoque.controller;

import java.math.BigDecimal;
import java.time.LocalDate;

public class VendaProdutoItemView {

    /**
     * Every field starts null until its setter runs.
     */
    private LocalDate dataEmissao;
    private String codigo;
    private String cliente;
    private BigDecimal quantidade;
    private BigDecimal unitario;
    /**
     * Set on its own; no setter derives it from quantity times unit price, so callers must keep
     * the three consistent.
     */
    private BigDecimal total;

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getCliente() {
        return cliente;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public BigDecimal getUnitario() {
        return unitario;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setDataEmissao(final LocalDate dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public void setCodigo(final String codigo) {
        this.codigo = codigo;
    }

    public void setCliente(final String cliente) {
        this.cliente = cliente;
    }

    public void setQuantidade(final BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public void setUnitario(final BigDecimal unitario) {
        this.unitario = unitario;
    }

    public void setTotal(final BigDecimal total) {
        this.total = total;
    }

}
