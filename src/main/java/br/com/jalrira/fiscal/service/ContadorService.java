package br.com.jalrira.fiscal.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.fiscal.modelo.Contador;

import java.util.List;

/**
 * Contract for Contador lookup, search, save and delete; getByCnpj declares a validation exception
 * for a CNPJ that matches more than one record.
 */
public interface ContadorService {

	Contador getById(Long id);

	Contador getByCnpj(String cnpj) throws MaximaValidacaoException;

	List<Contador> list(String pesquisa);

	Contador save(Contador contador) throws MaximaException;

	void delete(Contador contador) throws MaximaException;

}
