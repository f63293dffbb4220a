/*
 * Declares the filtered ContaReceberParcela report that ContaReceberParcelaRepository gains by
 * extending this interface. The ids are nullable Long values, and null means no filter.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;

import java.time.LocalDate;
import java.util.List;

public interface ContaReceberParcelaRepositoryCustom {
	public List<ContaReceberParcela> relatorio(LocalDate dataInicial, LocalDate dataFinal, Long clienteId, Long centroCustoId, FormaPagamento formaPagamento) throws Exception;
}
