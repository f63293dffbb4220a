/*
 * Declares listing, substring search, lookup, saving, deletion and a combo list with a leading
 * empty entry for CentroCusto records.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.financeiro.modelo.CentroCusto;

import java.util.List;

public interface CentroCustoService {

    List<CentroCusto> list();

    List<CentroCusto> pesquisa(String valor);

    CentroCusto load(long id);

    CentroCusto save(CentroCusto centroCusto) throws MaximaException;

    void deleteById(Long id);

    List<CentroCusto> combo();

}
