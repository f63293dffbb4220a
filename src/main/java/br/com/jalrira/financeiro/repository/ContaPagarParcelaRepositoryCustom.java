/*
 * Declares the hand-written ContaPagarParcela report. By the Spring Data Impl naming convention,
 * ContaPagarParcelaRepositoryCustomImpl supplies the body to a repository interface that extends
 * this one.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.time.LocalDate;
import java.util.List;

public interface ContaPagarParcelaRepositoryCustom {
	public List<ContaPagarParcela> relatorio(LocalDate dataInicial, LocalDate dataFinal, Fornecedor fornecedor, CentroCusto centroCusto, FormaPagamento formaPagamento);
}
