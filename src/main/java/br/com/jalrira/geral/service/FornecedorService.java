/*
 * Defines the supplier operations: lookup by id or CNPJ, name search, save, delete, and import
 * from the same ClienteImportaDto that is used for clients.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.controller.ClienteImportaDto;
import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.util.List;

public interface FornecedorService {

    public Fornecedor getById(Long id);

    /**
     * Declares MaximaValidacaoException for a CNPJ that matches several suppliers.
     */
    public Fornecedor getByCnpj(String cnpj) throws MaximaValidacaoException;

    public List<Fornecedor> list(String pesquisa);

    Fornecedor save(Fornecedor fornecedor) throws MaximaException;

    public void delete(Fornecedor fornecedor) throws MaximaException;

    public Fornecedor importa(ClienteImportaDto clienteDto);
}
