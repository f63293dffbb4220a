/*
 * JPA entity for a salesperson: personal documents, contacts, an address with a link to Municipio,
 * login fields and a link to an administrativo Usuario, plus flags and a uuid string. Three boxed
 * flags carry defaults on new instances, ativo TRUE and the other two FALSE. Equality and hashing
 * follow only the generated id, and toString returns the name.
 */
package br.com.jalrira.geral.modelo;

import br.com.jalrira.administrativo.modelo.Usuario;

import java.io.Serializable;
import java.util.Objects;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Vendedor implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    /**
     * Starts TRUE, so a newly built salesperson is active until a caller sets otherwise.
     */
    private Boolean ativo = Boolean.TRUE;

    private String nome;

    private String cpf;

    private String rg;

    private String telefone;

    private String email;

    private String endereco;

    private String numero;

    private String bairro;

    private String complemento;

    private String cep;

    @ManyToOne
    private Municipio municipio;

    /**
     * Explicit length of 2000 characters for the note, where the other String columns take the
     * provider default.
     */
    @Column(length = 2000)
    private String observacao;

    /**
     * login and senha are plain String columns with no validation here; setSenha stores whatever
     * value it receives.
     */
    private String login;

    private String senha;

    /**
     * Many-to-one link into the administrativo module, set independently of the login and senha
     * fields on this entity.
     */
    @ManyToOne
    private Usuario usuario;

    /**
     * Starts FALSE and changes only through its setter; no method of this class reads it.
     */
    private Boolean estoqueEmpresa = Boolean.FALSE;

    /**
     * Starts FALSE like the same flag on Municipio, and sits beside uuid, which stays null until a
     * caller assigns one.
     */
    private Boolean sincronizado = Boolean.FALSE;

    private String uuid;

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

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getSenha() {
        return senha;
    }

    public void setSenha(String senha) {
        this.senha = senha;
    }

    public Usuario getUsuario() {
        return usuario;
    }

    public void setUsuario(Usuario usuario) {
        this.usuario = usuario;
    }

    public Boolean getEstoqueEmpresa() {
        return estoqueEmpresa;
    }

    public void setEstoqueEmpresa(Boolean estoqueEmpresa) {
        this.estoqueEmpresa = estoqueEmpresa;
    }

    public Boolean getSincronizado() {
        return sincronizado;
    }

    public void setSincronizado(Boolean sincronizado) {
        this.sincronizado = sincronizado;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    @Override
    public int hashCode() {
        // Objects.hashCode yields 0 while id is null, so the hash of a new salesperson changes
        // once the database assigns the id.
        return Objects.hashCode(getId());
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof Vendedor)) {
            return false;
        }
        Vendedor other = (Vendedor) obj;
        // Two unsaved salespeople never compare equal, even with identical fields.
        return getId() != null && getId().equals(other.getId());
    }

    @Override
    public String toString() {
        // Returns nome alone, or null when unset.
        return nome;
    }
}
