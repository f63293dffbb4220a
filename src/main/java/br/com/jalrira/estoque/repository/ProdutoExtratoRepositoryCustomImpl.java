/*
 * Finds the last stock movement of a product on or before a date by taking the top row of a
 * descending date query through the injected EntityManager.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;

public class ProdutoExtratoRepositoryCustomImpl implements ProdutoExtratoRepositoryCustom {

	@PersistenceContext
	private EntityManager entityManager;

	@Override
	public ProdutoExtrato inventario(LocalDate dataEstoque, Produto produto) {
		// produto must be non-null since getId is called on it; setMaxResults(1) keeps one row,
		// and ties on dataMovimento have no secondary order.
		List<ProdutoExtrato> list = entityManager
				.createQuery("SELECT o FROM ProdutoExtrato o "
						+ "WHERE o.produto.id = :prod AND o.dataMovimento <= :dataEstoque "
						+ "ORDER BY o.dataMovimento DESC")
				.setParameter("prod", produto.getId()).setParameter("dataEstoque", dataEstoque).setMaxResults(1)
				.getResultList();
		if (list != null && !list.isEmpty()) {
			return list.get(0);
		}

		// Null means the product had no movement up to that date.
		return null;
	}
}
