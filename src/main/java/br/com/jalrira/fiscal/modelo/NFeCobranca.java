/*
 * Stores one billing installment of an invoice as a persisted entity: the installment number as
 * text, its due date and its value, linked to its NFeCabecalho.
 */
package br.com.jalrira.fiscal.modelo;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class NFeCobranca implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Many installments can point at the same header, which holds no list of them, so they are
     * found by querying on nfeCabecalho. With no cascade, the header must be saved before an
     * installment, and deleting a header does not delete its installments.
     */
    @ManyToOne
    private NFeCabecalho nfeCabecalho;
    private String numeroDuplicata;
    private LocalDate dataVencimento;
    private BigDecimal valor;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public NFeCabecalho getNfeCabecalho() {
        return nfeCabecalho;
    }

    public void setNfeCabecalho(NFeCabecalho nfeCabecalho) {
        this.nfeCabecalho = nfeCabecalho;
    }

    public String getNumeroDuplicata() {
        return numeroDuplicata;
    }

    public void setNumeroDuplicata(String numeroDuplicata) {
        this.numeroDuplicata = numeroDuplicata;
    }

    public LocalDate getDataVencimento() {
        return dataVencimento;
    }

    public void setDataVencimento(LocalDate dataVencimento) {
        this.dataVencimento = dataVencimento;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }
}
