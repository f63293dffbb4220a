/*
 * Holds sales totals for one category: the name, quantity and total price are fixed at
 * construction, and a percentage stays writable. The percentual field can be replaced after the
 * row is built, for example once every category total is known.
 */
package br.com.jalrira.estoque.bean;

import java.math.BigDecimal;

public class VendasCategoriasBean {

    private final String categoria;
    private final BigDecimal quantidade;
    private final BigDecimal precoTotal;
    private BigDecimal percentual;

    public VendasCategoriasBean(String categoria, BigDecimal quantidade, BigDecimal precoTotal, BigDecimal percentual) {
        this.categoria = categoria;
        this.quantidade = quantidade;
        this.precoTotal = precoTotal;
        this.percentual = percentual;
    }

    public String getCategoria() {
        return categoria;
    }

    public BigDecimal getQuantidade() {
        return quantidade;
    }

    public BigDecimal getPrecoTotal() {
        return precoTotal;
    }

    public BigDecimal getPercentual() {
        return percentual;
    }

    public void setPercentual(BigDecimal percentual) {
        this.percentual = percentual;
    }
}
