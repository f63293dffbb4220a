/*
 * Spring service backing UnidadeService by delegating to UnidadeRepository. Every save resets both
 * synchronization flags. Deletion deactivates the record instead of removing it. Search wraps the
 * term in wildcards, and getBySigla turns a duplicated sigla into a validation error. Read methods
 * run in read-only transactions.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.Unidade;
import br.com.jalrira.estoque.repository.UnidadeRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * MaximaException is checked, so it is listed to make a throw from save roll back.
 */
@Service
@Transactional(rollbackFor = MaximaException.class)
public class UnidadeServiceImpl implements UnidadeService {

	@Autowired
	private UnidadeRepository unidadeRepository;

	@Override
	@Transactional(readOnly = true)
	public List<Unidade> list() {

		return unidadeRepository.list();
	}

	@Override
	@Transactional(readOnly = true)
	public Unidade load(long id) {

		// Returns null rather than an Optional when no row has this id, so callers must
		// null-check.
		Optional<Unidade> unidade = unidadeRepository.findById(id);
		if (unidade.isPresent()) {
			return unidade.get();
		}
		return null;
	}

	@Override
	public Unidade save(Unidade unidade) throws MaximaException {

		// Both flags are cleared on every save, new or edited, so the record is marked
		// unsynchronized in sincronizado and sincronizadoPDV again.
		unidade.setSincronizado(Boolean.FALSE);
		unidade.setSincronizadoPDV(Boolean.FALSE);
		return unidadeRepository.save(unidade);
	}

	@Override
	public void deleteById(Long id) {

		// Soft delete: the row stays and only ativo becomes false. get() throws
		// NoSuchElementException when the id does not exist, and unlike save the sync flags stay
		// unchanged.
		Unidade unidade = unidadeRepository.findById(id).get();
		unidade.setAtivo(false);
		unidadeRepository.save(unidade);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Unidade> pesquisa(String valor) {

		// A lone '%' is passed through unchanged to match everything; any other value becomes a
		// contains pattern, e.g. 'kg' is searched as '%kg%'.
		if (valor != null && valor.equals("%")) {
			return unidadeRepository.pesquisa(valor);
		}
		return unidadeRepository.pesquisa("%" + valor + "%");
	}

	@Override
	@Transactional(readOnly = true)
	public Unidade getBySigla(String sigla) throws MaximaValidacaoException {

		// Zero matches yield null, exactly one is returned, and more than one raises
		// MaximaValidacaoException, so sigla is treated as unique.
		List<Unidade> lista = unidadeRepository.getBySigla(sigla);
		if (lista.isEmpty()) {
			return null;
		}

		if (lista.size() > 1) {
			// Nao deveria acontecer..., mas...
			throw new MaximaValidacaoException(
					"Existe mais de um tipo de unidade cadastrado com a mesma sigla: '" + sigla + "'");
		}
		return lista.get(0);
	}

	@Override
	@Transactional(readOnly = true)
	public List<Unidade> listaTodas() {

		return unidadeRepository.listaTodas();
	}

	@Override
	@Transactional(readOnly = true)
	public List<Unidade> listaSincronizar() {

		return unidadeRepository.sincronizar();
	}

}
