/*
 * Holds client data as plain fields and builds a new Cliente entity from them through converter.
 * Only uuid, nome, cpf and municipio can be read from outside. converter ignores the nested
 * MunicipioDto and takes the local Municipio and Vendedor as arguments, so the caller must resolve
 * them first.
 */
package br.com.jalrira.geral.dto;

import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;

import java.time.LocalDate;
import java.time.LocalDateTime;

/**
 * Cliente como o servidor de vendas externas o devolve: sincronização do cadastro e
 * cliente novo cadastrado no aplicativo junto com um pedido.
 */
public class ClienteDto {

    private String uuid;
    private String nome;
    private String fantasia;
    private String cpf;
    private String rg;
    private String telefone;
    private String celular1;
    private String celular2;
    private String email;
    private String endereco;
    private String numero;
    private String bairro;
    private String complemento;
    private String cep;
    private String observacao;
    private MunicipioDto municipio;

    public String getUuid() {
        return uuid;
    }

    public String getNome() {
        return nome;
    }

    public String getCpf() {
        return cpf;
    }

    public MunicipioDto getMunicipio() {
        return municipio;
    }

    /** Novo cliente local a partir do cadastrado no aplicativo. */
    public Cliente converter(Municipio municipio, Vendedor vendedor) {
        Cliente cliente = new Cliente();
        cliente.setUuid(uuid);
        cliente.setAtivo(Boolean.TRUE);
        // Upper-cases the name using the default locale, and a null name stays null instead of
        // throwing.
        cliente.setNome(nome == null ? null : nome.toUpperCase());
        cliente.setFantasia(fantasia);
        cliente.setCpf(cpf);
        cliente.setRg(rg);
        cliente.setTelefone(telefone);
        cliente.setCelular1(celular1);
        cliente.setCelular2(celular2);
        cliente.setEmail(email);
        cliente.setEndereco(endereco);
        cliente.setNumero(numero);
        cliente.setBairro(bairro);
        cliente.setComplemento(complemento);
        cliente.setCep(cep);
        cliente.setObservacao(observacao);
        // Uses the argument, not the municipio field, so a null argument leaves the client without
        // a municipality.
        cliente.setMunicipio(municipio);
        cliente.setVendedor(vendedor);
        cliente.setDataCadastro(LocalDate.now());
        // A Cliente built with the default constructor starts with sincronizado false, but this
        // one starts true. dataCadastro and ultimaAlteracao both take the current clock.
        cliente.setSincronizado(Boolean.TRUE);
        cliente.setUltimaAlteracao(LocalDateTime.now());
        return cliente;
    }
}
