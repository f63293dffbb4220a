/*
 * Declares listing, substring search, lookup, saving, deletion and a list for synchronization of
 * CondicaoRecebimento records.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.financeiro.modelo.CondicaoRecebimento;

import java.util.List;

public interface CondicaoRecebimentoService {

    List<CondicaoRecebimento> list();

    List<CondicaoRecebimento> pesquisa(String valor);

    CondicaoRecebimento load(long id);

    CondicaoRecebimento save(CondicaoRecebimento condicaoRecebimento) throws MaximaException;

    void deleteById(Long id);

    List<CondicaoRecebimento> listaSincronizar();

}
