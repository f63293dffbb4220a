/*
 * Declares stock balance (balanço) operations: lookup, zeroing all stock, saving and deleting a
 * balance with its product lines, and listing balances or lines, with failures reported through
 * MaximaException.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.EstoqueBalanco;
import br.com.jalrira.estoque.modelo.EstoqueBalancoProduto;

import java.time.LocalDate;
import java.util.List;

public interface EstoqueBalancoService {

	EstoqueBalanco getById(Long id);

	void zerarEstoque() throws MaximaException;

	EstoqueBalanco salva(EstoqueBalanco estoqueBalanco, List<EstoqueBalancoProduto> produtos) throws MaximaException;

	EstoqueBalanco delete(EstoqueBalanco estoqueBalanco) throws MaximaException;

	List<EstoqueBalanco> lista(LocalDate inicio, LocalDate fim, Boolean excluida, String filtro);

	List<EstoqueBalancoProduto> produtos(EstoqueBalanco estoqueBalanco);

}
