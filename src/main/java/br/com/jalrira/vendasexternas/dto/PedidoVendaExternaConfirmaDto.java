package br.com.jalrira.vendasexternas.dto;

/**
 * Aviso ao servidor de vendas externas de que o pedido (uuid) foi recebido.
 */
public class PedidoVendaExternaConfirmaDto {

    private final String uuid;

    public PedidoVendaExternaConfirmaDto(String uuid) {
        this.uuid = uuid;
    }
}
