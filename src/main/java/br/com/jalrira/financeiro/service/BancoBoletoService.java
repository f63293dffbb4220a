/*
 * Declares listing, substring search, lookup by id, saving, deletion and a combo list with a
 * leading empty entry for BancoBoleto records.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.financeiro.modelo.BancoBoleto;

import java.util.List;

public interface BancoBoletoService {

    List<BancoBoleto> list();

    List<BancoBoleto> pesquisa(String valor);

    BancoBoleto load(long id);

    BancoBoleto save(BancoBoleto bancoBoleto);

    void deleteById(Long id);

    List<BancoBoleto> combo();

}
