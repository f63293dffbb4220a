/*
 * Snapshot of a MovimentoCaixa, built for sending to the ERP. The constructor reads each value
 * from the entity once into final fields, and the getters expose them for JSON serialization. The
 * caixa association is flattened to its id, so the payload carries no nested entity. Values are
 * read at construction time, so later reassignments on the entity do not show up in an existing
 * form; build a new form after the movement changes.
 */
package br.com.jalrira.financeiro.form;

import br.com.jalrira.financeiro.modelo.MovimentoCaixa;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/* Dados do movimento de caixa enviados ao ERP na sincronização (serializado em JSON pelos getters). */
public class MovimentoCaixaForm {

    private final Long pdvId;
    private final String uuid;
    private final Long caixaId;
    private final LocalDateTime dataAbertura;
    private final LocalDateTime dataFechamento;
    private final BigDecimal saldoAbertura;
    private final BigDecimal valorEmCaixa;
    private final BigDecimal totalVendas;
    private final BigDecimal recebimentos;
    private final BigDecimal pagamentos;
    private final BigDecimal sangria;
    private final BigDecimal suprimento;
    private final BigDecimal devolucoes;
    /**
     * Boxed Boolean read straight from the entity, so it is null whenever the entity's value is
     * null.
     */
    private final Boolean fechado;

    /**
     * Requires a non-null movimentoCaixa, since it is dereferenced at once. Every other value is
     * taken as is, nulls included.
     */
    public MovimentoCaixaForm(MovimentoCaixa movimentoCaixa) {
        this.pdvId = movimentoCaixa.getPdvId();
        this.uuid = movimentoCaixa.getUuid();
        // A movement with no caixa yields a null caixaId instead of a NullPointerException.
        // Otherwise only the id goes out, not the whole Caixa.
        this.caixaId = movimentoCaixa.getCaixa() == null ? null : movimentoCaixa.getCaixa().getId();
        this.dataAbertura = movimentoCaixa.getDataAbertura();
        this.dataFechamento = movimentoCaixa.getDataFechamento();
        this.saldoAbertura = movimentoCaixa.getSaldoAbertura();
        this.valorEmCaixa = movimentoCaixa.getValorEmCaixa();
        this.totalVendas = movimentoCaixa.getTotalVendas();
        this.recebimentos = movimentoCaixa.getRecebimentos();
        this.pagamentos = movimentoCaixa.getPagamentos();
        this.sangria = movimentoCaixa.getSangria();
        this.suprimento = movimentoCaixa.getSuprimento();
        this.devolucoes = movimentoCaixa.getDevolucoes();
        this.fechado = movimentoCaixa.getFechado();
    }

    public Long getPdvId() {
        return pdvId;
    }

    public String getUuid() {
        return uuid;
    }

    public Long getCaixaId() {
        return caixaId;
    }

    public LocalDateTime getDataAbertura() {
        return dataAbertura;
    }

    public LocalDateTime getDataFechamento() {
        return dataFechamento;
    }

    public BigDecimal getSaldoAbertura() {
        return saldoAbertura;
    }

    public BigDecimal getValorEmCaixa() {
        return valorEmCaixa;
    }

    public BigDecimal getTotalVendas() {
        return totalVendas;
    }

    public BigDecimal getRecebimentos() {
        return recebimentos;
    }

    public BigDecimal getPagamentos() {
        return pagamentos;
    }

    public BigDecimal getSangria() {
        return sangria;
    }

    public BigDecimal getSuprimento() {
        return suprimento;
    }

    public BigDecimal getDevolucoes() {
        return devolucoes;
    }

    public Boolean getFechado() {
        return fechado;
    }
}
