/*
 * Enumerates three closing types, each with a display label that toString returns;
 * ORCAMENTO_PARA_VENDA prints as ORÇAMENTO PARA VENDA, the others as their own names.
 */
package br.com.jalrira.estoque.modelo;

public enum PedidoFechamentoTipo {
    FINALIZAR("FINALIZAR"),
    FATURAR("FATURAR"),
    ORCAMENTO_PARA_VENDA("ORÇAMENTO PARA VENDA");

    private final String descricao;

    PedidoFechamentoTipo(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
