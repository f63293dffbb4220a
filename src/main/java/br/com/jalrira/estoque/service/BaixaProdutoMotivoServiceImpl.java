/*
 * Implements BaixaProdutoMotivoService as a Spring service that passes each call to
 * BaixaProdutoMotivoRepository. It adds only wildcard wrapping for searches and a leading null for
 * the selection list. The class-level transaction also rolls back on the checked MaximaException.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.BaixaProdutoMotivo;
import br.com.jalrira.estoque.repository.BaixaProdutoMotivoRepository;

import java.util.ArrayList;
import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class BaixaProdutoMotivoServiceImpl implements BaixaProdutoMotivoService {

	@Autowired
	private BaixaProdutoMotivoRepository baixaProdutoMotivoRepository;

	@Override
	@Transactional(readOnly = true)
	public List<BaixaProdutoMotivo> list() {
		return baixaProdutoMotivoRepository.list();
	}

	@Override
	@Transactional(readOnly = true)
	public List<BaixaProdutoMotivo> listaTodas() {
		return baixaProdutoMotivoRepository.listaTodas();
	}

	@Override
	@Transactional(readOnly = true)
	public BaixaProdutoMotivo load(long id) {
		// getOne returns a lazy reference without querying, so an unknown id only raises an
		// exception once a field of the returned object is first read.
		return baixaProdutoMotivoRepository.getOne(id);
	}

	@Override
	public BaixaProdutoMotivo save(BaixaProdutoMotivo produtoCategoria) throws MaximaException {
		return baixaProdutoMotivoRepository.save(produtoCategoria);
	}

	@Override
	public void deleteById(Long id) {
		baixaProdutoMotivoRepository.deleteById(id);
	}

	@Override
	public List<BaixaProdutoMotivo> pesquisa(String valor) {
		// Wraps the term in % on both sides, e.g. "quebra" is passed on as "%quebra%".
		return baixaProdutoMotivoRepository.pesquisa("%" + valor + "%");
	}

	@Override
	public List<BaixaProdutoMotivo> combo() {
		List<BaixaProdutoMotivo> lista = new ArrayList<>();
		// The null goes in first, so index 0 is null and the repository's list() results follow
		// from index 1.
		lista.add(null);
		lista.addAll(baixaProdutoMotivoRepository.list());
		return lista;
	}

}
