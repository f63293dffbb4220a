/*
 * JPA entity for an external-sales order stored locally. It holds the server uuid, order date,
 * links to Vendedor and Cliente, type and status stored by enum name, payment id and amounts. It
 * also holds a note, confirmation and exclusion audit fields, and an optional link to a
 * VendaProduto. PedidoVendaExternaDto copies the uuid, date, type, status, payment id, discount,
 * total and note from here when the local state is sent back to the server.
 */
package br.com.jalrira.vendasexternas.modelo;

import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class PedidoVendaExterna implements Serializable {

    /**
     * The database assigns the id; the server identifies the order by uuid instead.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * The uuid is the key shared with the server (it is copied into PedidoVendaExternaDto);
     * nothing here enforces that it is unique.
     */
    private String uuid;

    private LocalDate dataPedido;

    @ManyToOne
    private Vendedor vendedor;

    @ManyToOne
    private Cliente cliente;

    /**
     * EnumType.STRING stores constant names, so reordering PedidoVendaExternaTipo is harmless but
     * renaming a constant orphans the existing rows.
     */
    @Enumerated(EnumType.STRING)
    private PedidoVendaExternaTipo tipo;

    /**
     * Stored by name too, so the same renaming rule applies to PedidoVendaExternaStatus.
     */
    @Enumerated(EnumType.STRING)
    private PedidoVendaExternaStatus status;

    /**
     * The payment is a bare id, not a relation, so the database does not check that it exists.
     */
    private Long pagamentoId;

    @Column(precision = 15, scale = 2)
    private BigDecimal desconto = BigDecimal.ZERO;

    @Column(precision = 15, scale = 2)
    private BigDecimal total = BigDecimal.ZERO;

    /**
     * totalCusto is stored as set; nothing here sums it from the items' totalCusto.
     */
    @Column(precision = 15, scale = 2)
    private BigDecimal totalCusto = BigDecimal.ZERO;

    /**
     * The note column holds up to 2000 characters; longer text will not fit.
     */
    @Column(length = 2000)
    private String observacao;

    /**
     * confirmado and excluido are independent of status, and no code here keeps the flags and
     * status consistent. They are nullable columns, so loaded rows may hold null despite the FALSE
     * default.
     */
    private Boolean confirmado = Boolean.FALSE;

    /**
     * The confirmation time and user stay null until set alongside confirmado.
     */
    private LocalDateTime horaConfirmacao;

    private String usuarioConfirmacao;

    private Boolean excluido = Boolean.FALSE;

    /**
     * The exclusion time and user likewise stay null until set; excluido marks the row rather than
     * removing it.
     */
    private LocalDateTime horaExclusao;

    private String usuarioExclusao;

    /**
     * The link to a VendaProduto is optional and null until assigned.
     */
    @ManyToOne
    private VendaProduto vendaProduto;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public LocalDate getDataPedido() {
        return dataPedido;
    }

    public void setDataPedido(LocalDate dataPedido) {
        this.dataPedido = dataPedido;
    }

    public Vendedor getVendedor() {
        return vendedor;
    }

    public void setVendedor(Vendedor vendedor) {
        this.vendedor = vendedor;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public PedidoVendaExternaTipo getTipo() {
        return tipo;
    }

    public void setTipo(PedidoVendaExternaTipo tipo) {
        this.tipo = tipo;
    }

    public PedidoVendaExternaStatus getStatus() {
        return status;
    }

    public void setStatus(PedidoVendaExternaStatus status) {
        this.status = status;
    }

    public Long getPagamentoId() {
        return pagamentoId;
    }

    public void setPagamentoId(Long pagamentoId) {
        this.pagamentoId = pagamentoId;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getTotalCusto() {
        return totalCusto;
    }

    public void setTotalCusto(BigDecimal totalCusto) {
        this.totalCusto = totalCusto;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Boolean getConfirmado() {
        return confirmado;
    }

    public void setConfirmado(Boolean confirmado) {
        this.confirmado = confirmado;
    }

    public LocalDateTime getHoraConfirmacao() {
        return horaConfirmacao;
    }

    public void setHoraConfirmacao(LocalDateTime horaConfirmacao) {
        this.horaConfirmacao = horaConfirmacao;
    }

    public String getUsuarioConfirmacao() {
        return usuarioConfirmacao;
    }

    public void setUsuarioConfirmacao(String usuarioConfirmacao) {
        this.usuarioConfirmacao = usuarioConfirmacao;
    }

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }

    public LocalDateTime getHoraExclusao() {
        return horaExclusao;
    }

    public void setHoraExclusao(LocalDateTime horaExclusao) {
        this.horaExclusao = horaExclusao;
    }

    public String getUsuarioExclusao() {
        return usuarioExclusao;
    }

    public void setUsuarioExclusao(String usuarioExclusao) {
        this.usuarioExclusao = usuarioExclusao;
    }

    public VendaProduto getVendaProduto() {
        return vendaProduto;
    }

    public void setVendaProduto(VendaProduto vendaProduto) {
        this.vendaProduto = vendaProduto;
    }
}
