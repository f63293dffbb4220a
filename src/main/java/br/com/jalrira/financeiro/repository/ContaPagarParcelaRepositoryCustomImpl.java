/*
 * Builds and runs the ContaPagarParcela report as JPQL text. It selects installments that are not
 * excluido or quitado and are due in a date range, then narrows them by whichever of fornecedor,
 * centroCusto and formaPagamento are non-null, ordered by due date and supplier name.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class ContaPagarParcelaRepositoryCustomImpl implements ContaPagarParcelaRepositoryCustom {

    @PersistenceContext
	private EntityManager entityManager;
	
	@Override
	public List<ContaPagarParcela> relatorio(LocalDate dataInicial, LocalDate dataFinal, Fornecedor fornecedor, CentroCusto centroCusto, FormaPagamento formaPagamento) {
		
		String hql = "SELECT o FROM ContaPagarParcela o WHERE o.excluido = false AND o.quitado = false AND (o.dataVencimento BETWEEN :dataInicial AND :dataFinal) ";

		// Each optional filter appends its clause with a trailing space, which keeps it apart from
		// the next fragment and from the final ORDER BY.
		if (fornecedor != null) {
			hql += "AND (o.fornecedor.id = " + fornecedor.getId() + ") ";
		}
		
		if (centroCusto != null) {
			hql += "AND (o.centroCusto.id = " + centroCusto.getId() + ") ";
		}
		
		if (formaPagamento != null) {
			hql += "AND (o.formaPagamento = :formaPagamento) ";
		}
		
		hql += "ORDER BY o.dataVencimento ASC, o.fornecedor.nome ASC";	
		
		Query query = entityManager.createQuery(hql)
				.setParameter("dataInicial", dataInicial)
				.setParameter("dataFinal", dataFinal);
		
		// This check must mirror the one above. Binding formaPagamento when its clause was not
		// appended makes setParameter throw IllegalArgumentException, and skipping the bind after
		// appending the clause leaves the parameter unbound.
		if (formaPagamento != null) {
			query.setParameter("formaPagamento", formaPagamento);
		}
		
		return query.getResultList();
	}	
}
