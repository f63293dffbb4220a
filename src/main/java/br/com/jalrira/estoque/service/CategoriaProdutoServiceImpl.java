/*
 * Manages product categories, their size rows and, on removal, the products in them, deactivating
 * through the ativo flag instead of deleting rows. Both save variants reset sincronizado to false
 * before writing, and listaSincronizar returns whatever the repository's sincronizar query
 * selects. Writes share the class-level transaction, which also rolls back on MaximaException, so
 * a category, its sizes and its deactivated products are committed together.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.CategoriaProdutoTamanho;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.repository.CategoriaProdutoRepository;
import br.com.jalrira.estoque.repository.CategoriaProdutoTamanhoRepository;
import br.com.jalrira.estoque.repository.ProdutoRepository;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class CategoriaProdutoServiceImpl implements CategoriaProdutoService {

	@Autowired
	private CategoriaProdutoRepository categoriaProdutoRepository;

	@Autowired
	private ProdutoRepository produtoRepository;

	@Autowired
	private CategoriaProdutoTamanhoRepository categoriaProdutoTamanhoRepository;

	@Override
	@Transactional(readOnly = true)
	public List<CategoriaProduto> list() {
		return categoriaProdutoRepository.list();
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<CategoriaProduto> listaTodas() {
		return categoriaProdutoRepository.listaTodas();
	}
	
	@Override
	@Transactional(readOnly = true)
	public CategoriaProduto load(long id) {
		Optional<CategoriaProduto> categoriaProduto = categoriaProdutoRepository.findById(id);
		if (categoriaProduto.isPresent()) {
			return categoriaProduto.get();
		}
		// Returns null for an unknown id, unlike the getOne lookups below.
		return null;
	}

	@Override
	public CategoriaProduto save(CategoriaProduto categoriaProduto) throws MaximaException {
		// Every save resets sincronizado to false, even one that changes nothing.
		categoriaProduto.setSincronizado(Boolean.FALSE);
		return categoriaProdutoRepository.save(categoriaProduto);
	}

	@Override
	public CategoriaProduto save(CategoriaProduto categoriaProduto, List<CategoriaProdutoTamanho> tamanhos) throws MaximaException {
		categoriaProduto.setSincronizado(Boolean.FALSE);
		categoriaProduto = categoriaProdutoRepository.save(categoriaProduto);
		
		// Numbers sizes from 1 in list order and overwrites any stored numeroItem: three sizes get
		// 1, 2 and 3, and an empty list saves only the category.
		int cont = 0;
		for (CategoriaProdutoTamanho tam: tamanhos) {
			cont++;
			tam.setNumeroItem(cont);
			// Links each size to the saved category, so a new category's generated id reaches its
			// sizes.
			tam.setCategoriaProduto(categoriaProduto);
			categoriaProdutoTamanhoRepository.save(tam);
		}
		return categoriaProduto;
	}

	@Override
	public void deleteById(Long id) {
		// getOne gives a lazy reference, so an unknown id fails only when setAtivo first touches
		// it, and that rolls back.
		CategoriaProduto categoriaProduto = categoriaProdutoRepository.getOne(id);
		categoriaProduto.setAtivo(Boolean.FALSE);
		categoriaProdutoRepository.save(categoriaProduto);

		// Desativa os produtos da categoria removida
		List<Produto> produtos = produtoRepository.lista(categoriaProduto, null);
		for (Produto produto : produtos) {
			produto.setAtivo(false);
			produtoRepository.save(produto);
		}
		
	}

	@Override
	@Transactional(readOnly = true)
	public List<CategoriaProduto> pesquisa(String valor) {
		return categoriaProdutoRepository.pesquisa("%" + valor + "%");
	}

	@Override
	@Transactional(readOnly = true)
	public List<CategoriaProduto> combo() {

		List<CategoriaProduto> lista = new ArrayList<>();
		// Null first, then the repository's list() results from index 1.
		lista.add(null);
		lista.addAll(categoriaProdutoRepository.list());

		return lista;
	}
	
	@Override
	@Transactional(readOnly = true)
	public List<CategoriaProdutoTamanho> listaCategoriaProdutoTamanhos(Long categoriaId) {
		List<CategoriaProdutoTamanho> lista = new ArrayList<CategoriaProdutoTamanho>();
		lista =  categoriaProdutoTamanhoRepository.listaCategoriaProdutoTamanhos(categoriaId);
		return lista;
	}

	@Override
	public CategoriaProdutoTamanho deleteTamanho(Long tamanhoId) {
		// Deactivates the size instead of deleting it and returns the saved entity with ativo
		// false.
		CategoriaProdutoTamanho tamanho = categoriaProdutoTamanhoRepository.getOne(tamanhoId);
		tamanho.setAtivo(false);
		return categoriaProdutoTamanhoRepository.save(tamanho);
	}

	@Override
	@Transactional(readOnly = true)
	public List<CategoriaProduto> listaSincronizar() {
		return categoriaProdutoRepository.sincronizar();
	}

}
