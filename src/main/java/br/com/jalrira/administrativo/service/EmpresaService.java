/*
 * Contract for reading and saving an Empresa; save may throw MaximaException.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Empresa;

public interface EmpresaService {

	Empresa load();

	Empresa save(Empresa empresa) throws MaximaException;

}
