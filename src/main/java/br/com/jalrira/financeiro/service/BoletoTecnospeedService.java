/*
 * Declares one operation that builds and writes the boleto remittance file.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaValidacaoException;

public interface BoletoTecnospeedService {

    void geraRemessa() throws MaximaValidacaoException;

}
