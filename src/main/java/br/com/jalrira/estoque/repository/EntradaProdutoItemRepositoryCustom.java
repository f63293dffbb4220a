/*
 * Declares the product-entry item report, whose rows come back as Object[] filtered by period and
 * optional supplier and category. Rows are either summed per product or listed per item in a
 * chosen order.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.bean.EntradaProdutoItemOrderBy;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.time.LocalDate;
import java.util.List;

public interface EntradaProdutoItemRepositoryCustom {

	List<Object[]> relatorio(final LocalDate inicio, final LocalDate fim, final Fornecedor fornecedor,
			final CategoriaProduto categoriaProduto, final Boolean agruparProdutos, final EntradaProdutoItemOrderBy orderBy);
}
