/*
 * Builds the EstoqueBalanco search as a JPQL string at run time, joining fixed date and historico
 * filters, one excluido clause chosen from the flag and a fixed ordering, then runs it through the
 * injected EntityManager.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EstoqueBalanco;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class EstoqueBalancoRepositoryCustomImpl implements EstoqueBalancoRepositoryCustom {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public List<EstoqueBalanco> pesquisa(LocalDate dtIni, LocalDate dtFin, Boolean excluido, String filtro) {
		String hql = "SELECT o FROM EstoqueBalanco o WHERE (o.dataOperacao between :inicio and :fim) "
				+ "and o.historico like :historico";

		String where = "";
		// Null and false both pick non-excluded rows; only a true flag lists excluded ones.
		if (excluido != null && excluido) {
			where += " AND o.excluido = true ";
		} else {
			where += " AND o.excluido = false ";
		}

		String orderBy = " ORDER BY o.dataOperacao DESC, o.id DESC";

		// filtro is wrapped in % so it matches anywhere in historico, and between includes both
		// dates; a null filtro becomes the text %null% through string concatenation.
		return entityManager.createQuery(hql + where + orderBy).setParameter("inicio", dtIni).setParameter("fim", dtFin)
				.setParameter("historico", "%" + filtro + "%").getResultList();
	}

}
