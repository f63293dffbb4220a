/*
 * Declares the operations on a BaixaProduto and its items: lookup by id, saving with an item list,
 * logical deletion, listing by date range and status, item listing and printing.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.BaixaProduto;
import br.com.jalrira.estoque.modelo.BaixaProdutoItem;

import java.time.LocalDate;
import java.util.List;

public interface BaixaProdutoService {

	BaixaProduto getById(Long id);

	BaixaProduto salva(BaixaProduto baixaProduto, List<BaixaProdutoItem> itens) throws MaximaException;

	BaixaProduto delete(BaixaProduto baixaProduto) throws MaximaException;

	List<BaixaProduto> lista(LocalDate inicio, LocalDate fim, Boolean excluida, String tipo);

	List<BaixaProdutoItem> listItens(BaixaProduto baixaProduto);

	void imprime(BaixaProduto baixaProduto) throws MaximaException;

}
