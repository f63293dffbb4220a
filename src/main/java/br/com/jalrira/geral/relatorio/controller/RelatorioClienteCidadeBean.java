/*
 * Plain serializable row holder, not a JPA entity, with getter and setter pairs for a client's
 * code, name, address, phones and municipality; callers fill each row, and nothing here validates
 * or derives any value.
 */
package br.com.jalrira.geral.relatorio.controller;

import java.io.Serializable;

/**
 * Linha do relatório de clientes por cidade (clientes_2.jasper).
 */
public class RelatorioClienteCidadeBean implements Serializable {

    /**
     * Client code as a boxed Long, so a row may carry null.
     */
    private Long codigo;
    private String cliente;
    private String endereco;
    private String telefone;
    private String celular;
    /**
     * Holds the municipality key beside its display name in municipio; each is set separately, and
     * nothing here ties one to the other.
     */
    private Long municipioId;
    private String municipio;

    public Long getCodigo() {
        return codigo;
    }

    public void setCodigo(Long codigo) {
        this.codigo = codigo;
    }

    public String getCliente() {
        return cliente;
    }

    public void setCliente(String cliente) {
        this.cliente = cliente;
    }

    public String getEndereco() {
        return endereco;
    }

    public void setEndereco(String endereco) {
        this.endereco = endereco;
    }

    public String getTelefone() {
        return telefone;
    }

    public void setTelefone(String telefone) {
        this.telefone = telefone;
    }

    public String getCelular() {
        return celular;
    }

    public void setCelular(String celular) {
        this.celular = celular;
    }

    public Long getMunicipioId() {
        return municipioId;
    }

    public void setMunicipioId(Long municipioId) {
        this.municipioId = municipioId;
    }

    public String getMunicipio() {
        return municipio;
    }

    public void setMunicipio(String municipio) {
        this.municipio = municipio;
    }
}
