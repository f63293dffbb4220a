/*
 * JPA entity holding carrier data for one NFeCabecalho: tax id, state registration, name and
 * address. The municipality appears both as a link to a Municipio entity and as separate copies
 * (code, name, uf), so each value stays on the row even when the link is null. Nothing in the
 * class keeps those copies in step with the linked Municipio.
 */
package br.com.jalrira.fiscal.modelo;

import br.com.jalrira.geral.modelo.Municipio;
import java.io.Serializable;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class NFeTransportadora implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    @ManyToOne
    private NFeCabecalho nfeCabecalho;
    /**
     * One field for either kind of tax id, CPF or CNPJ; the class checks neither its length nor
     * its digits.
     */
    private String cpfCnpj;
    private String inscEstadual;
    private String razaoSocial;
    private String logradouro;
    /**
     * Integer copy of the municipality code, set independently of the municipio reference, so code
     * that changes one must also update the other.
     */
    private Integer codigoMunicipio;
    /**
     * Optional link; nomeMunicipio and uf below are separate columns that this class never fills
     * from it.
     */
    @ManyToOne
    private Municipio municipio;
    private String nomeMunicipio;
    private String uf;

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

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public String getInscEstadual() {
        return inscEstadual;
    }

    public void setInscEstadual(String inscEstadual) {
        this.inscEstadual = inscEstadual;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public Integer getCodigoMunicipio() {
        return codigoMunicipio;
    }

    public void setCodigoMunicipio(Integer codigoMunicipio) {
        this.codigoMunicipio = codigoMunicipio;
    }

    public Municipio getMunicipio() {
        return municipio;
    }

    public void setMunicipio(Municipio municipio) {
        this.municipio = municipio;
    }

    public String getNomeMunicipio() {
        return nomeMunicipio;
    }

    public void setNomeMunicipio(String nomeMunicipio) {
        this.nomeMunicipio = nomeMunicipio;
    }

    public String getUf() {
        return uf;
    }

    public void setUf(String uf) {
        this.uf = uf;
    }
}
