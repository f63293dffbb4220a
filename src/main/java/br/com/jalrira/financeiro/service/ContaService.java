/*
 * Declares account operations: list, text search, load by id, save with a name and opening
 * balance, delete by id, and a list for selection combos.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.Conta;

import java.math.BigDecimal;
import java.util.List;

public interface ContaService {

  List<Conta> list();

  List<Conta> pesquisa(String valor);

  Conta load(long id);

  Conta save(Conta conta, String nome, BigDecimal saldoAbertura) throws MaximaValidacaoException;

  void deleteById(Long id) throws MaximaValidacaoException;

  List<Conta> combo();

}
