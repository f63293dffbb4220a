/*
 * Immutable report row built from a VendedorProduto entity: it copies code, description and unit,
 * and computes the stock value once in the constructor.
 */
package br.com.jalrira.vendasexternas.bean;

import br.com.jalrira.vendasexternas.modelo.VendedorProduto;

import java.math.BigDecimal;
import java.math.RoundingMode;

/**
 * Produto em estoque com o vendedor (relatório estoque por vendedor): total = estoque x preço de venda.
 */
public class VendedorProdutoBean {

    private final String codigo;
    private final String descricao;
    private final String unidade;
    private final BigDecimal estoque;
    private final BigDecimal precoVenda;
    private final BigDecimal total;

    public VendedorProdutoBean(VendedorProduto vendedorProduto) {
        this.codigo = vendedorProduto.getCodigo();
        this.descricao = vendedorProduto.getDescricao();
        this.unidade = vendedorProduto.getUnidade();
        // A null stock or price becomes zero so the multiplication below cannot fail and the row
        // shows 0.00.
        this.estoque = vendedorProduto.getEstoqueAtual() == null ? BigDecimal.ZERO : vendedorProduto.getEstoqueAtual();
        this.precoVenda = vendedorProduto.getPrecoVenda() == null ? BigDecimal.ZERO : vendedorProduto.getPrecoVenda();
        // The product is rounded to 2 places half-even: 2.5 × 1.25 = 3.125 gives 3.12 and 2.5 ×
        // 3.35 = 8.375 gives 8.38. The value is computed once, so later changes to the entity do
        // not update it.
        this.total = estoque.multiply(precoVenda).setScale(2, RoundingMode.HALF_EVEN);
    }

    public String getCodigo() {
        return codigo;
    }

    public String getDescricao() {
        return descricao;
    }

    public String getUnidade() {
        return unidade;
    }

    public BigDecimal getEstoque() {
        return estoque;
    }

    public BigDecimal getPrecoVenda() {
        return precoVenda;
    }

    public BigDecimal getTotal() {
        return total;
    }
}
