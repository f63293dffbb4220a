/*
 * Runs the EntradaMateriaPrima search and its total through the injected EntityManager. Both
 * methods build the same WHERE clause from the dates, the supplier-name filter and the deletion
 * flag. A change to one method's filter must also be made in the other, or the list and the total
 * will disagree.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class EntradaMateriaPrimaRepositoryCustomImpl implements EntradaMateriaPrimaRepositoryCustom {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public List<EntradaMateriaPrima> pesquisa(final LocalDate inicio, final LocalDate fim, final Boolean excluida,
			final String filtro) {
		String hql = "SELECT o FROM EntradaMateriaPrima o WHERE (o.dataEmissao between :inicio and :fim) and o.fornecedor.nome like :filtro";
		String where = "";
		// A null excluida counts as false, so only entries that are not deleted come back.
		if (excluida != null && excluida) {
			where += " AND o.excluida = true ";
		} else {
			where += " AND o.excluida = false ";
		}
		String orderBy = " ORDER BY o.dataEmissao DESC, o.id DESC";
		// Dates are inclusive, and filtro is wrapped in %, so "agro" becomes "%agro%".
		return entityManager.createQuery(hql + where + orderBy).setParameter("inicio", inicio).setParameter("fim", fim)
				.setParameter("filtro", "%" + filtro + "%").getResultList();
	}

	@Override
	public BigDecimal totalPesquisa(final LocalDate inicio, final LocalDate fim, final Boolean excluida,
			final String filtro) {
		String hql = "SELECT SUM(o.total) FROM EntradaMateriaPrima o WHERE (o.dataEmissao between :inicio and :fim) and o.fornecedor.nome like :filtro";
		String where = "";
		if (excluida != null && excluida) {
			where += " AND o.excluida = true ";
		} else {
			where += " AND o.excluida = false ";
		}
		// SUM over no matching rows gives null, which the cast passes through, so callers must
		// handle a null total.
		return (BigDecimal) entityManager.createQuery(hql + where).setParameter("inicio", inicio)
				.setParameter("fim", fim).setParameter("filtro", "%" + filtro + "%").getSingleResult();
	}
}
