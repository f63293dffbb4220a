/*
 * Persists a quote header: client, seller, an optional link to a Pedido, dates, notes, amounts for
 * products, parts and services with their costs, and three status flags. OrcamentoItem rows point
 * here, and the header keeps no list of them, so its totals are only what callers set. No method
 * changes one field in response to another.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Orcamento implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database assigns id on insert, so it is null on an unsaved quote.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private Cliente cliente;
    @ManyToOne
    private Vendedor vendedor;
    /**
     * pedido is a plain many-to-one link that may stay null, and setting it does not mark the
     * quote finalizado.
     */
    @ManyToOne
    private Pedido pedido;
    /**
     * dataEmissao keeps only a day, while dataOperacao keeps date and time; callers set both.
     */
    private LocalDate dataEmissao;
    private LocalDateTime dataOperacao;
    private String observacao;
    private BigDecimal acrescimo = BigDecimal.ZERO;
    private BigDecimal desconto = BigDecimal.ZERO;
    private BigDecimal valorProdutos = BigDecimal.ZERO;
    private BigDecimal valorPecas = BigDecimal.ZERO;
    private BigDecimal valorServicos = BigDecimal.ZERO;
    /**
     * total and custoTotal are not computed here: with valorProdutos 100, valorServicos 50 and
     * desconto 10, total stays at whatever was last set until a caller sets it again.
     */
    private BigDecimal total = BigDecimal.ZERO;
    private BigDecimal custoPecas = BigDecimal.ZERO;
    private BigDecimal custoServicos = BigDecimal.ZERO;
    private BigDecimal custoTotal = BigDecimal.ZERO;
    /**
     * ativo starts TRUE, and excluida and finalizado start FALSE, on a new quote; the three flags
     * are independent.
     */
    private Boolean ativo = Boolean.TRUE;
    private Boolean excluida = Boolean.FALSE;
    private Boolean finalizado = Boolean.FALSE;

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

    public Pedido getPedido() {
        return pedido;
    }

    public void setPedido(Pedido pedido) {
        this.pedido = pedido;
    }

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDate dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public LocalDateTime getDataOperacao() {
        return dataOperacao;
    }

    public void setDataOperacao(LocalDateTime dataOperacao) {
        this.dataOperacao = dataOperacao;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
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

    public BigDecimal getValorServicos() {
        return valorServicos;
    }

    public void setValorServicos(BigDecimal valorServicos) {
        this.valorServicos = valorServicos;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getCustoPecas() {
        return custoPecas;
    }

    public void setCustoPecas(BigDecimal custoPecas) {
        this.custoPecas = custoPecas;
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

    public Boolean isAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public Boolean isExcluida() {
        return excluida;
    }

    public void setExcluida(Boolean excluida) {
        this.excluida = excluida;
    }

    public Boolean getFinalizado() {
        return finalizado;
    }

    public void setFinalizado(Boolean finalizado) {
        this.finalizado = finalizado;
    }
}
