/*
 * Contract for reading, saving and deleting ConfiguracaoFiscalEntradaSaida records, including
 * lookup by cfopEntrada.
 */
package br.com.jalrira.fiscal.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.fiscal.modelo.ConfiguracaoFiscalEntradaSaida;

import java.util.List;

public interface ConfiguracaoFiscalEntradaSaidaService {

	ConfiguracaoFiscalEntradaSaida getByCfopEntrada(String cfopEntrada);

	List<ConfiguracaoFiscalEntradaSaida> list();

	List<ConfiguracaoFiscalEntradaSaida> pesquisa(String pesquisa);

	/**
	 * Takes a primitive id, so callers must resolve a null id before calling.
	 */
	ConfiguracaoFiscalEntradaSaida load(long id);

	ConfiguracaoFiscalEntradaSaida save(ConfiguracaoFiscalEntradaSaida configuracaoFiscalEntradaSaida) throws MaximaException;

	void deleteById(Long id);

}
