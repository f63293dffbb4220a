/*
 * Holds one row of a product list report: code, reference, name, unit, stock, cost and sale prices
 * with their totals, profit, a display order and a photo stream. compareTo defines the report
 * order: rows with an ordem come first in ascending order, rows without one follow, and ties are
 * broken by product name.
 */
package br.com.jalrira.estoque.bean;

import java.io.InputStream;
import java.math.BigDecimal;

public class RelatorioProdutoListaBean implements Comparable<RelatorioProdutoListaBean> {

    private String codigo;
    private String referencia;
    private String produto;
    private String unidade;
    private BigDecimal estoque;
    private BigDecimal custo;
    private BigDecimal custoTotal;
    private BigDecimal venda;
    /**
     * The totals and lucro are stored independently. This class does not multiply estoque by custo
     * or venda, so the caller keeps them consistent.
     */
    private BigDecimal vendaTotal;
    private BigDecimal lucro;
    private Integer ordem;
    /**
     * The photo is held as the InputStream it was given. This class neither opens nor closes it,
     * and a stream can normally be read only once.
     */
    private InputStream foto;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public String getReferencia() {
        return referencia;
    }

    public void setReferencia(String referencia) {
        this.referencia = referencia;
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

    public BigDecimal getEstoque() {
        return estoque;
    }

    public void setEstoque(BigDecimal estoque) {
        this.estoque = estoque;
    }

    public BigDecimal getCusto() {
        return custo;
    }

    public void setCusto(BigDecimal custo) {
        this.custo = custo;
    }

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal;
    }

    public BigDecimal getVenda() {
        return venda;
    }

    public void setVenda(BigDecimal venda) {
        this.venda = venda;
    }

    public BigDecimal getVendaTotal() {
        return vendaTotal;
    }

    public void setVendaTotal(BigDecimal vendaTotal) {
        this.vendaTotal = vendaTotal;
    }

    public BigDecimal getLucro() {
        return lucro;
    }

    public void setLucro(BigDecimal lucro) {
        this.lucro = lucro;
    }

    public Integer getOrdem() {
        return ordem;
    }

    public void setOrdem(Integer ordem) {
        this.ordem = ordem;
    }

    public InputStream getFoto() {
        return foto;
    }

    public void setFoto(InputStream foto) {
        this.foto = foto;
    }

    /**
     * Ordem de exibição do produto (sem ordem por último) e depois a descrição.
     */
    @Override
    public int compareTo(RelatorioProdutoListaBean outro) {
        // A null ordem becomes Integer.MAX_VALUE, so rows without an order sort after every
        // numbered row. A row whose ordem really is MAX_VALUE ties with them and falls through to
        // the name comparison.
        int ordemEste = ordem == null ? Integer.MAX_VALUE : ordem;
        int ordemOutro = outro.ordem == null ? Integer.MAX_VALUE : outro.ordem;
        if (ordemEste != ordemOutro) {
            // Integer.compare avoids the overflow that subtracting MAX_VALUE could cause. Example:
            // ordem 1 against null compares 1 with MAX_VALUE, so the numbered row comes first.
            return Integer.compare(ordemEste, ordemOutro);
        }
        // The name is the tie-breaker. Null names count as "" and so sort first within the same
        // ordem, and the comparison is case-sensitive.
        String esteProduto = produto == null ? "" : produto;
        String outroProduto = outro.produto == null ? "" : outro.produto;
        return esteProduto.compareTo(outroProduto);
    }
}
