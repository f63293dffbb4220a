/*
 * Declares the receipts report, whose filters are optional and so cannot be written as a single
 * fixed @Query. MovimentacaoEntradaRepositoryCustomImpl supplies the body.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.geral.modelo.Cliente;

import java.time.LocalDate;
import java.util.List;

public interface MovimentacaoEntradaRepositoryCustom {
	
	/**
	 * A null cliente, centroCusto or formaPagamento drops that filter. The date range and the
	 * non-reversed condition always apply.
	 */
	List<MovimentacaoEntrada> relatorio(LocalDate inicio, LocalDate fim, Cliente cliente, CentroCusto centroCusto, FormaPagamento formaPagamento);
	
}
