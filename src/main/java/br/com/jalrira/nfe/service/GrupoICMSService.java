/*
 * Declares a lookup of the ICMS group for a state, which may throw MaximaException.
 */
package br.com.jalrira.nfe.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.fiscal.modelo.GrupoICMS;
import br.com.jalrira.geral.modelo.Estado;

public interface GrupoICMSService {
	
	public GrupoICMS getByEstado(Estado estado) throws MaximaException;

}
