/*
 * JPA entity for one incoming money movement. It is linked to a receivable installment, a client,
 * a cash session (MovimentoCaixa) and an account (Conta), and carries a payment form, dates,
 * amounts and flags. New instances start with zero amounts and false flags. total, valorLiquido
 * and saldoConta are stored as callers set them and are not computed from valor, juros and
 * desconto. getFormaPagamentoDesc gives a null-safe label for display.
 */
package br.com.jalrira.financeiro.modelo;

import br.com.jalrira.geral.modelo.Cliente;
import com.fasterxml.jackson.annotation.JsonIgnoreProperties;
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
public class MovimentacaoEntrada implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * When Jackson writes this field, it omits the installment's recebimentos property, so that
     * property never appears in a movement's JSON.
     */
    @ManyToOne
    @JsonIgnoreProperties("recebimentos")
    private ContaReceberParcela contaReceberParcela;

    @ManyToOne
    private Cliente cliente;

    /**
     * The default join column follows the field name, so renaming this field to match its
     * CondicaoRecebimento type would change the mapped column.
     */
    @ManyToOne
    private CondicaoRecebimento condicaoPagamento;

    /**
     * Setting this link changes none of the totals on the MovimentoCaixa; those change through
     * separate calls such as MovimentoCaixaUtils.addRecebimento.
     */
    @ManyToOne
    private MovimentoCaixa movimentoCaixa;

    @ManyToOne
    private Conta conta;

    @Enumerated(EnumType.STRING)
    private FormaPagamento formaPagamento;

    private String historico;

    private LocalDateTime dataEmissao;

    private LocalDateTime dataOperacao;

    private LocalDate dataMovimento;

    /**
     * Independent of estornada; nothing here keeps the timestamp and the flag consistent.
     */
    private LocalDateTime dataEstorno;

    private BigDecimal valor = BigDecimal.ZERO;

    private BigDecimal juros = BigDecimal.ZERO;

    private BigDecimal desconto = BigDecimal.ZERO;

    /**
     * Stored, not derived: unlike ContaPagarParcela.getTotal, setting valor, juros or desconto
     * here leaves total unchanged.
     */
    private BigDecimal total = BigDecimal.ZERO;

    private BigDecimal valorLiquido = BigDecimal.ZERO;

    /**
     * A stored figure; setting it does not change the balance of the linked Conta.
     */
    private BigDecimal saldoConta = BigDecimal.ZERO;

    private Boolean estornada = Boolean.FALSE;

    private Boolean direto = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public ContaReceberParcela getContaReceberParcela() {
        return contaReceberParcela;
    }

    public void setContaReceberParcela(ContaReceberParcela contaReceberParcela) {
        this.contaReceberParcela = contaReceberParcela;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public CondicaoRecebimento getCondicaoPagamento() {
        return condicaoPagamento;
    }

    public void setCondicaoPagamento(CondicaoRecebimento condicaoPagamento) {
        this.condicaoPagamento = condicaoPagamento;
    }

    public MovimentoCaixa getMovimentoCaixa() {
        return movimentoCaixa;
    }

    public void setMovimentoCaixa(MovimentoCaixa movimentoCaixa) {
        this.movimentoCaixa = movimentoCaixa;
    }

    public Conta getConta() {
        return conta;
    }

    public void setConta(Conta conta) {
        this.conta = conta;
    }

    public FormaPagamento getFormaPagamento() {
        return formaPagamento;
    }

    public void setFormaPagamento(FormaPagamento formaPagamento) {
        this.formaPagamento = formaPagamento;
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

    public LocalDate getDataMovimento() {
        return dataMovimento;
    }

    public void setDataMovimento(LocalDate dataMovimento) {
        this.dataMovimento = dataMovimento;
    }

    public LocalDateTime getDataEstorno() {
        return dataEstorno;
    }

    public void setDataEstorno(LocalDateTime dataEstorno) {
        this.dataEstorno = dataEstorno;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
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

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public BigDecimal getValorLiquido() {
        return valorLiquido;
    }

    public void setValorLiquido(BigDecimal valorLiquido) {
        this.valorLiquido = valorLiquido;
    }

    public BigDecimal getSaldoConta() {
        return saldoConta;
    }

    public void setSaldoConta(BigDecimal saldoConta) {
        this.saldoConta = saldoConta;
    }

    public Boolean getEstornada() {
        return estornada;
    }

    public void setEstornada(Boolean estornada) {
        this.estornada = estornada;
    }

    public Boolean getDireto() {
        return direto;
    }

    public void setDireto(Boolean direto) {
        this.direto = direto;
    }

    /**
     * Returns an empty string instead of null when no form is set, so display code can use it
     * directly. Otherwise it returns the form's descricao, for example "Depósito Bancário" for
     * DEPOSITO.
     */
    public String getFormaPagamentoDesc() {
        return formaPagamento == null ? "" : formaPagamento.getDescricao();
    }
}
