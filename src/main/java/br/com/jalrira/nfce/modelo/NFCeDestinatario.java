/*
 * JPA entity holding the recipient's CPF/CNPJ and company name for an NFC-e. Each row points to
 * one NFCeCabecalho through a many-to-one link, so several recipient rows can reference the same
 * header. The database assigns the id on insert through an identity column, so it is null until
 * the entity is first persisted.
 */
package br.com.jalrira.nfce.modelo;

import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class NFCeDestinatario implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private NFCeCabecalho nfceCabecalho;
    private String cpfCnpj;
    private String razaoSocial;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public NFCeCabecalho getNfceCabecalho() {
        return nfceCabecalho;
    }

    public void setNfceCabecalho(NFCeCabecalho nfceCabecalho) {
        this.nfceCabecalho = nfceCabecalho;
    }

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }
}
