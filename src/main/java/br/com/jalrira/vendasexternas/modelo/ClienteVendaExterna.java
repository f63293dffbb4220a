/*
 * JPA entity for a client record coming from external sales. Contact and address data are stored
 * as plain, unvalidated strings, alongside an optional link to a local Cliente and two flags that
 * start as false. Nothing in the class formats, checks or links these fields; all of that happens
 * in the code that sets them.
 */
package br.com.jalrira.vendasexternas.modelo;

import br.com.jalrira.geral.modelo.Cliente;

import java.io.Serializable;

import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class ClienteVendaExterna implements Serializable {

    /**
     * The database assigns the id on insert, so it stays null on a new instance until it is
     * persisted.
     */
    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private String nome;

    /**
     * CPF and CNPJ share one column, so they can only be told apart by digit count (11 or 14),
     * which is what MaximaUtils.formatCPF and formatCNPJ check after stripping punctuation.
     */
    private String cpfCnpj;

    private String inscricaoEstadual;

    private String telefone;

    private String email;

    private String endereco;

    private String numero;

    private String bairro;

    private String complemento;

    private String cep;

    private String cidade;

    /**
     * Several external-client rows may point to the same local Cliente, and the link is null until
     * one is assigned.
     */
    @ManyToOne
    private Cliente cliente;

    /**
     * Both flags start FALSE for new objects, but they are nullable columns, so rows loaded from
     * the database may hold null; Boolean.TRUE.equals avoids unboxing errors.
     */
    private Boolean confirmado = Boolean.FALSE;

    private Boolean cadastrado = Boolean.FALSE;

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

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public String getInscricaoEstadual() {
        return inscricaoEstadual;
    }

    public void setInscricaoEstadual(String inscricaoEstadual) {
        this.inscricaoEstadual = inscricaoEstadual;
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

    public String getCidade() {
        return cidade;
    }

    public void setCidade(String cidade) {
        this.cidade = cidade;
    }

    public Cliente getCliente() {
        return cliente;
    }

    public void setCliente(Cliente cliente) {
        this.cliente = cliente;
    }

    public Boolean getConfirmado() {
        return confirmado;
    }

    public void setConfirmado(Boolean confirmado) {
        this.confirmado = confirmado;
    }

    public Boolean getCadastrado() {
        return cadastrado;
    }

    public void setCadastrado(Boolean cadastrado) {
        this.cadastrado = cadastrado;
    }

    /**
     * Returns the name itself, so a client without a name gives null rather than a placeholder.
     */
    @Override
    public String toString() {
        return nome;
    }
}
