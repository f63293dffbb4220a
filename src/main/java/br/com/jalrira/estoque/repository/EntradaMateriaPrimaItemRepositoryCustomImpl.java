/*
 * Builds a JPQL report of raw-material entry items whose entry was issued between two dates. It
 * returns either one aggregated row per raw material or one row per item, optionally limited to
 * one supplier. The select clause, supplier filter and ordering are joined into a single query
 * string, and the dates are bound as parameters.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.bean.EntradaProdutoItemOrderBy;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class EntradaMateriaPrimaItemRepositoryCustomImpl implements EntradaMateriaPrimaItemRepositoryCustom {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public List<Object[]> relatorio(final LocalDate inicio, final LocalDate fim, final Fornecedor fornecedor,
			final Boolean agruparProdutos, final EntradaProdutoItemOrderBy orderBy) {
		String hql = "";
		String order = "";
		// agruparProdutos is auto-unboxed here, so a null value throws NullPointerException.
		if (agruparProdutos) {
			// Grouped rows have ten columns, with summed quantity, average unit cost, summed
			// totals and discount, and no issue date.
			hql = "SELECT o.materiaPrima.codigo, o.descricao, o.unidade, sum(o.quantidade), avg(o.precoCusto), sum(o.totalCusto), "
					+ "sum(o.desconto), o.materiaPrima.id, o.entradaMateriaPrima.id, o.unidadeEntrada FROM EntradaMateriaPrimaItem o"
					+ " WHERE (o.entradaMateriaPrima.dataEmissao between :inicio and :fim) AND " + "o.entradaMateriaPrima.excluida = false AND o.ativo = true";
			order = " GROUP BY o.materiaPrima.id ORDER BY o.materiaPrima.nome ASC";
		} else {
			// Detail rows repeat the same column order and add dataEmissao at index 10.
			hql = "SELECT o.materiaPrima.codigo, o.descricao, o.unidade, o.quantidade, o.precoCusto, o.totalCusto, o.desconto, "
					+ "o.materiaPrima.id, o.entradaMateriaPrima.id, o.unidadeEntrada, o.entradaMateriaPrima.dataEmissao FROM EntradaMateriaPrimaItem o"
					+ " WHERE (o.entradaMateriaPrima.dataEmissao between :inicio and :fim) AND "
					+ "o.entradaMateriaPrima.excluida = false AND o.ativo = true";
			// orderBy is read only in detail mode, where it must not be null. Any value other than
			// PRODUTO sorts by issue date.
			if (orderBy.equals(EntradaProdutoItemOrderBy.PRODUTO)) {
				order = " ORDER BY o.materiaPrima.nome ASC";
			} else {
				order = " ORDER BY o.entradaMateriaPrima.dataEmissao ASC";
			}
		}

		String where = "";
		// The supplier id is concatenated into the query text. A null supplier leaves the report
		// covering all suppliers.
		if (fornecedor != null) {
			where += " AND o.entradaMateriaPrima.fornecedor.id = " + fornecedor.getId() + " ";
		}
		
		// The supplier condition must sit between the WHERE clause and the GROUP BY/ORDER BY text,
		// which is why the parts are joined in this order.
		return entityManager.createQuery(hql + where + order).setParameter("inicio", inicio).setParameter("fim", fim)
				.getResultList();
	}
}
