/*
 * Carries one row of an inventory report: four text columns (code, product, category, unit) and
 * three BigDecimal amounts (stock, unit value, total cost). A caller builds it with the implicit
 * no-argument constructor, fills it through the setters and reads it back through the getters. No
 * field has a default, so any value left unset stays null.
 */
package br.com.jalrira.estoque.relatorio.bean;

import java.math.BigDecimal;

public class RelatorioInventarioBean {

    private String codigo;
    private String produto;
    private String categoria;
    private String unidade;
    private BigDecimal estoque;
    private BigDecimal valorUnitario;
    /**
     * Stored exactly as given. The bean does not derive it from estoque and valorUnitario, so the
     * caller must set it.
     */
    private BigDecimal custoTotal;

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

    public String getCategoria() {
        return categoria;
    }

    public void setCategoria(String categoria) {
        this.categoria = categoria;
    }

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public BigDecimal getEstoque() {
        return estoque;
    }

    public void setEstoque(BigDecimal estoque) {
        this.estoque = estoque;
    }

    public BigDecimal getValorUnitario() {
        return valorUnitario;
    }

    public void setValorUnitario(BigDecimal valorUnitario) {
        this.valorUnitario = valorUnitario;
    }

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal;
    }
}
