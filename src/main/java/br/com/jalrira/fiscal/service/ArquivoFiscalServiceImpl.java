/*
 * Implements the service by delegating to the repository inside transactions that also roll back
 * on MaximaException; reads run read-only, and delete only sets excluido so the filtered queries
 * stop returning the record.
 */
package br.com.jalrira.fiscal.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.fiscal.modelo.ArquivoFiscal;
import br.com.jalrira.fiscal.repository.ArquivoFiscalRepository;

import java.util.List;
import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = { MaximaException.class })
public class ArquivoFiscalServiceImpl implements ArquivoFiscalService {

	@Autowired
	private ArquivoFiscalRepository arquivoFiscalRepository;

	@Override
	public ArquivoFiscal salva(final ArquivoFiscal arquivoFiscal) {
		return arquivoFiscalRepository.save(arquivoFiscal);
	}

	@Override
	public void delete(ArquivoFiscal arquivoFiscal) {
		// Reloads the stored entity by id so that only the flag changes on it; Optional.get throws
		// NoSuchElementException when no row has that id.
		arquivoFiscal = arquivoFiscalRepository.findById(arquivoFiscal.getId()).get();
		arquivoFiscal.setExcluido(true);
		arquivoFiscalRepository.save(arquivoFiscal);
	}

	@Override
	@Transactional(readOnly = true)
	public ArquivoFiscal getByChaveAcesso(String chaveAcesso) {
		return arquivoFiscalRepository.getByChaveAcesso(chaveAcesso);
	}

	@Override
	@Transactional(readOnly = true)
	public ArquivoFiscal getById(Long arquivoId) {
		Optional<ArquivoFiscal> arquivoFiscal = arquivoFiscalRepository.findById(arquivoId);
		// A missing id yields null rather than an exception, unlike delete.
		if (!arquivoFiscal.isPresent()) {
			return null;
		}
		return arquivoFiscal.get();
	}

	@Override
	@Transactional(readOnly = true)
	public List<ArquivoFiscal> lista(String filtro) {
		return arquivoFiscalRepository.lista(filtro);
	}

}
