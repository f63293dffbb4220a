/*
 * Declares the contract for incoming money movements: receiving an installment alone or with its
 * receivable, receiving installments in batch, reversal, saving, deleting and printing a receipt.
 * Queries cover cash movement, text, date range, client and payment method, plus net and gross
 * totals. The receiving methods take a Conta and a Boolean comprovante flag, and most writes can
 * fail with MaximaValidacaoException.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.Conta;
import br.com.jalrira.financeiro.modelo.ContaReceber;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.geral.modelo.Cliente;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface MovimentacaoEntradaService {

  /**
   * Takes a ContaReceber as well as an installment, whereas recebeParcela takes the installment
   * alone.
   */
  MovimentacaoEntrada recebimentoDireto(ContaReceber contaReceber, ContaReceberParcela contaReceberParcela, MovimentacaoEntrada movimentacaoEntrada, Boolean comprovante, Conta conta) throws MaximaValidacaoException;

  MovimentacaoEntrada recebeParcela(ContaReceberParcela contaReceberParcela, MovimentacaoEntrada movimentacaoEntrada, Boolean comprovante, Conta conta) throws MaximaValidacaoException;

  void estorna(MovimentacaoEntrada movimentacaoEntrada) throws MaximaValidacaoException ;
  
  void recebimentoEmLote(List<ContaReceberParcela> parcelas) throws MaximaValidacaoException;

  List<MovimentacaoEntrada> list();

  List<MovimentacaoEntrada> listaPorMovimentoCaixa(MovimentoCaixa movimentoCaixa);

  List<MovimentacaoEntrada> pesquisa(String valor);

  MovimentacaoEntrada load(long id);

  MovimentacaoEntrada save(MovimentacaoEntrada movimentacaoEntrada) throws MaximaValidacaoException;

  List<MovimentacaoEntrada> lista(LocalDate inicio, LocalDate fim, String filtro);

  List<MovimentacaoEntrada> lista(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento);
  
  List<MovimentacaoEntrada> lista(LocalDate inicio, LocalDate fim, Cliente cliente);

  /**
   * Shares its four filters with totalBruto, which gives the gross figure.
   */
  BigDecimal totalLiquido(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento);

  BigDecimal totalBruto(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento);

  List<MovimentacaoEntrada> relatorio(LocalDate inicio, LocalDate fim, Cliente cliente, CentroCusto centroCusto, FormaPagamento formaPagamento);
  
  /**
   * Unlike save and estorna, this declares no checked exception.
   */
  void deleteById(Long id);

  void imprimeComprovante(MovimentacaoEntrada movimentacaoEntrada) throws MaximaValidacaoException;

}
