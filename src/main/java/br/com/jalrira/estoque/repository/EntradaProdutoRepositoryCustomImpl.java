/*
 * Queries product entries with JPQL strings run on the injected EntityManager. pesquisa and
 * totalPesquisa apply one shared filter, so they list and sum the same rows. totalCaixa sums one
 * cash movement, and relatorio lists entries by period and an optional supplier.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class EntradaProdutoRepositoryCustomImpl implements EntradaProdutoRepositoryCustom {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public List<EntradaProduto> pesquisa(LocalDate dtIni, LocalDate dtFin, Boolean excluida, String filtro) {
		String hql = "SELECT o FROM EntradaProduto o WHERE (o.dataEmissao between :inicio and :fim) "
				+ "and (o.fornecedor.nome like :nome or o.numeroNota like :numeroNota)";

		String where = "";
		// A null excluida counts as false, so only non-deleted entries match unless true is
		// passed.
		if (excluida != null && excluida) {
			where += " AND o.excluida = true ";
		} else {
			where += " AND o.excluida = false ";
		}

		String orderBy = " ORDER BY o.dataEmissao DESC, o.id DESC";

		// The filter text may appear anywhere in the supplier name but must match the note number
		// whole, since no wildcards are added there. The between test includes both dates, and a
		// null filtro becomes the text null.
		return entityManager.createQuery(hql + where + orderBy).setParameter("inicio", dtIni).setParameter("fim", dtFin)
				.setParameter("nome", "%" + filtro + "%").setParameter("numeroNota", String.valueOf(filtro))
				.getResultList();
	}
	
	@Override
	public BigDecimal totalPesquisa(LocalDate dtIni, LocalDate dtFin, Boolean excluida, String filtro) {
		String hql = "SELECT SUM(o.total) FROM EntradaProduto o WHERE (o.dataEmissao between :inicio and :fim) "
				+ "and (o.fornecedor.nome like :nome or o.numeroNota like :numeroNota)";

		String where = "";
		if (excluida != null && excluida) {
			where += " AND o.excluida = true ";
		} else {
			where += " AND o.excluida = false ";
		}

		// SUM gives null, not zero, when no entry matches.
		return  (BigDecimal) entityManager.createQuery(hql + where).setParameter("inicio", dtIni).setParameter("fim", dtFin)
				.setParameter("nome", "%" + filtro + "%").setParameter("numeroNota", String.valueOf(filtro))
				.getSingleResult();
	}
	
	@Override
	public BigDecimal totalCaixa(Long movimentoCaixaId) {
		// Only non-deleted entries of the given cash movement are summed.
		String hql = "SELECT SUM(o.total) FROM EntradaProduto o WHERE o.movimentoCaixa.id = "+movimentoCaixaId+" AND o.excluida = false";
		return  (BigDecimal) entityManager.createQuery(hql).getSingleResult();
	}
	
	@Override
	public List<EntradaProduto> relatorio(LocalDate dtIni, LocalDate dtFin, Fornecedor fornecedor) {
		String hql = "SELECT o FROM EntradaProduto o WHERE o.excluida = false AND (o.dataEmissao between :inicio and :fim) ";

		String where = "";
		// Without a supplier or its id, the period's entries from every supplier are listed.
		if (fornecedor != null && fornecedor.getId() != null) {
			where += " AND o.fornecedor.id =  "+fornecedor.getId()+" ";
		}
		
		String orderBy = " ORDER BY o.dataEmissao DESC, o.id DESC";
		return entityManager.createQuery(hql + where + orderBy).setParameter("inicio", dtIni).setParameter("fim", dtFin)
				.getResultList();
	}

}
