/*
 * JPA entity for the header of a payable document: the supplier, the cost center, the document
 * date and the invoice number. It carries no amounts and no list of installments.
 * ContaPagarParcela points back to it through a many-to-one link, and the amounts live on each
 * installment.
 */
package br.com.jalrira.financeiro.modelo;

import br.com.jalrira.geral.modelo.Fornecedor;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

import java.io.Serializable;
import java.time.LocalDate;

@Entity
public class ContaPagar implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * With identity generation the database assigns the id on insert, so a new object keeps a null
     * id until it is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Many-to-one with no cascade, so saving a ContaPagar neither saves nor deletes the supplier.
     */
    @ManyToOne
    private Fornecedor fornecedor;

    @ManyToOne
    private CentroCusto centroCusto;

    private LocalDate dataDocumento;

    private String numeroNota;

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

    public String getNumeroNota() {
        return numeroNota;
    }

    public void setNumeroNota(String numeroNota) {
        this.numeroNota = numeroNota;
    }
}
