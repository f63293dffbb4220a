/*
 * Declares monthly-fee operations: list, search and total within an integer inicio–fim range with
 * a text filter, load, save, delete, and gerarContasReceber, which takes no arguments.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.financeiro.modelo.Mensalidade;

import java.math.BigDecimal;
import java.util.List;

public interface MensalidadeService {

	List<Mensalidade> list();

	List<Mensalidade> pesquisa(Integer inicio, Integer fim, String valor);

	BigDecimal total(Integer inicio, Integer fim, String filtro);

	Mensalidade load(long id);

	Mensalidade save(Mensalidade mensalidade) throws MaximaException;

	void deleteById(Long id) throws MaximaException;

	void gerarContasReceber() throws MaximaException;
	
}
