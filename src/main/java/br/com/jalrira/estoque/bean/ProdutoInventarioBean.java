/*
 * Holds one row of an inventory listing: code, description, unit, stock quantity, unit cost, item
 * total and the source Produto. Values are only stored. totalItem is not computed from estoque and
 * custo here, so the caller must keep the three consistent.
 */
package br.com.jalrira.estoque.bean;

import br.com.jalrira.estoque.modelo.Produto;
import java.math.BigDecimal;

public class ProdutoInventarioBean {

    private String codigo;
    private String descricao;
    private String unidade;
    /**
     * Unlike EntradaProdutoItemBean, these BigDecimal fields start as null, so readers must handle
     * rows that were never filled.
     */
    private BigDecimal estoque;
    private BigDecimal custo;
    private BigDecimal totalItem;
    private Produto produto;

    public String getCodigo() {
        return codigo;
    }

    public void setCodigo(String codigo) {
        this.codigo = codigo;
    }

    public void setDescricao(String descricao) {
        this.descricao = descricao;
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

    public BigDecimal getTotalItem() {
        return totalItem;
    }

    public void setTotalItem(BigDecimal totalItem) {
        this.totalItem = totalItem;
    }

    public void setProduto(Produto produto) {
        this.produto = produto;
    }
}
