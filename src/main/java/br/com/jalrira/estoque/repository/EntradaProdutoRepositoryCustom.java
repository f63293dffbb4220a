/*
 * Declares extra EntradaProduto queries (a filtered search, its total, a per-cash-movement total
 * and a supplier report) that EntradaProdutoRepository exposes; an implementing class must supply
 * their bodies.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface EntradaProdutoRepositoryCustom {

	public List<EntradaProduto> pesquisa(LocalDate dtIni, LocalDate dtFin, Boolean excluida, String filtro);

	/**
	 * Takes the same four criteria as pesquisa but returns a single BigDecimal.
	 */
	public BigDecimal totalPesquisa(LocalDate dtIni, LocalDate dtFin, Boolean excluida, String filtro);

	public BigDecimal totalCaixa(Long movimentoCaixaId);

	public List<EntradaProduto> relatorio(LocalDate dtIni, LocalDate dtFin, Fornecedor fornecedor);

}
