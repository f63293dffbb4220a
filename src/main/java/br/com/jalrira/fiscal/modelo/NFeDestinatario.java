/*
 * Keeps the recipient's identification, address and contact data for one invoice as a persisted
 * entity, linked to its NFeCabecalho by a many-to-one reference. The values are plain fields set
 * one by one, so the record keeps what was written at the time and does not follow later edits to
 * customer data held elsewhere.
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
public class NFeDestinatario implements Serializable {

    private static final long serialVersionUID = 1L;

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    /**
     * No cascade is declared, so the header must be persisted before this record. Nothing here
     * limits a header to a single recipient row.
     */
    @ManyToOne
    private NFeCabecalho nfeCabecalho;
    /**
     * cpfCnpj is one text field for either document kind, and no format, length or digit check is
     * applied here.
     */
    private String cpfCnpj;
    private String ie;
    private String razaoSocial;
    private String fantasia;
    private String logradouro;
    private String numero;
    private String complemento;
    private String bairro;
    /**
     * cep is text, so a leading zero is kept.
     */
    private String cep;
    /**
     * The municipality is held three ways, as codigoMunicipio, the Municipio link and
     * nomeMunicipio, while uf is a plain string. Nothing in this class keeps them consistent, so
     * whoever fills one must fill the others to match.
     */
    private Integer codigoMunicipio;
    @ManyToOne
    private Municipio municipio;
    private String nomeMunicipio;
    private String uf;
    /**
     * codigoPais is an Integer, so a null country code and a zero are different values, and
     * leading zeros in a code are not kept.
     */
    private Integer codigoPais;
    private String nomePais;
    private String telefone;
    private String email;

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

    public String getIe() {
        return ie;
    }

    public void setIe(String ie) {
        this.ie = ie;
    }

    public String getRazaoSocial() {
        return razaoSocial;
    }

    public void setRazaoSocial(String razaoSocial) {
        this.razaoSocial = razaoSocial;
    }

    public String getFantasia() {
        return fantasia;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getCep() {
        return cep;
    }

    public void setCep(String cep) {
        this.cep = cep;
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

    public Integer getCodigoPais() {
        return codigoPais;
    }

    public void setCodigoPais(Integer codigoPais) {
        this.codigoPais = codigoPais;
    }

    public String getNomePais() {
        return nomePais;
    }

    public void setNomePais(String nomePais) {
        this.nomePais = nomePais;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }
}
