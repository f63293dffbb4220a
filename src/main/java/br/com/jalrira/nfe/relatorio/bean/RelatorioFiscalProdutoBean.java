/*
 * Mutable row holder filled by NotaFiscalServiceImpl.relatorioProdutos, which upper-cases the
 * product name, formats the date as dd/MM/yyyy, prefixes the note number with 'NF-e: ' and turns
 * null amounts into zero.
 */
package br.com.jalrira.nfe.relatorio.bean;

import java.math.BigDecimal;

/**
 * Linha do relatório de produtos das notas / cupons fiscais (nota_fiscal_produtos.jasper).
 */
public class RelatorioFiscalProdutoBean {

    private String produto;
    private BigDecimal quantidade;
    private BigDecimal custo;
    private BigDecimal total;
    /**
     * Held as text rather than a date type, because the filler has already formatted it; an absent
     * date arrives as an empty string.
     */
    private String data;
    private String nota;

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

    public BigDecimal getCusto() {
        return custo;
    }

    public void setCusto(BigDecimal custo) {
        this.custo = custo;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getNota() {
        return nota;
    }

    public void setNota(String nota) {
        this.nota = nota;
    }
}
