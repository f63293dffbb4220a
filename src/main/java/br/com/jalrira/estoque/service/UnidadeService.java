/*
 * Contract for Unidade records: listing, loading by id, saving, deleting by id, text search,
 * lookup by sigla and the list used for synchronization. Only save and getBySigla declare checked
 * exceptions.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.Unidade;

import java.util.List;

public interface UnidadeService {

	List<Unidade> list();

	Unidade load(long id);

	Unidade save(Unidade tipoMovimentacao) throws MaximaException;

	void deleteById(Long id);

	List<Unidade> pesquisa(String valor);

	Unidade getBySigla(String sigla) throws MaximaValidacaoException;

	List<Unidade> listaTodas();

	List<Unidade> listaSincronizar();
}
