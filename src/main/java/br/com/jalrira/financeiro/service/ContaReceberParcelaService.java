/*
 * Declares the service contract for receivable installments. It covers creating a group of
 * installments for one client and cost center with an issue date and note number, editing, loading
 * and removing them. It also covers querying them by sale, by client statement, by open status, or
 * by date range with a text filter and optional payment method, plus matching totals. Writes
 * signal rule violations with MaximaValidacaoException.
 */
package br.com.jalrira.financeiro.service;

import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.financeiro.boleto.bean.BoletoRetornoDetalhe;
import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.geral.modelo.Cliente;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface ContaReceberParcelaService {

	void add(Cliente cliente, CentroCusto centroCusto, LocalDate dataEmissao, String numeroNota, List<ContaReceberParcela> parcelas) throws MaximaValidacaoException;

	ContaReceberParcela salvaEdicao(ContaReceberParcela contaReceberParcela) throws MaximaValidacaoException;

	ContaReceberParcela load(Long id);

	/**
	 * Takes boleto return details and yields installments; a validation failure is signalled by
	 * MaximaValidacaoException.
	 */
	List<ContaReceberParcela> parcelasEmLote(List<BoletoRetornoDetalhe> recebimentos) throws MaximaValidacaoException;

	List<ContaReceberParcela> listEmAberto();

	List<ContaReceberParcela> lista(VendaProduto vendaProduto);

	List<ContaReceberParcela> lista(LocalDate inicio, LocalDate fim, String filtro);

	List<ContaReceberParcela> lista(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento);

	List<ContaReceberParcela> extrato(Cliente cliente);

	BigDecimal total(LocalDate inicio, LocalDate fim, String filtro);

	BigDecimal total(LocalDate inicio, LocalDate fim, String filtro, FormaPagamento formaPagamento);

	void remove(ContaReceberParcela contaReceberParcela) throws MaximaValidacaoException;

	/**
	 * Unlike the other queries, this one is declared to throw any checked Exception, so callers
	 * must handle or propagate it.
	 */
	List<ContaReceberParcela> relatorio(LocalDate inicio, LocalDate fim, Cliente cliente, CentroCusto centroCusto, FormaPagamento formaPagamento)
			throws Exception;

}
