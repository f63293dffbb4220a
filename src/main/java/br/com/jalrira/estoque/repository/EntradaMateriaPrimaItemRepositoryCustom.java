/*
 * Declares a report over raw-material entry items that returns each row as an Object[], filtered
 * by dates and supplier and optionally grouped by product.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.bean.EntradaProdutoItemOrderBy;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.time.LocalDate;
import java.util.List;

public interface EntradaMateriaPrimaItemRepositoryCustom {

	List<Object[]> relatorio(LocalDate inicio, LocalDate fim, Fornecedor fornecedor, Boolean agruparProdutos,
			EntradaProdutoItemOrderBy orderBy);
}
