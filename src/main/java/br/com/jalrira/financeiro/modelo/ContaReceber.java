/*
 * JPA entity for a receivable document header: the client, the cost center, the document date, a
 * history text, the invoice number and an installment interval. It holds no amounts and no
 * installments. New instances start with intervaloParcela at 0, and because it is an Integer
 * wrapper it can still be set to null.
 */
package br.com.jalrira.financeiro.modelo;

import br.com.jalrira.geral.modelo.Cliente;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.time.LocalDate;

@Entity
public class ContaReceber implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many-to-one with no cascade: many receivables can point to the same client, and saving one
     * does not save the client.
     */
    @ManyToOne
    private Cliente cliente;

    @ManyToOne
    private CentroCusto centroCusto;

    private LocalDate dataDocumento;

    private String historico;

    private String numeroNota;

    /**
     * This class neither checks the range of this value nor uses it in any computation, so 0,
     * negative values and null are all accepted.
     */
    private Integer intervaloParcela = 0;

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

    public CentroCusto getCentroCusto() {
        return centroCusto;
    }

    public void setCentroCusto(CentroCusto centroCusto) {
        this.centroCusto = centroCusto;
    }

    public LocalDate getDataDocumento() {
        return dataDocumento;
    }

    public void setDataDocumento(LocalDate dataDocumento) {
        this.dataDocumento = dataDocumento;
    }

    public String getHistorico() {
        return historico;
    }

    public void setHistorico(String historico) {
        this.historico = historico;
    }

    public String getNumeroNota() {
        return numeroNota;
    }

    public void setNumeroNota(String numeroNota) {
        this.numeroNota = numeroNota;
    }

    public Integer getIntervaloParcela() {
        return intervaloParcela;
    }

    public void setIntervaloParcela(Integer intervaloParcela) {
        this.intervaloParcela = intervaloParcela;
    }
}
