/*
 * Holds one day's gross and net sales values as a row of the per-day report that
 * RelatorioVendaProdutoPorDia collects. A row can be built empty and filled through setters, or
 * filled in one step by the three-argument constructor.
 */
package br.com.jalrira.estoque.relatorio.bean;

import java.math.BigDecimal;
import java.time.LocalDate;

/**
 * Classe bean utilizada para relatório de vendas
 */
public class RelatorioVendaProdutoPorDiaBean {

    private LocalDate dia;
    private BigDecimal valorBruto;
    private BigDecimal valorLiquido;

    public RelatorioVendaProdutoPorDiaBean() {
    }

    /**
     * Stores the three arguments as given, with no null or range checks, and does not compare the
     * net value with the gross value.
     */
    public RelatorioVendaProdutoPorDiaBean(LocalDate dia, BigDecimal valorBruto, BigDecimal valorLiquido) {
        this.dia = dia;
        this.valorBruto = valorBruto;
        this.valorLiquido = valorLiquido;
    }

    public LocalDate getDia() {
        return dia;
    }

    public BigDecimal getValorBruto() {
        return valorBruto;
    }

    public BigDecimal getValorLiquido() {
        return valorLiquido;
    }

    public void setDia(final LocalDate dia) {
        this.dia = dia;
    }

    public void setValorBruto(final BigDecimal valorBruto) {
        this.valorBruto = valorBruto;
    }

    public void setValorLiquido(final BigDecimal valorLiquido) {
        this.valorLiquido = valorLiquido;
    }
}
