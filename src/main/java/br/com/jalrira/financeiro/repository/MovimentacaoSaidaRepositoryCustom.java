/*
 * Declares the payments report with optional filters passed as ids rather than entities.
 * MovimentacaoSaidaRepositoryCustomImpl implements it.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoSaida;

import java.time.LocalDate;
import java.util.List;

public interface MovimentacaoSaidaRepositoryCustom {
	
	/**
	 * A null fornecedorId, centroCustoId or formaPagamento means no filter on that field.
	 */
	List<MovimentacaoSaida> relatorio(LocalDate inicio, LocalDate fim, Long fornecedorId, Long centroCustoId, FormaPagamento formaPagamento) throws Exception;
	
}
