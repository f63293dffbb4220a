/*
 * Immutable description and value pair for a sales billing table; both fields are fixed by the
 * constructor and only read afterwards.
 */
package br.com.jalrira.estoque.bean;

import java.math.BigDecimal;

public class VendaProdutoFaturamentoTableBean {

    private final String descricao;
    private final BigDecimal valor;

    public VendaProdutoFaturamentoTableBean(String descricao, BigDecimal valor) {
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
