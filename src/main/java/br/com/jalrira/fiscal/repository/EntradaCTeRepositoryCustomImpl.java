/*
 * Builds JPQL strings at run time for the EntradaCTe search and its total. Both methods share the
 * same date range, the same text filter on emitente or destinatario, and the same deleted-flag
 * clause, so a list and its SUM cover the same rows.
 */
package br.com.jalrira.fiscal.repository;

import br.com.jalrira.fiscal.modelo.EntradaCTe;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class EntradaCTeRepositoryCustomImpl implements EntradaCTeRepositoryCustom {

	@PersistenceContext
	private EntityManager entityManager;

	@SuppressWarnings("unchecked")
	@Override
	public List<EntradaCTe> pesquisa(LocalDate inicio, LocalDate fim, Boolean excluida, String filtro) {
		// The date range is inclusive, and the one :filtro parameter is bound to both LIKE tests.
		String hql = "SELECT o FROM EntradaCTe o WHERE (o.dataEmissao between :inicio and :fim) and (o.emitente like :filtro or o.destinatario like :filtro)";

		String where = "";
		// A null or false excluida selects live rows; only an explicit true selects deleted ones.
		if (excluida != null && excluida) {
			where += " AND o.excluida = true ";
		} else {
			where += " AND o.excluida = false ";
		}

		String orderBy = " ORDER BY o.dataEmissao DESC, o.id DESC";

		// The filter is wrapped as %filtro%, so "ABC" matches any name containing ABC; a null
		// filtro becomes the literal pattern %null%.
		return entityManager.createQuery(hql + where + orderBy).setParameter("inicio", inicio).setParameter("fim", fim).setParameter("filtro", "%" + filtro + "%").getResultList();
	}

	@Override
	public BigDecimal totalPesquisa(LocalDate inicio, LocalDate fim, Boolean excluida, String filtro) {
		String hql = "SELECT SUM(o.valor) FROM EntradaCTe o WHERE (o.dataEmissao between :inicio and :fim) and (o.emitente like :filtro or o.destinatario like :filtro)";

		String where = "";
		if (excluida != null && excluida) {
			where += " AND o.excluida = true ";
		} else {
			where += " AND o.excluida = false ";
		}

		// SUM over zero rows yields null rather than zero; EntradaCTeServiceImpl.totalLista turns
		// that into BigDecimal.ZERO.
		return (BigDecimal) entityManager.createQuery(hql + where).setParameter("inicio", inicio).setParameter("fim", fim).setParameter("filtro", "%" + filtro + "%").getSingleResult();
	}

}
