/*
 * Plain mutable holder for one statement row, with text fields for date, code, product and
 * operation and BigDecimal fields for stock before, stock after and quantity. Each field has a
 * getter and a setter, with no checks or logic between them.
 */
package br.com.jalrira.estoque.bean;

import java.math.BigDecimal;

public class ProdutoExtratoDto {

    /**
     * Kept as a String rather than a date type, so this class cannot sort or compare rows
     * chronologically.
     */
    private String dataEmissao;
    private String codigo;
    private String produto;
    private String operacao;
    /**
     * Nothing here ties estoqueAnterior, quantidade and estoqueAtual together, so whoever fills
     * the object must keep them consistent.
     */
    private BigDecimal estoqueAtual;
    private BigDecimal estoqueAnterior;
    private BigDecimal quantidade;

    public String getDataEmissao() {
        return dataEmissao;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getProduto() {
        return produto;
    }

    public String getOperacao() {
        return operacao;
    }

    public BigDecimal getEstoqueAtual() {
        return estoqueAtual;
    }

    public BigDecimal getEstoqueAnterior() {
        return estoqueAnterior;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public void setDataEmissao(final String dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public void setCodigo(final String codigo) {
        this.codigo = codigo;
    }

    public void setProduto(final String produto) {
        this.produto = produto;
    }

    public void setOperacao(final String operacao) {
        this.operacao = operacao;
    }

    public void setEstoqueAtual(final BigDecimal estoqueAtual) {
        this.estoqueAtual = estoqueAtual;
    }

    public void setEstoqueAnterior(final BigDecimal estoqueAnterior) {
        this.estoqueAnterior = estoqueAnterior;
    }

    public void setQuantidade(final BigDecimal quantidade) {
        this.quantidade = quantidade;
    }

}
