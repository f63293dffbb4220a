/*
 * Gson-mapped external-sales order exchanged with the server, with vendor, client, type, status,
 * payment id, amounts, note and a list of item DTOs. Gson uses the no-arg constructor and fills
 * the fields reflectively when reading. The second constructor copies the order-level fields of a
 * local PedidoVendaExterna plus a given item list so the local state can be written back. The
 * order date goes through the nested DataAdapter in both directions.
 */
package br.com.jalrira.vendasexternas.dto;

import br.com.jalrira.geral.dto.ClienteDto;
import br.com.jalrira.geral.dto.VendedorDto;
import br.com.jalrira.serializer.LocalDateDeserializer;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExterna;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExternaStatus;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExternaTipo;

import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.annotations.JsonAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;

/**
 * Pedido de venda externa trocado com o servidor: recebido em api/pedidos e enviado
 * (situação do pedido local) na confirmação, rejeição e exclusão.
 */
public class PedidoVendaExternaDto {

    /**
     * id, vendedor and cliente are filled only when reading from the server; the entity
     * constructor leaves them null.
     */
    private Long id;
    private String uuid;
    @JsonAdapter(DataAdapter.class)
    private LocalDate dataPedido;
    private VendedorDto vendedor;
    private ClienteDto cliente;
    private PedidoVendaExternaTipo tipo;
    /**
     * status has no getter; it is only carried in the JSON written from the entity constructor.
     */
    private PedidoVendaExternaStatus status;
    private Long pagamentoId;
    /**
     * The zero defaults apply only when a key is absent; an explicit JSON null, or a null taken
     * from the entity, leaves the field null.
     */
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal total = BigDecimal.ZERO;
    private String observacao;
    private List<PedidoVendaExternaItemDto> itens = new ArrayList<>();

    public PedidoVendaExternaDto() {
    }

    public PedidoVendaExternaDto(PedidoVendaExterna pedido, List<PedidoVendaExternaItemDto> itens) {
        this.uuid = pedido.getUuid();
        this.dataPedido = pedido.getDataPedido();
        this.tipo = pedido.getTipo();
        this.status = pedido.getStatus();
        this.pagamentoId = pedido.getPagamentoId();
        this.desconto = pedido.getDesconto();
        this.total = pedido.getTotal();
        this.observacao = pedido.getObservacao();
        // The item list is kept as the same reference it was given, so later changes to that list
        // show up in this DTO.
        this.itens = itens;
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public LocalDate getDataPedido() {
        return dataPedido;
    }

    public VendedorDto getVendedor() {
        return vendedor;
    }

    public ClienteDto getCliente() {
        return cliente;
    }

    public PedidoVendaExternaTipo getTipo() {
        return tipo;
    }

    public Long getPagamentoId() {
        return pagamentoId;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public String getObservacao() {
        return observacao;
    }

    public List<PedidoVendaExternaItemDto> getItens() {
        // A null list, such as one from "itens": null, yields a fresh empty list that is not
        // stored, so adding to the returned list does not change the DTO.
        return itens == null ? new ArrayList<>() : itens;
    }

    // data como "yyyy-MM-dd" na ida; na volta aceita os formatos de LocalDateDeserializer
    private static class DataAdapter extends TypeAdapter<LocalDate> {

        @Override
        public void write(JsonWriter out, LocalDate value) throws IOException {
            if (value == null) {
                out.nullValue();
            } else {
                // LocalDate.toString writes the ISO year-month-day form.
                out.value(value.toString());
            }
        }

        @Override
        public LocalDate read(JsonReader in) throws IOException {
            // The whole next JSON value, including a null, is parsed into a tree so
            // LocalDateDeserializer can be reused, with LocalDate as the type and a null context.
            return new LocalDateDeserializer().deserialize(JsonParser.parseReader(in), LocalDate.class, null);
        }
    }
}
