/*
 * Defines the client operations that sit above the repositories: lookups by id or document,
 * filtered lists and searches, the birthday and synchronisation lists, saving, deletion and import
 * from a ClienteImportaDto.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.controller.ClienteImportaDto;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Municipio;
import br.com.jalrira.geral.modelo.Vendedor;

import java.util.List;

public interface ClienteService {

    public Cliente getById(Long id);

    /**
     * Declares MaximaException, which the implementation throws when a document matches more than
     * one client.
     */
    public Cliente getByCpf(String cpf) throws MaximaException;

    public List<Cliente> listaDeAniversariantes(int mes);

    /**
     * An ativo value of false lists inactive and active clients alike; null or true keeps only
     * active ones.
     */
    public List<Cliente> list(String pesquisa, Boolean ativo);

    public List<Cliente> lista(Municipio municipio, Vendedor vendedor);

    public List<Cliente> list(Long municipioId, String pesquisa, Boolean ativo);

    public List<Cliente> listaPorCidades(String pesquisa);

    Cliente save(Cliente cliente) throws MaximaException;

    public void delete(Cliente cliente) throws MaximaException;

    public List<Cliente> pesquisa(String valor);

    public List<Cliente> listaSincronizar();

    public Cliente importa(ClienteImportaDto clienteDto);
}
