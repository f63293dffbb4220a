/*
 * JPA entity that keeps a year, a series, a number, a protocol and an XML text as a standalone
 * row. Unlike the other fiscal entities here, it has no link to NFeCabecalho, and its accessors
 * hold no logic.
 */
package br.com.jalrira.fiscal.modelo;

import java.io.Serializable;
import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.Lob;

@Entity
public class NFeInutilizacao implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private Integer ano;
    private String serie;
    /**
     * Held as a String, unlike the Integer numero of NFeDocumento, so leading zeros or other text
     * are stored exactly as given.
     */
    private String numero;
    private String protocolo;
    /**
     * LONGTEXT lets the whole XML sit in one column, at the cost of tying the generated schema to
     * databases that know that type.
     */
    @Lob
    @Column(columnDefinition = "LONGTEXT")
    private String xml;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Integer getAno() {
        return ano;
    }

    public void setAno(Integer ano) {
        this.ano = ano;
    }

    public String getSerie() {
        return serie;
    }

    public void setSerie(String serie) {
        this.serie = serie;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getProtocolo() {
        return protocolo;
    }

    public void setProtocolo(String protocolo) {
        this.protocolo = protocolo;
    }

    public String getXml() {
        return xml;
    }

    public void setXml(String xml) {
        this.xml = xml;
    }
}
