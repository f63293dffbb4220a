/*
 * Contract for FiscalProduto lookup by id, name search, save and delete; save and delete declare
 * MaximaException for callers.
 */
package br.com.jalrira.fiscal.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.fiscal.modelo.FiscalProduto;

import java.util.List;

public interface FiscalProdutoService {

	FiscalProduto getById(Long id);

	List<FiscalProduto> list(String pesquisa);

	FiscalProduto save(FiscalProduto fiscalProduto) throws MaximaException;

	void delete(FiscalProduto fiscalProduto) throws MaximaException;

}
