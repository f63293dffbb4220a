/*
 * Holds one row of a fiscal report: product code and name, category name, tax situation code, and
 * the average value, quantity and total as BigDecimal.
 */
package br.com.jalrira.nfe.relatorio.bean;

import java.math.BigDecimal;

/**
 * Every field starts null and no setter checks or converts its argument, so a row shows whatever
 * the filler set, including values left unset.
 */
public class RelatorioFiscalDto {

    private String codigo;
    private String produto;
    /**
     * Kept as given, since nothing here derives it from total and quantity. The three are only as
     * consistent as the code that fills them.
     */
    private BigDecimal valorMedio;
    private BigDecimal quantidade;
    private BigDecimal total;
    private String categoriaNome;
    private String cst;

    public String getCodigo() {
        return this.codigo;
    }

    public String getProduto() {
        return this.produto;
    }

    public BigDecimal getValorMedio() {
        return this.valorMedio;
    }

    public BigDecimal getQuantidade() {
        return this.quantidade;
    }

    public BigDecimal getTotal() {
        return this.total;
    }

    public String getCategoriaNome() {
        return this.categoriaNome;
    }

    public String getCst() {
        return this.cst;
    }

    public void setCodigo(final String codigo) {
        this.codigo = codigo;
    }

    public void setProduto(final String produto) {
        this.produto = produto;
    }

    public void setValorMedio(final BigDecimal valorMedio) {
        this.valorMedio = valorMedio;
    }

    public void setQuantidade(final BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

    public void setTotal(final BigDecimal total) {
        this.total = total;
    }

    public void setCategoriaNome(final String categoriaNome) {
        this.categoriaNome = categoriaNome;
    }

    public void setCst(final String cst) {
        this.cst = cst;
    }
}
