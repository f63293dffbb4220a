/*
 * Declares the contract for outgoing payment movements. Two methods record a MovimentacaoSaida
 * paid against a ContaPagar parcela, either with its ContaPagar or with the parcela alone. Others
 * reverse a movement, offer basic persistence, and run period queries or a BigDecimal total.
 * Callers must handle MaximaValidacaoException from every method that writes.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.Conta;
import br.com.jalrira.financeiro.modelo.ContaPagar;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoSaida;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface MovimentacaoSaidaService {

    /**
     * Same inputs as pagaParcela, plus the owning ContaPagar.
     */
    public MovimentacaoSaida pagamentoDireto(ContaPagar contaPagar,
                                             ContaPagarParcela contaPagarParcela,
                                             MovimentacaoSaida movimentacaoSaida,
                                             Boolean movimentoCaixa,
                                             Conta conta) throws MaximaValidacaoException;

    public MovimentacaoSaida pagaParcela(ContaPagarParcela contaPagarParcela,
                                         MovimentacaoSaida movimentacaoSaida,
                                         Boolean movimentoCaixa,
                                         Conta conta) throws MaximaValidacaoException;

    public void estorna(MovimentacaoSaida movimentacaoSaida) throws MaximaValidacaoException;

    public List<MovimentacaoSaida> list();

    public List<MovimentacaoSaida> pesquisa(String valor);

    public void deleteById(Long id);

    /**
     * Takes a primitive long, unlike deleteById, so unboxing a null Long here throws
     * NullPointerException before the call.
     */
    public MovimentacaoSaida load(long id);

    public MovimentacaoSaida save(MovimentacaoSaida movimentacaoSaida) throws MaximaValidacaoException;

    public List<MovimentacaoSaida> lista(LocalDate inicio, LocalDate fim, Fornecedor fornecedor);

    /**
     * Differs from the other lista by arity and by its String filter, so a null argument never
     * makes the two overloads ambiguous.
     */
    public List<MovimentacaoSaida> lista(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento);

    /**
     * Declares plain Exception, so callers must catch or rethrow Exception itself.
     */
    public List<MovimentacaoSaida> relatorio(LocalDate inicio, LocalDate fim,
                                             Fornecedor fornecedor, CentroCusto centroCusto,
                                             FormaPagamento formaPagamento) throws Exception;

    public BigDecimal total(LocalDate inicio, LocalDate fim, String filtro);

}
