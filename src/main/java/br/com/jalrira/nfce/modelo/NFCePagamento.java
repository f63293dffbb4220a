/*
 * JPA entity for one payment line of an NFC-e: the receiving condition used, its entry date, the
 * amount paid and the change given. It is linked many-to-one both to the NFC-e header and to a
 * CondicaoRecebimento, so one header can carry several payments. Both money fields are BigDecimal
 * with no scale fixed here, and the identity id is set by the database on insert.
 */
package br.com.jalrira.nfce.modelo;

import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;
import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class NFCePagamento implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Annotations sit on fields, so JPA uses field access and maps this column by the field name
     * nFCeCabecalho, not by the getnFCeCabecalho/setnFCeCabecalho accessors.
     */
    @ManyToOne
    private NFCeCabecalho nFCeCabecalho;
    @ManyToOne
    private CondicaoRecebimento condicaoRecebimento;
    private LocalDate dataEntrada;
    private BigDecimal valor;
    private BigDecimal valorTroco;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public NFCeCabecalho getnFCeCabecalho() {
        return nFCeCabecalho;
    }

    public void setnFCeCabecalho(NFCeCabecalho nFCeCabecalho) {
        this.nFCeCabecalho = nFCeCabecalho;
    }

    public CondicaoRecebimento getCondicaoRecebimento() {
        return condicaoRecebimento;
    }

    public void setCondicaoRecebimento(CondicaoRecebimento condicaoRecebimento) {
        this.condicaoRecebimento = condicaoRecebimento;
    }

    public LocalDate getDataEntrada() {
        return dataEntrada;
    }

    public void setDataEntrada(LocalDate dataEntrada) {
        this.dataEntrada = dataEntrada;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getValorTroco() {
        return valorTroco;
    }

    public void setValorTroco(BigDecimal valorTroco) {
        this.valorTroco = valorTroco;
    }
}
