/*
 * Declares saving, lookup, listing and NFC-e number increment for Caixa records.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.financeiro.modelo.Caixa;

import java.util.List;

public interface CaixaService {

    Caixa save(Caixa caixa) throws MaximaException;

    Caixa find(Long id);

    List<Caixa> lista();

    void incrementaNfce(Long id);
}
