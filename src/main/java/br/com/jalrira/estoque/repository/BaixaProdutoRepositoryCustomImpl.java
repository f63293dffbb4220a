/*
 * Runs the BaixaProduto search by joining a fixed date and text filter, a clause on the deletion
 * state and an ordering into one JPQL string, which the injected EntityManager executes.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.BaixaProduto;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class BaixaProdutoRepositoryCustomImpl implements BaixaProdutoRepositoryCustom {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public List<BaixaProduto> pesquisa(final LocalDate inicio, final LocalDate fim, final Boolean excluida, final String filtro) {
		String hql = "SELECT o FROM BaixaProduto o WHERE (o.dataEmissao between :inicio and :fim) and (o.motivo.nome like :filtro"
				+ " or o.observacao like :filtro )";
		String where = "";
		// A null excluida counts as false, so by default only records that are not deleted come
		// back.
		if (excluida != null && excluida) {
			where += " AND o.excluida = true ";
		} else {
			where += " AND o.excluida = false ";
		}
		String orderBy = " ORDER BY o.dataEmissao DESC, o.id DESC";
		// Dates are inclusive, and filtro is wrapped in %, so "dano" becomes "%dano%" and matches
		// anywhere in the motivo name or the observacao.
		return entityManager.createQuery(hql + where + orderBy).setParameter("inicio", inicio).setParameter("fim", fim)
				.setParameter("filtro", "%" + filtro + "%").getResultList();
	}
}
