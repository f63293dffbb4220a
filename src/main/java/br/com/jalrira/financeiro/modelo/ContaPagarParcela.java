/*
 * JPA entity for one installment of a payable, linked many-to-one to its ContaPagar. It carries
 * its own supplier, cost center, payment form, dates, amounts and status flags. New instances
 * start with zero amounts and false flags. Two methods derive values from the stored fields, both
 * treating null safely: getTotal gives the amount due and existePagamento tells whether any
 * payment was made. The setters do not tie the amounts together, so valorPendente, valorLiquido
 * and quitado hold whatever callers store.
 */
package br.com.jalrira.financeiro.modelo;

import br.com.jalrira.geral.modelo.Fornecedor;
import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

@Entity
public class ContaPagarParcela implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many installments can share one ContaPagar, and the header holds no collection of them.
     */
    @ManyToOne
    private ContaPagar contaPagar;

    /**
     * Kept apart from contaPagar's supplier; nothing here keeps the two references equal, and the
     * same holds for centroCusto.
     */
    @ManyToOne
    private Fornecedor fornecedor;

    @ManyToOne
    private CentroCusto centroCusto;

    /**
     * Stored as the constant name, so renaming a FormaPagamento constant would stop existing rows
     * from mapping; changing its descricao or codes is harmless here.
     */
    @Enumerated(EnumType.STRING)
    private FormaPagamento formaPagamento;

    private Long identificador;

    private String numeroNota;

    private String numeroParcela;

    private String historico;

    private LocalDateTime dataEmissao;

    private LocalDateTime dataOperacao;

    private LocalDate dataVencimento;

    private LocalDate dataPagamento;

    private LocalDateTime dataExcluido;

    /**
     * Base amount; getTotal adds juros to it and subtracts desconto.
     */
    private BigDecimal valor = BigDecimal.ZERO;

    private BigDecimal valorLiquido = BigDecimal.ZERO;

    /**
     * existePagamento compares this with valor, and any difference counts as a payment having
     * happened.
     */
    private BigDecimal valorPendente = BigDecimal.ZERO;

    private BigDecimal juros = BigDecimal.ZERO;

    private BigDecimal desconto = BigDecimal.ZERO;

    /**
     * A Boolean wrapper that a setter can make null; existePagamento treats null as false.
     */
    private Boolean quitado = Boolean.FALSE;

    private Boolean excluido = Boolean.FALSE;

    private Boolean pagamentoEstornado = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ContaPagar getContaPagar() {
        return contaPagar;
    }

    public void setContaPagar(ContaPagar contaPagar) {
        this.contaPagar = contaPagar;
    }

    public Fornecedor getFornecedor() {
        return fornecedor;
    }

    public void setFornecedor(Fornecedor fornecedor) {
        this.fornecedor = fornecedor;
    }

    public CentroCusto getCentroCusto() {
        return centroCusto;
    }

    public void setCentroCusto(CentroCusto centroCusto) {
        this.centroCusto = centroCusto;
    }

    public FormaPagamento getFormaPagamento() {
        return formaPagamento;
    }

    public void setFormaPagamento(FormaPagamento formaPagamento) {
        this.formaPagamento = formaPagamento;
    }

    public Long getIdentificador() {
        return identificador;
    }

    public void setIdentificador(Long identificador) {
        this.identificador = identificador;
    }

    public String getNumeroNota() {
        return numeroNota;
    }

    public void setNumeroNota(String numeroNota) {
        this.numeroNota = numeroNota;
    }

    public String getNumeroParcela() {
        return numeroParcela;
    }

    public void setNumeroParcela(String numeroParcela) {
        this.numeroParcela = numeroParcela;
    }

    public String getHistorico() {
        return historico;
    }

    public void setHistorico(String historico) {
        this.historico = historico;
    }

    public LocalDateTime getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDateTime dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public LocalDateTime getDataOperacao() {
        return dataOperacao;
    }

    public void setDataOperacao(LocalDateTime dataOperacao) {
        this.dataOperacao = dataOperacao;
    }

    public LocalDate getDataVencimento() {
        return dataVencimento;
    }

    public void setDataVencimento(LocalDate dataVencimento) {
        this.dataVencimento = dataVencimento;
    }

    public LocalDate getDataPagamento() {
        return dataPagamento;
    }

    public void setDataPagamento(LocalDate dataPagamento) {
        this.dataPagamento = dataPagamento;
    }

    public LocalDateTime getDataExcluido() {
        return dataExcluido;
    }

    public void setDataExcluido(LocalDateTime dataExcluido) {
        this.dataExcluido = dataExcluido;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getValorLiquido() {
        return valorLiquido;
    }

    public void setValorLiquido(BigDecimal valorLiquido) {
        this.valorLiquido = valorLiquido;
    }

    public BigDecimal getValorPendente() {
        return valorPendente;
    }

    public void setValorPendente(BigDecimal valorPendente) {
        this.valorPendente = valorPendente;
    }

    public BigDecimal getJuros() {
        return juros;
    }

    public void setJuros(BigDecimal juros) {
        this.juros = juros;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public Boolean getQuitado() {
        return quitado;
    }

    public void setQuitado(Boolean quitado) {
        this.quitado = quitado;
    }

    public Boolean getExcluido() {
        return excluido;
    }

    public void setExcluido(Boolean excluido) {
        this.excluido = excluido;
    }

    public Boolean getPagamentoEstornado() {
        return pagamentoEstornado;
    }

    public void setPagamentoEstornado(Boolean pagamentoEstornado) {
        this.pagamentoEstornado = pagamentoEstornado;
    }

    // total da parcela: valor + juros - desconto
    public BigDecimal getTotal() {
        // Each null operand counts as zero. Example: valor 100.00, juros 5.00 and desconto 10.00
        // give 95.00, and valor 100.00 with juros and desconto null gives 100.00. BigDecimal add
        // and subtract keep the larger scale, so no rounding happens.
        return nvl(valor).add(nvl(juros)).subtract(nvl(desconto));
    }

    /**
     * Keeps getTotal from throwing NullPointerException when a setter was given null.
     */
    private static BigDecimal nvl(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }

    /**
     * Returns the same Boolean as getQuitado, null included, so a caller that unboxes it to
     * boolean gets NullPointerException on null.
     */
    public Boolean isQuitado() {
        return quitado;
    }

    // houve pagamento (total ou parcial) da parcela
    public boolean existePagamento() {
        // A settled installment counts as paid whatever its amounts say.
        if (Boolean.TRUE.equals(quitado)) {
            return true;
        }
        // compareTo ignores scale, so 100 and 100.00 count as equal, which means no payment;
        // equals would treat them as different. Example: valor 100 with valorPendente 40 gives
        // true, valorPendente 100 gives false, and either one null gives false.
        return valor != null && valorPendente != null && valorPendente.compareTo(valor) != 0;
    }
}
