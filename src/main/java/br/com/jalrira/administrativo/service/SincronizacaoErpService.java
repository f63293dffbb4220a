/*
 * Declares one operation taking a VendaProduto; implementations may reject it with
 * MaximaValidacaoException.
 */
package br.com.jalrira.administrativo.service;

import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.VendaProduto;

public interface SincronizacaoErpService {

	void sincronizaErp(VendaProduto vendaProduto) throws MaximaValidacaoException;
}
