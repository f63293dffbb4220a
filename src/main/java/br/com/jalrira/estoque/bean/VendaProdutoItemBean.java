/*
 * Holds one row of a product sales report: product and sale identifiers, category name, sale date,
 * quantity, average value, total, unit and total cost, current stock and a percentage. Every field
 * is plain storage with no derivation, so total, custoTotal and percentual must be filled
 * consistently by the caller.
 */
package br.com.jalrira.estoque.bean;

import java.math.BigDecimal;

public class VendaProdutoItemBean {

    private Long produtoId;
    private String codigo;
    private String produto;
    private String categoriaNome;
    /**
     * The sale identifier is a String, while produtoId is a Long.
     */
    private String vendaId;
    /**
     * The sale date arrives as formatted text, so ordering by this field is textual.
     */
    private String dataVenda;
    private BigDecimal quantidade;
    private BigDecimal valorMedio;
    private BigDecimal total;
    private BigDecimal custoUnitario;
    /**
     * The total cost is stored separately from custoUnitario and quantidade and is not recomputed
     * from them.
     */
    private BigDecimal custoTotal;
    /**
     * Stock at the moment the report was built, independent of the quantity sold in this row.
     */
    private BigDecimal estoqueAtual;
    /**
     * Stored exactly as given. Whether it is a fraction or a value from 0 to 100 is decided where
     * it is filled.
     */
    private BigDecimal percentual;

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

    public String getCategoriaNome() {
        return categoriaNome;
    }

    public void setCategoriaNome(String categoriaNome) {
        this.categoriaNome = categoriaNome;
    }

    public String getVendaId() {
        return vendaId;
    }

    public void setVendaId(String vendaId) {
        this.vendaId = vendaId;
    }

    public String getDataVenda() {
        return dataVenda;
    }

    public void setDataVenda(String dataVenda) {
        this.dataVenda = dataVenda;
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

    public BigDecimal getCustoUnitario() {
        return custoUnitario;
    }

    public void setCustoUnitario(BigDecimal custoUnitario) {
        this.custoUnitario = custoUnitario;
    }

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal;
    }

    public BigDecimal getEstoqueAtual() {
        return estoqueAtual;
    }

    public void setEstoqueAtual(BigDecimal estoqueAtual) {
        this.estoqueAtual = estoqueAtual;
    }

    public BigDecimal getPercentual() {
        return percentual;
    }

    public void setPercentual(BigDecimal percentual) {
        this.percentual = percentual;
    }
}
