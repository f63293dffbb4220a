/*
 * One line of the per-receiving-condition totals: id and description are fixed at construction and
 * only valor can change, so a single instance can accumulate a running sum. Sorting uses the
 * description.
 */
package br.com.jalrira.vendasexternas.bean;

import java.math.BigDecimal;

/**
 * Total vendido por condição de recebimento (sub-relatório PARCELAS das vendas externas).
 */
public class PedidoVendaExternaCondicaoRecebimentoBean implements Comparable<PedidoVendaExternaCondicaoRecebimentoBean> {

    private final Long id;
    private final String descricao;
    private BigDecimal valor;

    public PedidoVendaExternaCondicaoRecebimentoBean(Long id, String descricao, BigDecimal valor) {
        this.id = id;
        this.descricao = descricao;
        this.valor = valor;
    }

    public Long getId() {
        return id;
    }

    public String getDescricao() {
        return descricao;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    /**
     * Null descriptions count as "" and sort first. String.compareTo is case-sensitive, so "Z"
     * sorts before "a"; the id plays no part in the order.
     */
    @Override
    public int compareTo(PedidoVendaExternaCondicaoRecebimentoBean o) {
        String a = descricao == null ? "" : descricao;
        String b = o.descricao == null ? "" : o.descricao;
        return a.compareTo(b);
    }
}
