/*
 * Transactional service over EntradaCTeRepository. Deletion sets excluida on the stored record,
 * and an unknown id gives null from getById. The filtered search and total go to the runtime-built
 * JPQL in EntradaCTeRepositoryCustomImpl, while the Sped lists use the repository's annotated
 * queries.
 */
package br.com.jalrira.fiscal.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.fiscal.modelo.EntradaCTe;
import br.com.jalrira.fiscal.repository.EntradaCTeRepository;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = { MaximaException.class })
public class EntradaCTeServiceImpl implements EntradaCTeService {

	@Autowired
	private EntradaCTeRepository entradaCTeRepository;

	@Override
	public EntradaCTe salva(final EntradaCTe entradaCTe) {
		return entradaCTeRepository.save(entradaCTe);
	}

	@Override
	public void delete(EntradaCTe entradaCTe) {
		// Loads the managed entity by id before flagging it; an unknown id throws
		// NoSuchElementException.
		entradaCTe = entradaCTeRepository.findById(entradaCTe.getId()).get();
		entradaCTe.setExcluida(true);
		entradaCTeRepository.save(entradaCTe);
	}

	@Override
	public EntradaCTe getByChaveAcesso(String chaveAcesso) {
		return entradaCTeRepository.getByChaveAcesso(chaveAcesso);
	}

	@Override
	@Transactional(readOnly = true)
	public EntradaCTe getById(Long entradaId) {
		Optional<EntradaCTe> entradaCTe = entradaCTeRepository.findById(entradaId);
		if (!entradaCTe.isPresent()) {
			return null;
		}
		return entradaCTe.get();
	}

	@Override
	@Transactional(readOnly = true)
	public List<EntradaCTe> lista(LocalDate dataInicio, LocalDate dataFim, Boolean excluida, String filtro) {
		return entradaCTeRepository.pesquisa(dataInicio, dataFim, excluida, filtro);
	}

	@Override
	public BigDecimal totalLista(LocalDate dataInicio, LocalDate dataFim, Boolean excluida, String filtro) {
		BigDecimal total = entradaCTeRepository.totalPesquisa(dataInicio, dataFim, excluida, filtro);
		// SUM over no matching rows comes back null, so an empty period gives null here and ZERO
		// is returned.
		if (total == null) {
			total = BigDecimal.ZERO;
		}
		return total;
	}

	@Override
	public List<EntradaCTe> listaEmitenteSped(LocalDate dataInicio, LocalDate dataFim) {
		// One row per emitenteCnpj among the period's non-deleted rows that have a cst.
		return entradaCTeRepository.listaSpedFornecedores(dataInicio, dataFim);
	}

	@Override
	public List<EntradaCTe> listaSped(LocalDate dataInicio, LocalDate dataFim) {
		return entradaCTeRepository.listaSped(dataInicio, dataFim);
	}

}
