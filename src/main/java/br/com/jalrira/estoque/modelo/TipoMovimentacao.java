/*
 * Kinds of sale movement, each carrying the display text returned by getDescricao and toString,
 * plus two fixed subsets used for selection lists.
 */
package br.com.jalrira.estoque.modelo;

import java.util.Arrays;
import java.util.List;

public enum TipoMovimentacao {

    PEDIDO_VENDA("PEDIDO DE VENDA"),
    ORCAMENTO("ORÇAMENTO"),
    CONDICIONAL("CONDICIONAL"),
    CONSIGNADO("CONSIGNADO"),
    DEVOLUCAO("DEVOLUÇÃO");

    private final String descricao;

    TipoMovimentacao(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    // types offered by the PDV (sale screen)
    public static List<TipoMovimentacao> comboPDV() {
        // Arrays.asList returns a new fixed-size list on each call, so add or remove on it throws
        // UnsupportedOperationException.
        return Arrays.asList(PEDIDO_VENDA, CONDICIONAL);
    }

    // types offered by the sales order screen
    public static List<TipoMovimentacao> comboPedido() {
        return Arrays.asList(PEDIDO_VENDA, ORCAMENTO, CONSIGNADO, DEVOLUCAO);
    }

    @Override
    public String toString() {
        return descricao;
    }
}
