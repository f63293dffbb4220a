/*
 * Immutable description/value pair for a sales billing report row. Both fields are final, set once
 * by the constructor and read through the two getters.
 */
package br.com.jalrira.estoque.relatorio.bean;

import java.math.BigDecimal;

public class RelatorioVendaProdutoFaturamentoBean {

    private final String descricao;
    private final BigDecimal valor;

    public RelatorioVendaProdutoFaturamentoBean(String descricao, BigDecimal valor) {
        this.descricao = descricao;
        this.valor = valor;
    }

    public String getDescricao() {
        return descricao;
    }

    public BigDecimal getValor() {
        return valor;
    }
}
