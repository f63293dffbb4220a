/*
 * Transactional service that passes ConfiguracaoFiscalEntradaSaida operations straight to its
 * repository; list and pesquisa both return the active rows in cfopEntrada order.
 */
package br.com.jalrira.fiscal.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.fiscal.modelo.ConfiguracaoFiscalEntradaSaida;
import br.com.jalrira.fiscal.repository.ConfiguracaoFiscalEntradaSaidaRepository;

import java.util.List;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.transaction.annotation.Transactional;

@Service
@Transactional(rollbackFor = MaximaException.class)
public class ConfiguracaoFiscalEntradaSaidaServiceImpl implements ConfiguracaoFiscalEntradaSaidaService {

	@Autowired
	private ConfiguracaoFiscalEntradaSaidaRepository configuracaoFiscalEntradaSaidaRepository;

	@Override
	@Transactional(readOnly = true)
	public List<ConfiguracaoFiscalEntradaSaida> list() {
		return configuracaoFiscalEntradaSaidaRepository.lista();
	}

	@Override
	@Transactional(readOnly = true)
	public ConfiguracaoFiscalEntradaSaida load(long id) {
		// getOne returns a lazy reference without querying; a missing id surfaces as
		// EntityNotFoundException only when the entity's state is first read.
		return configuracaoFiscalEntradaSaidaRepository.getOne(id);
	}

	@Override
	public ConfiguracaoFiscalEntradaSaida save(final ConfiguracaoFiscalEntradaSaida configuracaoFiscalEntradaSaida) throws MaximaException {
		return configuracaoFiscalEntradaSaidaRepository.save(configuracaoFiscalEntradaSaida);
	}

	@Override
	public void deleteById(Long id) {
		// Removes the row outright rather than setting ativo to false.
		configuracaoFiscalEntradaSaidaRepository.deleteById(id);
	}

	@Override
	public List<ConfiguracaoFiscalEntradaSaida> pesquisa(String pesquisa) {
		return configuracaoFiscalEntradaSaidaRepository.lista();
	}

	@Override
	public ConfiguracaoFiscalEntradaSaida getByCfopEntrada(String cfopEntrada) {
		// Runs in the class-level read-write transaction and returns null when no active row
		// matches.
		return configuracaoFiscalEntradaSaidaRepository.getByCfopEntrada(cfopEntrada);
	}

}
