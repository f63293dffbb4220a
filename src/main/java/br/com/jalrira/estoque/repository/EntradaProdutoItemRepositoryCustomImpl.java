/*
 * Builds the product-entry item report as JPQL text and runs it with the injected EntityManager.
 * agruparProdutos picks the select list and grouping, and the optional supplier and category add
 * equality filters. The parts are joined in this order: select, filters, then GROUP BY and ORDER
 * BY.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.bean.EntradaProdutoItemOrderBy;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class EntradaProdutoItemRepositoryCustomImpl implements EntradaProdutoItemRepositoryCustom {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public List<Object[]> relatorio(final LocalDate inicio, final LocalDate fim, final Fornecedor fornecedor,
			final CategoriaProduto categoriaProduto, final Boolean agruparProdutos, final EntradaProdutoItemOrderBy orderBy) {
		String hql = "";
		String order = "";
		// agruparProdutos is unboxed here, so it must not be null.
		if (agruparProdutos) {
			// Each row has eleven columns: code, category name, description, unit, summed
			// quantity, average cost price, summed total cost, summed discount, product id, entry
			// id and unit again.
			hql = "SELECT o.produto.codigo, o.produto.categoriaProduto.nome, o.descricao, o.unidade, sum(o.quantidade), "
					+ "avg(o.precoCusto), sum(o.totalCusto), sum(o.desconto), o.produto.id, o.entradaProduto.id, o.unidade"
					+ " FROM EntradaProdutoItem o WHERE (o.entradaProduto.dataEmissao between :inicio and :fim) AND "
					+ "o.entradaProduto.excluida = false";
			order = " GROUP BY o.produto.id ORDER BY o.produto.nome ASC";
		} else {
			hql = "SELECT o.produto.codigo, o.produto.categoriaProduto.nome, o.descricao, o.unidade, o.quantidade, "
					+ "avg(o.precoCusto), o.totalCusto, o.desconto, o.produto.id, o.entradaProduto.id, o.unidade"
					+ " FROM EntradaProdutoItem o WHERE (o.entradaProduto.dataEmissao between :inicio and :fim) AND "
					+ "o.entradaProduto.excluida = false";
			// orderBy is read only in the ungrouped branch. PRODUTO sorts by product name, and any
			// other value sorts by entry date.
			if (orderBy.equals(EntradaProdutoItemOrderBy.PRODUTO)) {
				order = " GROUP BY o.id ORDER BY o.produto.nome ASC";
			} else {
				order = " GROUP BY o.id ORDER BY o.entradaProduto.dataEmissao ASC";
			}
		}

		// Filters go after the fixed WHERE and before the GROUP BY held in order. For example,
		// supplier id 7 adds " AND o.entradaProduto.fornecedor.id = 7 ".
		String where = "";
		if (fornecedor != null) {
			where += " AND o.entradaProduto.fornecedor.id = " + fornecedor.getId() + " ";
		}
		if (categoriaProduto != null) {
			where += " AND o.produto.categoriaProduto.id = " + categoriaProduto.getId() + " ";
		}
		
		return entityManager.createQuery(hql + where + order).setParameter("inicio", inicio).setParameter("fim", fim)
				.getResultList();
	}
}
