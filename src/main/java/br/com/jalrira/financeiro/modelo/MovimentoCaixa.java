/*
 * JPA entity for one cash register session. It holds its Caixa, the open and close times, an
 * opening balance, running totals (totalVendas, recebimentos, pagamentos, sangria, suprimento,
 * devolucoes), the cash on hand, a closed flag and synchronization fields. MovimentoCaixaUtils
 * changes totalVendas, recebimentos, pagamentos and valorEmCaixa in place and returns the same
 * instance. The other totals change only through their setters. All totals start at zero for new
 * instances, and the entity enforces no relation between them.
 */
package br.com.jalrira.financeiro.modelo;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDateTime;

@Entity
public class MovimentoCaixa implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    @ManyToOne
    private Caixa caixa;

    private LocalDateTime dataAbertura;

    private LocalDateTime dataFechamento;

    /**
     * Not added into valorEmCaixa by this class; whether the cash on hand includes it depends on
     * whoever sets valorEmCaixa.
     */
    private BigDecimal saldoAbertura = BigDecimal.ZERO;

    /**
     * Cash on hand. MovimentoCaixaUtils adds receipts to it only when adicionarValorCaixa is true.
     * It subtracts payments only when the form is DINHEIRO or null, and temSaldo checks cash
     * payments against it.
     */
    private BigDecimal valorEmCaixa = BigDecimal.ZERO;

    private BigDecimal totalVendas = BigDecimal.ZERO;

    private BigDecimal recebimentos = BigDecimal.ZERO;

    private BigDecimal pagamentos = BigDecimal.ZERO;

    private BigDecimal sangria = BigDecimal.ZERO;

    private BigDecimal suprimento = BigDecimal.ZERO;

    private BigDecimal devolucoes = BigDecimal.ZERO;

    /**
     * Setting this to true blocks nothing: the setters and MovimentoCaixaUtils still change the
     * totals afterwards.
     */
    private Boolean fechado = Boolean.FALSE;

    /**
     * Not generated or checked here, so a new instance holds null until a caller sets it.
     */
    private String uuid;

    /**
     * pdvId and erpId are plain Long values, not JPA relationships, so no foreign key or join is
     * mapped for them.
     */
    private Long pdvId;

    private Long erpId;

    private Boolean sincronizadoErp = Boolean.FALSE;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Caixa getCaixa() {
        return caixa;
    }

    public void setCaixa(Caixa caixa) {
        this.caixa = caixa;
    }

    public LocalDateTime getDataAbertura() {
        return dataAbertura;
    }

    public void setDataAbertura(LocalDateTime dataAbertura) {
        this.dataAbertura = dataAbertura;
    }

    public LocalDateTime getDataFechamento() {
        return dataFechamento;
    }

    public void setDataFechamento(LocalDateTime dataFechamento) {
        this.dataFechamento = dataFechamento;
    }

    public BigDecimal getSaldoAbertura() {
        return saldoAbertura;
    }

    public void setSaldoAbertura(BigDecimal saldoAbertura) {
        this.saldoAbertura = saldoAbertura;
    }

    public BigDecimal getValorEmCaixa() {
        return valorEmCaixa;
    }

    public void setValorEmCaixa(BigDecimal valorEmCaixa) {
        this.valorEmCaixa = valorEmCaixa;
    }

    public BigDecimal getTotalVendas() {
        return totalVendas;
    }

    public void setTotalVendas(BigDecimal totalVendas) {
        this.totalVendas = totalVendas;
    }

    public BigDecimal getRecebimentos() {
        return recebimentos;
    }

    public void setRecebimentos(BigDecimal recebimentos) {
        this.recebimentos = recebimentos;
    }

    public BigDecimal getPagamentos() {
        return pagamentos;
    }

    public void setPagamentos(BigDecimal pagamentos) {
        this.pagamentos = pagamentos;
    }

    public BigDecimal getSangria() {
        return sangria;
    }

    public void setSangria(BigDecimal sangria) {
        this.sangria = sangria;
    }

    public BigDecimal getSuprimento() {
        return suprimento;
    }

    public void setSuprimento(BigDecimal suprimento) {
        this.suprimento = suprimento;
    }

    public BigDecimal getDevolucoes() {
        return devolucoes;
    }

    public void setDevolucoes(BigDecimal devolucoes) {
        this.devolucoes = devolucoes;
    }

    public Boolean getFechado() {
        return fechado;
    }

    public void setFechado(Boolean fechado) {
        this.fechado = fechado;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Long getPdvId() {
        return pdvId;
    }

    public void setPdvId(Long pdvId) {
        this.pdvId = pdvId;
    }

    public Long getErpId() {
        return erpId;
    }

    public void setErpId(Long erpId) {
        this.erpId = erpId;
    }

    public Boolean getSincronizadoErp() {
        return sincronizadoErp;
    }

    public void setSincronizadoErp(Boolean sincronizadoErp) {
        this.sincronizadoErp = sincronizadoErp;
    }
}
