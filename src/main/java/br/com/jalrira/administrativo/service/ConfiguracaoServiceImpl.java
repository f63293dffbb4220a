/*
 * Loads and saves the Configuracao through its repository, treating the first stored row as the
 * current one.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.administrativo.repository.ConfiguracaoRepository;
import br.com.jalrira.core.MaximaException;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

/**
 * Rolls back the transaction when MaximaException is thrown, in addition to Spring's default
 * rollback on unchecked exceptions.
 */
@Service
@Transactional(rollbackFor = {
	MaximaException.class
})
public class ConfiguracaoServiceImpl implements ConfiguracaoService {

	@Autowired
	private ConfiguracaoRepository configuracaoRepository;

	@Override
	@Transactional(readOnly = true)
	public Configuracao load() {
		List<Configuracao> list = configuracaoRepository.findAll();
		// An empty table yields null, so callers must handle that case; with several rows only the
		// first one found is used.
		if (list.isEmpty()) {
			return null;
		} else {
			return list.get(0);
		}
	}

	@Override
	public Configuracao save(Configuracao configuracao) throws MaximaException {
		return configuracaoRepository.save(configuracao);
	}

}
