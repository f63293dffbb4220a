/*
 * Builds the receipts report query at run time. It starts from a base JPQL string with the date
 * range and estornada = false, appends one condition for each non-null filter, adds the ordering,
 * then binds parameters and runs the query through the injected EntityManager.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.CentroCusto;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.geral.modelo.Cliente;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class MovimentacaoEntradaRepositoryCustomImpl implements MovimentacaoEntradaRepositoryCustom {

	@PersistenceContext
	private EntityManager entityManager;
	
	@SuppressWarnings("unchecked")
	@Override
	public List<MovimentacaoEntrada> relatorio(LocalDate inicio, LocalDate fim, Cliente cliente, CentroCusto centroCusto, FormaPagamento formaPagamento) {
		String hql = "SELECT o FROM MovimentacaoEntrada o WHERE o.estornada = false AND (o.dataMovimento BETWEEN :dataInicial AND :dataFinal) ";

		// Example: with a client of id 5 and the other filters null, the text becomes the base
		// query, then AND (o.cliente.id = 5), then the ORDER BY clause.
		if (cliente != null){
			hql += "AND (o.cliente.id = "+cliente.getId()+") ";
		}
		if (centroCusto != null) {
			// The path through contaReceberParcela is an implicit inner join, so entries without
			// an installment drop out whenever centroCusto is given.
			hql += "AND (o.contaReceberParcela.centroCusto.id = " + centroCusto.getId() + ") ";
		}
		if (formaPagamento != null){
			hql += "AND (o.formaPagamento = :formaPagamento) ";
		}
		hql += "ORDER BY o.dataMovimento DESC, o.cliente.nome ASC";	

		Query query = entityManager.createQuery(hql)		
				.setParameter("dataInicial", inicio)
				.setParameter("dataFinal", fim);
		
		// The parameter is bound only when its clause was appended, because setting a parameter
		// name that is absent from the query fails.
		if (formaPagamento != null) {
			query.setParameter("formaPagamento", formaPagamento);
		}
		
		return query.getResultList();
	}

}
