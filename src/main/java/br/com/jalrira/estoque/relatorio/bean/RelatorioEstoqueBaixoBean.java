/*
 * Turns a Produto into one row of a low-stock report. The constructor copies the code, the
 * upper-cased name, the current and minimum stock and the last cost, then works out the shortfall
 * and what it costs to make up. The setters replace single values only and never recompute
 * diferenca or total.
 */
package br.com.jalrira.estoque.relatorio.bean;

import br.com.jalrira.estoque.modelo.Produto;

import java.math.BigDecimal;
import java.math.RoundingMode;

public class RelatorioEstoqueBaixoBean {

    private String codigo;
    private String produto;
    private BigDecimal estoqueAtual;
    private BigDecimal estoqueMinimo;
    private BigDecimal diferenca;
    private BigDecimal ultimoCusto;
    private BigDecimal total;

    public RelatorioEstoqueBaixoBean(Produto produto) {
        codigo = produto.getCodigo();
        // A null name throws NullPointerException here, so every Produto passed in needs a name.
        this.produto = produto.getNome().toUpperCase();
        estoqueAtual = produto.getEstoqueAtual();
        estoqueMinimo = produto.getEstoqueMinimo();
        ultimoCusto = produto.getUltimoCusto();
        // Shortfall is minimum minus current, e.g. minimum 10 and current 4 give 6; stock above
        // the minimum gives a negative value, and a null in either amount throws.
        diferenca = estoqueMinimo.subtract(estoqueAtual);
        // Cost of the shortfall, rounded to two decimals with half-even rounding, e.g. 6 × 2.345 =
        // 14.070 → 14.07, while a tie such as 0.125 goes to 0.12.
        total = diferenca.multiply(ultimoCusto).setScale(2, RoundingMode.HALF_EVEN);
    }

    public String getCodigo() {
        return codigo;
    }

    public String getProduto() {
        return produto;
    }

    public BigDecimal getEstoqueAtual() {
        return estoqueAtual;
    }

    public BigDecimal getEstoqueMinimo() {
        return estoqueMinimo;
    }

    public BigDecimal getDiferenca() {
        return diferenca;
    }

    public BigDecimal getUltimoCusto() {
        return ultimoCusto;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setCodigo(final String codigo) {
        this.codigo = codigo;
    }

    public void setProduto(final String produto) {
        this.produto = produto;
    }

    public void setEstoqueAtual(final BigDecimal estoqueAtual) {
        this.estoqueAtual = estoqueAtual;
    }

    public void setEstoqueMinimo(final BigDecimal estoqueMinimo) {
        this.estoqueMinimo = estoqueMinimo;
    }

    public void setDiferenca(final BigDecimal diferenca) {
        this.diferenca = diferenca;
    }

    public void setUltimoCusto(final BigDecimal ultimoCusto) {
        this.ultimoCusto = ultimoCusto;
    }

    public void setTotal(final BigDecimal total) {
        this.total = total;
    }
}
