/*
 * Contract for reading and storing a Configuracao; save may signal failure with MaximaException.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.MaximaException;

public interface ConfiguracaoService {

	Configuracao load();

	Configuracao save(Configuracao configuracao) throws MaximaException;

}
