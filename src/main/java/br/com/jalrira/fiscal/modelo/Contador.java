/*
 * JPA entity for an accountant record with identification, contact and address fields and a
 * many-to-one link to Municipio. Equality and hashing depend only on the generated id, and
 * toString returns the name. getEnderecoCompleto joins the non-blank address parts into one
 * comma-separated line.
 */
package br.com.jalrira.fiscal.modelo;

import br.com.jalrira.geral.modelo.Municipio;
import java.io.Serializable;
import java.util.Objects;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Contador implements Serializable {

    private static final long serialVersionUID = 1L;

    /**
     * Null until the first insert; equals and hashCode depend on it.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;
    private String nome;
    private String cpf;
    private String rg;
    private String crc;
    private String telefone;
    private String email;
    private String endereco;
    private String numero;
    private String complemento;
    private String bairro;
    private String cep;
    /**
     * Plain ManyToOne with no cascade, so the Municipio must already be persistent when this
     * entity is saved.
     */
    @ManyToOne
    private Municipio municipio;
    /**
     * Defaults to true for new objects only; a loaded null column leaves it null.
     */
    private Boolean ativo = true;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getCpf() {
        return cpf;
    }

    public void setCpf(String cpf) {
        this.cpf = cpf;
    }

    public String getRg() {
        return rg;
    }

    public void setRg(String rg) {
        this.rg = rg;
    }

    public String getCrc() {
        return crc;
    }

    public void setCrc(String crc) {
        this.crc = crc;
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

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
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

    public Municipio getMunicipio() {
        return municipio;
    }

    public void setMunicipio(Municipio municipio) {
        this.municipio = municipio;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    /**
     * Visits street, number, complement and neighbourhood in that order. It trims each part, skips
     * null or blank ones and puts ", " only between kept parts. For example, "Rua A", " 10 ", null
     * and "" give "Rua A, 10"; all-blank parts give "". The CEP and the municipality are not
     * included.
     */
    public String getEnderecoCompleto() {
        StringBuilder sb = new StringBuilder();
        for (String parte : new String[]{endereco, numero, complemento, bairro}) {
            if (parte != null && !parte.trim().isEmpty()) {
                if (sb.length() > 0) {
                    sb.append(", ");
                }
                sb.append(parte.trim());
            }
        }
        return sb.toString();
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Contador)) {
            return false;
        }
        Contador other = (Contador) obj;
        return id != null && id.equals(other.id);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(id);
    }

    @Override
    public String toString() {
        return nome;
    }
}
