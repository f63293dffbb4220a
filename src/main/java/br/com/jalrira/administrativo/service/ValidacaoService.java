/*
 * Declares one check that turns a key into a ClienteStatusJson or throws MaximaValidacaoException.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.api.bean.ClienteStatusJson;
import br.com.jalrira.core.MaximaValidacaoException;

public interface ValidacaoService {
		
	public ClienteStatusJson valida(String chave) throws MaximaValidacaoException;

}
