/*
 * Declares the operations on product categories and their sizes: listing, search, loading, saving
 * with or without a size list, deactivating a category or a size, a selection list, listing sizes
 * by category id, and the list for synchronization.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.CategoriaProdutoTamanho;

import java.util.List;

public interface CategoriaProdutoService {

	List<CategoriaProduto> list();

	List<CategoriaProduto> listaTodas();

	List<CategoriaProduto> pesquisa(String valor);

	CategoriaProduto load(long id);

	CategoriaProduto save(CategoriaProduto produtoCategoria, List<CategoriaProdutoTamanho> lista)
			throws MaximaException;

	CategoriaProduto save(CategoriaProduto produtoCategoria) throws MaximaException;

	void deleteById(Long id);

	List<CategoriaProduto> combo();

	List<CategoriaProdutoTamanho> listaCategoriaProdutoTamanhos(Long categoriaId);

	CategoriaProdutoTamanho deleteTamanho(Long tamanhoId);

	List<CategoriaProduto> listaSincronizar();

}
