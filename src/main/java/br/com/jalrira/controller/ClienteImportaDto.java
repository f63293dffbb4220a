/*
 * Flat, all-string record for one imported person row, turned into either a Cliente or a
 * Fornecedor entity. The caller fills it with setters, resolves the Municipio entity itself and
 * passes it to converter or converterToFornecedor. Both converters copy the shared text fields and
 * add fixed defaults and the current date. dataNascimento, municipio, codigoIbge and uf are only
 * stored and read back here; neither converter copies them into the entity.
 */
package br.com.jalrira.controller;

import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Fornecedor;
import br.com.jalrira.geral.modelo.Municipio;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.time.LocalDateTime;

public class ClienteImportaDto {

    private String nome;
    private String fantasia;
    private String endereco;
    private String numero;
    private String complemento;
    private String bairro;
    private String cep;
    private String telefone;
    private String celular;
    private String dataNascimento;
    private String rg;
    private String cpf;
    private String obs;
    private String email;
    /**
     * Municipality name as text, separate from the Municipio entity parameter of the converters,
     * which shadows this field inside them.
     */
    private String municipio;
    private String codigoIbge;
    private String uf;

    /**
     * Builds a new active Cliente and fills in defaults the import lacks: zero bonus, a credit
     * limit of 10000, an empty second mobile and negative-record note, not flagged negative,
     * tabela2 false, and a registration date and last change both taken from the system clock at
     * call time.
     */
    public Cliente converter(Municipio municipio) {
        Cliente cliente = new Cliente();
        cliente.setAtivo(Boolean.TRUE);
        cliente.setBairro(this.bairro);
        cliente.setBonus(BigDecimal.ZERO);
        // The single imported mobile goes into celular1.
        cliente.setCelular1(this.celular);
        cliente.setCelular2("");
        cliente.setCep(this.cep);
        cliente.setComplemento(this.complemento);
        // cpf is copied as given, without formatting or checks.
        cliente.setCpf(this.cpf);
        cliente.setDataCadastro(LocalDate.now());
        cliente.setEmail(this.email);
        cliente.setEndereco(this.endereco);
        cliente.setFantasia(this.fantasia);
        cliente.setLimite(new BigDecimal("10000"));
        cliente.setNegativado(false);
        cliente.setNome(this.nome);
        cliente.setNumero(this.numero);
        cliente.setObsNegativado("");
        cliente.setObservacao(this.obs);
        cliente.setRg(this.rg);
        cliente.setTabela2(false);
        cliente.setTelefone(this.telefone);
        cliente.setUltimaAlteracao(LocalDateTime.now());
        // Uses the entity parameter, not the municipio text field; a null argument passes through
        // unchanged.
        cliente.setMunicipio(municipio);
        return cliente;
    }

    /**
     * Same mapping as converter for the common fields, but here Fornecedor gets no bonus, limit,
     * negative flag, tabela2 or last-change time: only the active flag, the copied text fields, an
     * empty celular2 and today's date.
     */
    public Fornecedor converterToFornecedor(Municipio municipio) {
        Fornecedor fornecedor = new Fornecedor();
        fornecedor.setAtivo(Boolean.TRUE);
        fornecedor.setBairro(this.bairro);
        fornecedor.setCelular1(this.celular);
        fornecedor.setCelular2("");
        fornecedor.setCep(this.cep);
        fornecedor.setComplemento(this.complemento);
        fornecedor.setCpf(this.cpf);
        fornecedor.setDataCadastro(LocalDate.now());
        fornecedor.setEmail(this.email);
        fornecedor.setEndereco(this.endereco);
        fornecedor.setFantasia(this.fantasia);
        fornecedor.setNome(this.nome);
        fornecedor.setNumero(this.numero);
        fornecedor.setObservacao(this.obs);
        fornecedor.setRg(this.rg);
        fornecedor.setTelefone(this.telefone);
        fornecedor.setMunicipio(municipio);
        return fornecedor;
    }

    public String getNome() {
        return nome;
    }

    public String getFantasia() {
        return fantasia;
    }

    public String getEndereco() {
        return endereco;
    }

    public String getNumero() {
        return numero;
    }

    public String getComplemento() {
        return complemento;
    }

    public String getBairro() {
        return bairro;
    }

    public String getCep() {
        return cep;
    }

    public String getTelefone() {
        return telefone;
    }

    public String getCelular() {
        return celular;
    }

    public String getDataNascimento() {
        return dataNascimento;
    }

    public String getRg() {
        return rg;
    }

    public String getCpf() {
        return cpf;
    }

    public String getObs() {
        return obs;
    }

    public String getEmail() {
        return email;
    }

    public String getMunicipio() {
        return municipio;
    }

    public String getCodigoIbge() {
        return codigoIbge;
    }

    public String getUf() {
        return uf;
    }

    public void setNome(final String nome) {
        this.nome = nome;
    }

    public void setFantasia(final String fantasia) {
        this.fantasia = fantasia;
    }

    public void setEndereco(final String endereco) {
        this.endereco = endereco;
    }

    public void setNumero(final String numero) {
        this.numero = numero;
    }

    public void setComplemento(final String complemento) {
        this.complemento = complemento;
    }

    public void setBairro(final String bairro) {
        this.bairro = bairro;
    }

    public void setCep(final String cep) {
        this.cep = cep;
    }

    public void setTelefone(final String telefone) {
        this.telefone = telefone;
    }

    public void setCelular(final String celular) {
        this.celular = celular;
    }

    /**
     * Kept as raw text; neither converter parses it.
     */
    public void setDataNascimento(final String dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    public void setRg(final String rg) {
        this.rg = rg;
    }

    public void setCpf(final String cpf) {
        this.cpf = cpf;
    }

    public void setObs(final String obs) {
        this.obs = obs;
    }

    public void setEmail(final String email) {
        this.email = email;
    }

    public void setMunicipio(final String municipio) {
        this.municipio = municipio;
    }

    /**
     * Stored only; neither converter reads the IBGE code or uf.
     */
    public void setCodigoIbge(final String codigoIbge) {
        this.codigoIbge = codigoIbge;
    }

    public void setUf(final String uf) {
        this.uf = uf;
    }

}
