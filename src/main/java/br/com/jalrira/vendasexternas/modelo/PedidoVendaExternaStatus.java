/*
 * Lifecycle states of an external-sales order, persisted by constant name.
 */
package br.com.jalrira.vendasexternas.modelo;

public enum PedidoVendaExternaStatus {
    AGUARDANDO_CONFIRMACAO,
    CONFIRMADA,
    REJEITADA
}
