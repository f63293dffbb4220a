/*
 * Builds the payments report query the same way as the receipts report: a base JPQL string with
 * the date range and non-reversed rows, one appended condition for each non-null filter, then
 * ordering. It binds the dates and, when present, formaPagamento, and runs the query through the
 * injected EntityManager.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoSaida;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class MovimentacaoSaidaRepositoryCustomImpl implements MovimentacaoSaidaRepositoryCustom {

	@PersistenceContext
	private EntityManager entityManager;
	
	@SuppressWarnings("unchecked")
	@Override
	public List<MovimentacaoSaida> relatorio(LocalDate inicio, LocalDate fim, Long fornecedorId, Long centroCustoId, FormaPagamento formaPagamento) throws Exception {
		String hql = "SELECT o FROM MovimentacaoSaida o WHERE o.estornada = false AND (o.dataMovimento BETWEEN :dataInicial AND :dataFinal) ";

		// Example: with fornecedorId 7 and the other filters null, the query is the base text plus
		// AND (o.fornecedor.id = 7) and the ORDER BY clause.
		if (fornecedorId != null){
			hql += "AND (o.fornecedor.id = "+fornecedorId+") ";
		}
		if (centroCustoId != null){
			// Following contaPagarParcela is an implicit inner join, so payments without an
			// installment are excluded when this filter is used.
			hql += "AND (o.contaPagarParcela.centroCusto.id = "+centroCustoId+") ";
		}
		if (formaPagamento != null) {
			hql += "AND (o.formaPagamento = :formaPagamento) ";
		}
		hql += "ORDER BY o.dataMovimento DESC, o.fornecedor.nome ASC";	

		Query query = entityManager.createQuery(hql)		
				.setParameter("dataInicial", inicio)
				.setParameter("dataFinal", fim);
		
		// The parameter must be bound only when its clause was appended, or the query fails on an
		// unknown parameter name.
		if (formaPagamento != null) {
			query.setParameter("formaPagamento", formaPagamento);
		}
		
		return query.getResultList();
	}

}
