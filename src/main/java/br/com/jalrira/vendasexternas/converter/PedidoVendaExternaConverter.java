/*
 * Turns incoming external-sale DTOs into new order and order-item entities. The caller supplies
 * the order's client and seller, and supplies the order that each item is attached to. Orders
 * always start unconfirmed, not deleted and awaiting confirmation, with the other fields copied
 * from the DTO. Items copy their sale values from the DTO, but take their product and cost from
 * the repository lookup.
 */
package br.com.jalrira.vendasexternas.converter;

import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.repository.ProdutoRepository;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.vendasexternas.dto.PedidoVendaExternaDto;
import br.com.jalrira.vendasexternas.dto.PedidoVendaExternaItemDto;
import br.com.jalrira.vendasexternas.modelo.PedidoItemVendaExterna;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExterna;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExternaStatus;

public class PedidoVendaExternaConverter {

    public PedidoVendaExternaConverter() {
    }

    /**
     * Builds a new order each call rather than updating an existing one. Confirmation, deletion
     * and status are fixed here and are never read from the DTO.
     */
    public PedidoVendaExterna converter(PedidoVendaExternaDto pedidoDto, Cliente cliente, Vendedor vendedor) {
        PedidoVendaExterna pedido = new PedidoVendaExterna();
        pedido.setCliente(cliente);
        pedido.setConfirmado(Boolean.FALSE);
        pedido.setDataPedido(pedidoDto.getDataPedido());
        pedido.setDesconto(pedidoDto.getDesconto());
        pedido.setExcluido(Boolean.FALSE);
        pedido.setObservacao(pedidoDto.getObservacao());
        pedido.setPagamentoId(pedidoDto.getPagamentoId());
        pedido.setStatus(PedidoVendaExternaStatus.AGUARDANDO_CONFIRMACAO);
        pedido.setTipo(pedidoDto.getTipo());
        pedido.setTotal(pedidoDto.getTotal());
        pedido.setUuid(pedidoDto.getUuid());
        pedido.setVendedor(vendedor);
        return pedido;
    }

    public PedidoItemVendaExterna converter(PedidoVendaExternaItemDto itemDto,
            PedidoVendaExterna pedido,
            ProdutoRepository produtoRepository) {
        // The product is resolved by the DTO's product id. If the lookup returns null, the cost
        // read below throws NullPointerException.
        Produto produto = produtoRepository.get(itemDto.getProdutoId());
        PedidoItemVendaExterna item = new PedidoItemVendaExterna();
        item.setCodigo(itemDto.getCodigo());
        item.setDesconto(itemDto.getDesconto());
        item.setDescricao(itemDto.getDescricao());
        item.setNumero(itemDto.getNumero());
        item.setObservacao(itemDto.getObservacao());
        item.setPedido(pedido);
        // Unit cost comes from the product's last cost at conversion time, not from the DTO.
        item.setPrecoCusto(produto.getUltimoCusto());
        item.setProduto(produto);
        item.setQuantidade(itemDto.getQuantidade());
        // Total cost is unit cost times quantity, so both must be set first; for example, a cost
        // of 2.50 and quantity 4 give 10.00.
        item.setTotalCusto(item.getPrecoCusto().multiply(item.getQuantidade()));
        item.setUnidade(itemDto.getUnidade());
        item.setValorTotal(itemDto.getValorTotal());
        item.setValorUnitario(itemDto.getValorUnitario());
        return item;
    }
}
