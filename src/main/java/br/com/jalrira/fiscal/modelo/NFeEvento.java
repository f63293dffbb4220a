/*
 * JPA entity for an event recorded against an NFeCabecalho: a date, a type string, a protocol, a
 * sequence number and a large XML text. Many events may reference the same NFeCabecalho, and the
 * accessors only read and write the fields.
 */
package br.com.jalrira.fiscal.modelo;

import java.io.Serializable;
import java.time.LocalDate;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;
import javax.persistence.ManyToOne;

@Entity
public class NFeEvento implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Filled by the database on insert (IDENTITY), so it is null until the entity is persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private NFeCabecalho nfeCabecalho;
    private LocalDate dataEvento;
    private String tipoEvento;
    private String protocolo;
    /**
     * Integer rather than int, so an unset sequence number persists as NULL instead of 0.
     */
    private Integer numeroSeq;
    @Lob
    @Column(columnDefinition = "LONGTEXT")
    private String xmlCancelamento;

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

    public LocalDate getDataEvento() {
        return dataEvento;
    }

    public void setDataEvento(LocalDate dataEvento) {
        this.dataEvento = dataEvento;
    }

    public String getTipoEvento() {
        return tipoEvento;
    }

    public void setTipoEvento(String tipoEvento) {
        this.tipoEvento = tipoEvento;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(String protocolo) {
        this.protocolo = protocolo;
    }

    public Integer getNumeroSeq() {
        return numeroSeq;
    }

    public void setNumeroSeq(Integer numeroSeq) {
        this.numeroSeq = numeroSeq;
    }

    public String getXmlCancelamento() {
        return xmlCancelamento;
    }

    public void setXmlCancelamento(String xmlCancelamento) {
        this.xmlCancelamento = xmlCancelamento;
    }
}
