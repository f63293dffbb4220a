/*
 * Declares the carrier operations that callers rely on: lookup by id or CPF, filtered listing with
 * an optional city, save and delete that can raise MaximaException, free-text search and a combo
 * list.
 */
package br.com.jalrira.geral.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Transportadora;

import java.util.List;

public interface TransportadoraService {

	Transportadora getById(Long id);

	Transportadora getByCpf(String cpf) throws MaximaException;

	List<Transportadora> list(String pesquisa, Boolean todos);

	/**
	 * Same filtered listing as the overload above, narrowed by a city id.
	 */
	List<Transportadora> list(Long cidadeId, String pesquisa, Boolean todos);

	Transportadora save(Transportadora transportadora) throws MaximaException;

	void delete(Transportadora transportadora) throws MaximaException;

	List<Transportadora> pesquisa(String valor);

	List<Transportadora> listaPorCidades(String valor);

	List<Transportadora> combo();

}
