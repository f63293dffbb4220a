/*
 * Persists one incoming goods record: the supplier and cash movement it links to, note
 * identifiers, three dates, tax and cost amounts, free-text notes and two flags. The class only
 * holds state, and no method computes a value, so totals and flags are whatever callers set. Each
 * amount starts at BigDecimal.ZERO and each flag at a fixed default, so a new instance can be
 * summed or tested without null checks until a setter or a loaded row puts null there. Mapping is
 * by field, because @Id sits on a field, so getters and setters do not decide which columns exist.
 */
package br.com.jalrira.estoque.modelo;

import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.geral.modelo.Fornecedor;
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
public class EntradaProduto implements Serializable {

    /**
     * A fixed serialVersionUID lets serialized instances be read across builds while the field
     * layout stays compatible.
     */
    private static final long serialVersionUID = 1L;

    /**
     * IDENTITY lets the database assign the key on insert, so id is null on a new instance until
     * it is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private Fornecedor fornecedor;
    @ManyToOne
    private MovimentoCaixa movimentoCaixa;
    /**
     * The note number and access key are plain strings with no format check in this class.
     */
    private String numeroNota;
    private String nfeChaveAcesso;
    /**
     * There are three separate time fields: dataEmissao and dataEntrada keep only a day,
     * dataOperacao also keeps the time, and none is filled automatically.
     */
    private LocalDate dataEmissao;
    private LocalDate dataEntrada;
    private LocalDateTime dataOperacao;
    /**
     * dataExclusao is not tied to excluida, so setting one leaves the other unchanged.
     */
    private LocalDateTime dataExclusao;
    /**
     * Monetary columns use precision 19 and scale 2, which allows at most 17 digits before the
     * point and 2 after, so a value such as 10.125 cannot be kept at full scale.
     */
    @Column(precision = 19, scale = 2)
    private BigDecimal baseCalculoIcms = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorIcms = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal baseCalculoIcmsSt = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorIcmsSt = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal valorProdutos = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal frete = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal seguro = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal desconto = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal despesa = BigDecimal.ZERO;
    @Column(precision = 19, scale = 2)
    private BigDecimal ipi = BigDecimal.ZERO;
    /**
     * total is a stored value, not derived from valorProdutos, frete, seguro, despesa, ipi,
     * valorIcmsSt or desconto, so changing any of those leaves total as last set.
     */
    @Column(precision = 19, scale = 2)
    private BigDecimal total = BigDecimal.ZERO;
    private String historico;
    private String historicoDespesa;
    private String observacao;
    /**
     * atualizarCusto starts true, so an entry built without touching it carries the flag set; the
     * class itself only stores it.
     */
    private Boolean atualizarCusto = true;
    /**
     * excluida starts false, but as a Boolean wrapper it can be set or loaded as null;
     * Boolean.TRUE.equals handles that case, as OrcamentoItem does.
     */
    private Boolean excluida = false;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Fornecedor getFornecedor() {
        return fornecedor;
    }

    public void setFornecedor(Fornecedor fornecedor) {
        this.fornecedor = fornecedor;
    }

    public MovimentoCaixa getMovimentoCaixa() {
        return movimentoCaixa;
    }

    public void setMovimentoCaixa(MovimentoCaixa movimentoCaixa) {
        this.movimentoCaixa = movimentoCaixa;
    }

    public String getNumeroNota() {
        return numeroNota;
    }

    public void setNumeroNota(String numeroNota) {
        this.numeroNota = numeroNota;
    }

    public String getNfeChaveAcesso() {
        return nfeChaveAcesso;
    }

    public void setNfeChaveAcesso(String nfeChaveAcesso) {
        this.nfeChaveAcesso = nfeChaveAcesso;
    }

    public LocalDate getDataEmissao() {
        return dataEmissao;
    }

    public void setDataEmissao(LocalDate dataEmissao) {
        this.dataEmissao = dataEmissao;
    }

    public LocalDate getDataEntrada() {
        return dataEntrada;
    }

    public void setDataEntrada(LocalDate dataEntrada) {
        this.dataEntrada = dataEntrada;
    }

    public LocalDateTime getDataOperacao() {
        return dataOperacao;
    }

    public void setDataOperacao(LocalDateTime dataOperacao) {
        this.dataOperacao = dataOperacao;
    }

    public LocalDateTime getDataExclusao() {
        return dataExclusao;
    }

    public void setDataExclusao(LocalDateTime dataExclusao) {
        this.dataExclusao = dataExclusao;
    }

    public BigDecimal getBaseCalculoIcms() {
        return baseCalculoIcms;
    }

    public void setBaseCalculoIcms(BigDecimal baseCalculoIcms) {
        this.baseCalculoIcms = baseCalculoIcms;
    }

    public BigDecimal getValorIcms() {
        return valorIcms;
    }

    public void setValorIcms(BigDecimal valorIcms) {
        this.valorIcms = valorIcms;
    }

    public BigDecimal getBaseCalculoIcmsSt() {
        return baseCalculoIcmsSt;
    }

    public void setBaseCalculoIcmsSt(BigDecimal baseCalculoIcmsSt) {
        this.baseCalculoIcmsSt = baseCalculoIcmsSt;
    }

    public BigDecimal getValorIcmsSt() {
        return valorIcmsSt;
    }

    public void setValorIcmsSt(BigDecimal valorIcmsSt) {
        this.valorIcmsSt = valorIcmsSt;
    }

    public BigDecimal getValorProdutos() {
        return valorProdutos;
    }

    public void setValorProdutos(BigDecimal valorProdutos) {
        this.valorProdutos = valorProdutos;
    }

    public BigDecimal getFrete() {
        return frete;
    }

    public void setFrete(BigDecimal frete) {
        this.frete = frete;
    }

    public BigDecimal getSeguro() {
        return seguro;
    }

    public void setSeguro(BigDecimal seguro) {
        this.seguro = seguro;
    }

    public BigDecimal getDesconto() {
        return desconto;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getDespesa() {
        return despesa;
    }

    public void setDespesa(BigDecimal despesa) {
        this.despesa = despesa;
    }

    public BigDecimal getIpi() {
        return ipi;
    }

    public void setIpi(BigDecimal ipi) {
        this.ipi = ipi;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public String getHistorico() {
        return historico;
    }

    public void setHistorico(String historico) {
        this.historico = historico;
    }

    public String getHistoricoDespesa() {
        return historicoDespesa;
    }

    public void setHistoricoDespesa(String historicoDespesa) {
        this.historicoDespesa = historicoDespesa;
    }

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    public Boolean getAtualizarCusto() {
        return atualizarCusto;
    }

    public void setAtualizarCusto(Boolean atualizarCusto) {
        this.atualizarCusto = atualizarCusto;
    }

    public Boolean getExcluida() {
        return excluida;
    }

    public void setExcluida(Boolean excluida) {
        this.excluida = excluida;
    }
}
