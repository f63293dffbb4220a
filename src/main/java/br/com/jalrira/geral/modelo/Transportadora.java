/*
 * JPA entity for a carrier record holding identity documents, contacts, a street address, a
 * many-to-one link to Municipio and a long free-text note. New instances start active, and
 * equality and hashing follow only the generated id. getEnderecoCompleto flattens the address
 * fields and the linked municipality with its state into one display string.
 */
package br.com.jalrira.geral.modelo;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Transportadora implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * New carriers start active (TRUE); the field is boxed, so a caller can still set it to null.
     */
    private Boolean ativo = Boolean.TRUE;

    private String nome;

    private String fantasia;

    private String cpf;

    private String rg;

    private String telefone;

    private String celular1;

    private String email;

    private String endereco;

    private String numero;

    private String bairro;

    private String complemento;

    private String cep;

    @ManyToOne
    private Municipio municipio;

    /**
     * Widened to 2000 characters, while the other String fields keep the provider's default
     * length.
     */
    @Column(length = 2000)
    private String observacao;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public Boolean getAtivo() {
        return ativo;
    }

    public void setAtivo(Boolean ativo) {
        this.ativo = ativo;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public String getFantasia() {
        return fantasia;
    }

    public void setFantasia(String fantasia) {
        this.fantasia = fantasia;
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

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getCelular1() {
        return celular1;
    }

    public void setCelular1(String celular1) {
        this.celular1 = celular1;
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

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getComplemento() {
        return complemento;
    }

    public void setComplemento(String complemento) {
        this.complemento = complemento;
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

    public String getObservacao() {
        return observacao;
    }

    public void setObservacao(String observacao) {
        this.observacao = observacao;
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(getId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Transportadora)) {
            return false;
        }
        Transportadora other = (Transportadora) obj;
        // A carrier whose id is still null equals only itself; once persisted, any two instances
        // with the same id are equal.
        return getId() != null && getId().equals(other.getId());
    }

    // endereço em uma linha: rua, número complemento - bairro - cidade/UF
    public String getEnderecoCompleto() {
        // A null endereco starts an empty builder, so the result is never null; each optional part
        // below is trimmed and skipped when null or blank.
        StringBuilder texto = new StringBuilder(endereco == null ? "" : endereco.trim());
        // The street is not checked for blank, so a missing street with numero 10 yields a leading
        // ", 10".
        if (numero != null && !numero.trim().isEmpty()) {
            texto.append(", ").append(numero.trim());
        }
        if (complemento != null && !complemento.trim().isEmpty()) {
            texto.append(" ").append(complemento.trim());
        }
        if (bairro != null && !bairro.trim().isEmpty()) {
            texto.append(" - ").append(bairro.trim());
        }
        // Example trace: endereco " Rua A ", numero "10", blank complemento, bairro "Centro",
        // municipality Campinas in SP gives "Rua A, 10 - Centro - Campinas/SP".
        if (municipio != null) {
            // The municipality name is appended as stored, without the trim applied to the
            // carrier's own fields.
            texto.append(" - ").append(municipio.getNome());
            if (municipio.getEstado() != null) {
                texto.append("/").append(municipio.getEstado().getSigla());
            }
        }
        return texto.toString();
    }

    @Override
    public String toString() {
        // Returns nome alone, null when no name is set.
        return nome;
    }
}
