/*
 * Persists one order as a JPA entity with a database-generated id. It links to a Cliente, a
 * Vendedor, a MovimentoCaixa, a Comanda and an Entregador, and holds two enum states, dates,
 * texts, flags and a set of money values. The class has no logic: each getter returns its field
 * and each setter stores what it receives, so nothing here recomputes total, custoTotal or
 * valorReceber. Any agreement between those values must come from the code that sets them. A new
 * instance starts with every Boolean at FALSE and every BigDecimal at ZERO, while relations,
 * enums, dates and texts start null.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.delivery.modelo.Entregador;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.food.modelo.Comanda;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Pedido implements Serializable {

    /**
     * Kept explicit so Java serialization compares this value instead of one computed from the
     * class structure; adding or removing fields does not by itself make older serialized streams
     * unreadable.
     */
    private static final long serialVersionUID = 1L;

    /**
     * With IDENTITY the database assigns the key on insert, so id stays null on a new Pedido until
     * the row is actually inserted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * These relations are plain many-to-one links with no cascade, and each is optional. A
     * referenced Cliente, Vendedor, MovimentoCaixa, Comanda or Entregador must already be
     * persisted or managed when the order is saved, or the persistence provider rejects the flush.
     */
    @ManyToOne
    private Cliente cliente;
    @ManyToOne
    private Vendedor vendedor;
    @ManyToOne
    private MovimentoCaixa movimentoCaixa;
    @ManyToOne
    private Comanda comanda;
    @ManyToOne
    private Entregador entregador;
    /**
     * Stored by constant name rather than ordinal, so reordering the TipoMovimentacao or
     * PedidoStatus constants keeps old rows readable, while renaming one breaks them. For
     * PedidoStatus the stored text is the name, such as EM_ENTREGA, not the label returned by
     * toString.
     */
    @Enumerated(EnumType.STRING)
    private TipoMovimentacao tipoMovimentacao;
    @Enumerated(EnumType.STRING)
    private PedidoStatus pedidoStatus;
    /**
     * dataEmissao keeps only the calendar day, while hora, ultimaAlteracao and dataExclusao are
     * full LocalDateTime values carrying both date and time.
     */
    private LocalDate dataEmissao;
    private LocalDateTime hora;
    private LocalDateTime ultimaAlteracao;
    private LocalDateTime dataExclusao;
    private String ordemCompra;
    private String observacao;
    /**
     * The getters for these flags return the wrapper exactly as stored. After a setter receives
     * null, the getter returns null, and unboxing it in a condition throws NullPointerException.
     * The FALSE defaults only cover instances never given null.
     */
    private Boolean excluido = Boolean.FALSE;
    private Boolean finalizado = Boolean.FALSE;
    private Boolean comTroca = Boolean.FALSE;
    private Boolean devolucao = Boolean.FALSE;
    private BigDecimal acrescimo = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal frete = BigDecimal.ZERO;
    private BigDecimal valorProdutos = BigDecimal.ZERO;
    private BigDecimal valorPecas = BigDecimal.ZERO;
    private BigDecimal valorServico = BigDecimal.ZERO;
    private BigDecimal total = BigDecimal.ZERO;
    private BigDecimal custoProdutos = BigDecimal.ZERO;
    private BigDecimal custoServicos = BigDecimal.ZERO;
    private BigDecimal custoTotal = BigDecimal.ZERO;
    private BigDecimal valorDevolucao = BigDecimal.ZERO;
    private BigDecimal valorTroca = BigDecimal.ZERO;
    private BigDecimal valorReceber = BigDecimal.ZERO;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public Vendedor getVendedor() {
        return vendedor;
    }

    public void setVendedor(Vendedor vendedor) {
        this.vendedor = vendedor;
    }

    public MovimentoCaixa getMovimentoCaixa() {
        return movimentoCaixa;
    }

    public void setMovimentoCaixa(MovimentoCaixa movimentoCaixa) {
        this.movimentoCaixa = movimentoCaixa;
    }

    public Comanda getComanda() {
        return comanda;
    }

    public void setComanda(Comanda comanda) {
        this.comanda = comanda;
    }

    public Entregador getEntregador() {
        return entregador;
    }

    public void setEntregador(Entregador entregador) {
        this.entregador = entregador;
    }

    public TipoMovimentacao getTipoMovimentacao() {
        return tipoMovimentacao;
    }

    public void setTipoMovimentacao(TipoMovimentacao tipoMovimentacao) {
        this.tipoMovimentacao = tipoMovimentacao;
    }

    public PedidoStatus getPedidoStatus() {
        return pedidoStatus;
    }

    public void setPedidoStatus(PedidoStatus pedidoStatus) {
        this.pedidoStatus = pedidoStatus;
    }

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDate dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public LocalDateTime getHora() {
        return hora;
    }

    public void setHora(LocalDateTime hora) {
        this.hora = hora;
    }

    public LocalDateTime getUltimaAlteracao() {
        return ultimaAlteracao;
    }

    public void setUltimaAlteracao(LocalDateTime ultimaAlteracao) {
        this.ultimaAlteracao = ultimaAlteracao;
    }

    public LocalDateTime getDataExclusao() {
        return dataExclusao;
    }

    public void setDataExclusao(LocalDateTime dataExclusao) {
        this.dataExclusao = dataExclusao;
    }

    public String getOrdemCompra() {
        return ordemCompra;
    }

    public void setOrdemCompra(String ordemCompra) {
        this.ordemCompra = ordemCompra;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }

    public Boolean getFinalizado() {
        return finalizado;
    }

    public void setFinalizado(Boolean finalizado) {
        this.finalizado = finalizado;
    }

    public Boolean getComTroca() {
        return comTroca;
    }

    public void setComTroca(Boolean comTroca) {
        this.comTroca = comTroca;
    }

    public Boolean getDevolucao() {
        return devolucao;
    }

    public void setDevolucao(Boolean devolucao) {
        this.devolucao = devolucao;
    }

    public BigDecimal getAcrescimo() {
        return acrescimo;
    }

    public void setAcrescimo(BigDecimal acrescimo) {
        this.acrescimo = acrescimo;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getFrete() {
        return frete;
    }

    public void setFrete(BigDecimal frete) {
        this.frete = frete;
    }

    public BigDecimal getValorProdutos() {
        return valorProdutos;
    }

    public void setValorProdutos(BigDecimal valorProdutos) {
        this.valorProdutos = valorProdutos;
    }

    public BigDecimal getValorPecas() {
        return valorPecas;
    }

    public void setValorPecas(BigDecimal valorPecas) {
        this.valorPecas = valorPecas;
    }

    public BigDecimal getValorServico() {
        return valorServico;
    }

    public void setValorServico(BigDecimal valorServico) {
        this.valorServico = valorServico;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getCustoProdutos() {
        return custoProdutos;
    }

    public void setCustoProdutos(BigDecimal custoProdutos) {
        this.custoProdutos = custoProdutos;
    }

    public BigDecimal getCustoServicos() {
        return custoServicos;
    }

    public void setCustoServicos(BigDecimal custoServicos) {
        this.custoServicos = custoServicos;
    }

    public BigDecimal getCustoTotal() {
        return custoTotal;
    }

    public void setCustoTotal(BigDecimal custoTotal) {
        this.custoTotal = custoTotal;
    }

    public BigDecimal getValorDevolucao() {
        return valorDevolucao;
    }

    public void setValorDevolucao(BigDecimal valorDevolucao) {
        this.valorDevolucao = valorDevolucao;
    }

    public BigDecimal getValorTroca() {
        return valorTroca;
    }

    public void setValorTroca(BigDecimal valorTroca) {
        this.valorTroca = valorTroca;
    }

    public BigDecimal getValorReceber() {
        return valorReceber;
    }

    public void setValorReceber(BigDecimal valorReceber) {
        this.valorReceber = valorReceber;
    }
}
