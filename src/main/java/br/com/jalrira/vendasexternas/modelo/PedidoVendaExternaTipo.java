/*
 * Kinds of external-sales order, persisted by constant name.
 */
package br.com.jalrira.vendasexternas.modelo;

public enum PedidoVendaExternaTipo {
    PRONTA_ENTREGA,
    PEDIDO
}
