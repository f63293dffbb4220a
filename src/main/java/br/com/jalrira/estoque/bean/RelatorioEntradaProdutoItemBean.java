/*
 * Holds one row of a product entry report: product id, code, name, unit, purchase date, quantity,
 * average value and total. Every field is set and read as is, and nothing here derives valorMedio
 * or total from quantidade.
 */
package br.com.jalrira.estoque.bean;

import java.math.BigDecimal;

public class RelatorioEntradaProdutoItemBean {

    private Long produtoId;
    private String codigo;
    /**
     * produto holds the product name as text, not a Produto entity.
     */
    private String produto;
    private String unidade;
    /**
     * dataCompra is a String, so the date arrives already formatted. Any sort on this field would
     * be textual rather than chronological.
     */
    private String dataCompra;
    private BigDecimal quantidade;
    /**
     * The average value is stored as given, and its scale and rounding are decided by whoever
     * fills the row.
     */
    private BigDecimal valorMedio;
    private BigDecimal total;

    public Long getProdutoId() {
        return produtoId;
    }

    public void setProdutoId(Long produtoId) {
        this.produtoId = produtoId;
    }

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

    public String getUnidade() {
        return unidade;
    }

    public void setUnidade(String unidade) {
        this.unidade = unidade;
    }

    public String getDataCompra() {
        return dataCompra;
    }

    public void setDataCompra(String dataCompra) {
        this.dataCompra = dataCompra;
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

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }
}
