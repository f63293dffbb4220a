/*
 * JPA entity for a supplier, holding identity data, one address linked to a municipality and a
 * long observation field. converter fills this instance from a Cliente and returns it, and
 * getEnderecoCompleto turns the address into one line. ativo starts true for new objects. It
 * defines no equals or hashCode, so instances compare by reference.
 */
package br.com.jalrira.geral.modelo;

import java.io.Serializable;
import java.time.LocalDate;

import javax.persistence.Column;
import javax.persistence.Entity;
import javax.persistence.GeneratedValue;
import javax.persistence.GenerationType;
import javax.persistence.Id;
import javax.persistence.ManyToOne;

@Entity
public class Fornecedor implements Serializable {

    @Id
    @GeneratedValue(strategy = GenerationType.IDENTITY)
    private Long id;

    private Boolean ativo = Boolean.TRUE;

    private String nome;

    private String fantasia;

    private String cpf;

    private String rg;

    private LocalDate dataNascimento;

    private LocalDate dataCadastro;

    private String telefone;

    private String celular1;

    private String celular2;

    private String email;

    private String endereco;

    private String numero;

    private String bairro;

    private String complemento;

    private String cep;

    @ManyToOne
    private Municipio municipio;

    /**
     * Has the same 2000-character length as Cliente.observacao, so copied text fits.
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

    public LocalDate getDataNascimento() {
        return dataNascimento;
    }

    public void setDataNascimento(LocalDate dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    public LocalDate getDataCadastro() {
        return dataCadastro;
    }

    public void setDataCadastro(LocalDate dataCadastro) {
        this.dataCadastro = dataCadastro;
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

    public String getCelular2() {
        return celular2;
    }

    public void setCelular2(String celular2) {
        this.celular2 = celular2;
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

    // fornecedor com os dados do cliente (devolução de venda)
    public Fornecedor converter(Cliente cliente) {
        // Overwrites the fields of this instance in place and returns this, so it can be chained
        // after new Fornecedor(). A null cliente throws NullPointerException at the first getter
        // call. The id is left alone, so calling this on a saved supplier keeps that supplier's
        // id. celular2 is not copied and keeps its current value.
        this.ativo = Boolean.TRUE;
        this.nome = cliente.getNome();
        this.fantasia = cliente.getFantasia();
        this.cpf = cliente.getCpf();
        this.rg = cliente.getRg();
        this.dataNascimento = cliente.getDataNascimento();
        // The registration date is today, not the client's dataCadastro.
        this.dataCadastro = LocalDate.now();
        this.telefone = cliente.getTelefone();
        this.celular1 = cliente.getCelular1();
        this.email = cliente.getEmail();
        this.endereco = cliente.getEndereco();
        this.numero = cliente.getNumero();
        this.bairro = cliente.getBairro();
        this.complemento = cliente.getComplemento();
        this.cep = cliente.getCep();
        // Assigns the same Municipio reference that the client holds, not a copy.
        this.municipio = cliente.getMunicipio();
        this.observacao = cliente.getObservacao();
        return this;
    }

    // endereço em uma linha: rua, número complemento - bairro - cidade/UF
    public String getEnderecoCompleto() {
        // Starts from the trimmed street, or from empty text when it is null, then adds the
        // number, complement and neighbourhood only when they are non-blank. For example, 'Rua C',
        // '5', 'fundos', 'Vila' and city 'Cidade' in 'PR' give 'Rua C, 5 fundos - Vila -
        // Cidade/PR'.
        StringBuilder texto = new StringBuilder(endereco == null ? "" : endereco.trim());
        // Without a street but with number '5', the text begins with ', 5'.
        if (numero != null && !numero.trim().isEmpty()) {
            texto.append(", ").append(numero.trim());
        }
        if (complemento != null && !complemento.trim().isEmpty()) {
            texto.append(" ").append(complemento.trim());
        }
        if (bairro != null && !bairro.trim().isEmpty()) {
            texto.append(" - ").append(bairro.trim());
        }
        // The city name is appended with no blank check, so a null name shows as the text null.
        // The abbreviation is added only when the municipality has a state.
        if (municipio != null) {
            texto.append(" - ").append(municipio.getNome());
            if (municipio.getEstado() != null) {
                texto.append("/").append(municipio.getEstado().getSigla());
            }
        }
        // When every part is null or blank, the result is an empty string.
        return texto.toString();
    }

    /**
     * Returns the name unchanged, which may be null.
     */
    @Override
    public String toString() {
        return nome;
    }
}
