/*
 * Declares the operations on BaixaProdutoMotivo records: listing, text search, loading by id,
 * saving, deleting by id, and a selection list that starts with a null entry.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.BaixaProdutoMotivo;

import java.util.List;

public interface BaixaProdutoMotivoService {

	List<BaixaProdutoMotivo> list();

	List<BaixaProdutoMotivo> listaTodas();

	List<BaixaProdutoMotivo> pesquisa(String valor);

	BaixaProdutoMotivo load(long id);

	BaixaProdutoMotivo save(BaixaProdutoMotivo baixaProdutoMotivo) throws MaximaException;

	void deleteById(Long id);

	List<BaixaProdutoMotivo> combo();

}
