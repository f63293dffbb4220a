/*
 * Persists a consignment header linked to an optional order, a customer and a seller. It holds
 * dates, a note, and money fields for products, services, parts and their costs, plus surcharge,
 * discount and total. The amounts are plain fields that callers fill, and total and custoTotal are
 * not derived from the others here. Its state is kept in three flags, ativo, excluida and
 * finalizado, and isExcluida reads the deletion flag treating null as false.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
public class Consignado implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * All three links are many-to-one foreign keys, so several consignments may share the same
     * order, customer or seller.
     */
    @ManyToOne
    private Pedido pedido;
    @ManyToOne
    private Cliente cliente;
    @ManyToOne
    private Vendedor vendedor;
    /**
     * dataEmissao holds only a date, while dataOperacao keeps both date and time.
     */
    private LocalDate dataEmissao;
    private LocalDateTime dataOperacao;
    private String observacao;
    /**
     * Every money field starts at zero and uses precision 19 and scale 2, so it holds up to 17
     * integer digits and 2 decimals, with 99999999999999999.99 as the largest value.
     */
    @Column(precision = 19, scale = 2)
    private BigDecimal acrescimo = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal desconto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorProdutos = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorServicos = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorPecas = BigDecimal.ZERO;
    /**
     * The cost fields sit beside the value fields but are independent. For example, setting
     * valorPecas to 150.00 leaves custoPecas unchanged, because no setter touches another field.
     */
    @Column(precision = 19, scale = 2)
    private BigDecimal custoPecas = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal custoServicos = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal custoTotal = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal total = BigDecimal.ZERO;
    /**
     * A new consignment starts active, not deleted and not finished.
     */
    private Boolean ativo = true;
    private Boolean excluida = false;
    private Boolean finalizado = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Pedido getPedido() {
        return pedido;
    }

    public void setPedido(Pedido pedido) {
        this.pedido = pedido;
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

    public BigDecimal getValorServicos() {
        return valorServicos;
    }

    public void setValorServicos(BigDecimal valorServicos) {
        this.valorServicos = valorServicos;
    }

    public BigDecimal getValorPecas() {
        return valorPecas;
    }

    public void setValorPecas(BigDecimal valorPecas) {
        this.valorPecas = valorPecas;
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

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    /**
     * excluida has only a setter here, and reads go through isExcluida.
     */
    public void setExcluida(Boolean excluida) {
        this.excluida = excluida;
    }

    public Boolean getFinalizado() {
        return finalizado;
    }

    public void setFinalizado(Boolean finalizado) {
        this.finalizado = finalizado;
    }

    /**
     * Treats a null flag as not deleted, so it returns false both when excluida is false and when
     * it was set to null.
     */
    public boolean isExcluida() {
        return excluida != null && excluida;
    }
}
