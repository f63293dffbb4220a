/*
 * JPA entity for the company record. It holds identification and contact data, one address linked
 * to a municipality, the tax regime enum from the fincatto NF-e library and the lucroPresumido
 * flag. getEnderecoCompleto turns the address into one line, and toString gives the name. There is
 * no complement field, so the one-line address has only street, number, neighbourhood and
 * city/state.
 */
package br.com.jalrira.geral.modelo;

import com.fincatto.documentofiscal.nfe400.classes.NFRegimeTributario;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.EnumType;
import javax.persistence.Enumerated;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Empresa implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nome;

    private String fantasia;

    private String cpf;

    private String rg;

    private String inscMunicipal;

    private String telefone;

    private String email;

    private String endereco;

    private String numero;

    private String bairro;

    private String cep;

    @ManyToOne
    private Municipio municipio;

    /**
     * Stored as the constant's name rather than its position, so the column keeps its meaning if
     * the library's constants are reordered.
     */
    @Enumerated(EnumType.STRING)
    private NFRegimeTributario regime;

    /**
     * Starts false for new objects, and the getter turns a stored null into false.
     */
    private Boolean lucroPresumido = Boolean.FALSE;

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

    public String getInscMunicipal() {
        return inscMunicipal;
    }

    public void setInscMunicipal(String inscMunicipal) {
        this.inscMunicipal = inscMunicipal;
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

    public NFRegimeTributario getRegime() {
        return regime;
    }

    public void setRegime(NFRegimeTributario regime) {
        this.regime = regime;
    }

    /**
     * Boolean.TRUE.equals maps null to false, so callers always receive a non-null Boolean.
     */
    public Boolean getLucroPresumido() {
        return Boolean.TRUE.equals(lucroPresumido);
    }

    public void setLucroPresumido(Boolean lucroPresumido) {
        this.lucroPresumido = lucroPresumido;
    }

    // endereço em uma linha: rua, número - bairro - cidade/UF
    public String getEnderecoCompleto() {
        // Trims the street, or starts empty when it is null. It then adds the number and
        // neighbourhood only when they have non-blank text. For example, 'Av. B', '200', 'Centro'
        // and city 'Cidade' in 'MG' give 'Av. B, 200 - Centro - Cidade/MG'.
        StringBuilder texto = new StringBuilder(endereco == null ? "" : endereco.trim());
        if (numero != null && !numero.trim().isEmpty()) {
            texto.append(", ").append(numero.trim());
        }
        if (bairro != null && !bairro.trim().isEmpty()) {
            texto.append(" - ").append(bairro.trim());
        }
        // The city is appended with no blank check whenever a municipality is set, and the
        // abbreviation is added only when that municipality has a state.
        if (municipio != null) {
            texto.append(" - ").append(municipio.getNome());
            if (municipio.getEstado() != null) {
                texto.append("/").append(municipio.getEstado().getSigla());
            }
        }
        // When every part is missing, the result is an empty string, not null.
        return texto.toString();
    }

    @Override
    public String toString() {
        return nome;
    }
}
