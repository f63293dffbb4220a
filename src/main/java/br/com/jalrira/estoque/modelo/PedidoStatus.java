/*
 * Two status constants whose toString returns a display label, so EM_ENTREGA prints with a space;
 * Pedido persists the constant name instead.
 */
package br.com.jalrira.estoque.modelo;

public enum PedidoStatus {
    EM_ENTREGA("EM ENTREGA"),
    FINALIZADO("FINALIZADO");

    private final String descricao;

    PedidoStatus(String descricao) {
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
