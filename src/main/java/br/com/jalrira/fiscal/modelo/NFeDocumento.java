/*
 * JPA entity that stores a number and a string key for a document and links each row to one
 * NFeCabecalho. The getters and setters only read and write the fields.
 */
package br.com.jalrira.fiscal.modelo;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class NFeDocumento implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * The database assigns this value on insert (IDENTITY), so it stays null on a new object until
     * the object is persisted and flushed.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * Many rows of this entity may point to the same NFeCabecalho, and this side holds the foreign
     * key.
     */
    @ManyToOne
    private NFeCabecalho nfeCabecalho;
    private Integer numero;
    private String chaveAcesso;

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

    public Integer getNumero() {
        return numero;
    }

    public void setNumero(Integer numero) {
        this.numero = numero;
    }

    public String getChaveAcesso() {
        return chaveAcesso;
    }

    public void setChaveAcesso(String chaveAcesso) {
        this.chaveAcesso = chaveAcesso;
    }
}
