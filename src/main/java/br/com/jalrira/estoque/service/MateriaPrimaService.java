/*
 * Declares raw-material operations: saving, which may fail with MaximaException, lookup by code,
 * filtered search and listaSped.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.modelo.MateriaPrima;

import java.util.List;

public interface MateriaPrimaService {

	MateriaPrima salva(MateriaPrima materiaPrima) throws MaximaException;

	MateriaPrima getByCodigo(String codigo);

	List<MateriaPrima> pesquisa(String filtro);

	List<MateriaPrima> listaSped();

}
