/*
 * Runs the ContaReceberParcela report by assembling JPQL text. It selects open installments that
 * are not excluido and are due between two dates, narrows them optionally by cliente id,
 * centroCusto id and formaPagamento, and orders them by due date and then client name.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;

import java.time.LocalDate;
import java.util.List;

import javax.persistence.EntityManager;
import javax.persistence.PersistenceContext;
import javax.persistence.Query;

public class ContaReceberParcelaRepositoryCustomImpl implements ContaReceberParcelaRepositoryCustom {

    @PersistenceContext
	private EntityManager entityManager;
	
	@Override
	public List<ContaReceberParcela> relatorio(LocalDate dataInicial, LocalDate dataFinal, Long clienteId, Long centroCustoId, FormaPagamento formaPagamento) throws Exception {
		
		String hql = "SELECT o FROM ContaReceberParcela o WHERE o.excluido = false AND o.quitado = false AND (o.dataVencimento BETWEEN :dataInicial AND :dataFinal) ";

		// The ids go into the query text as Long values. A null id adds no clause, so that filter
		// then matches everything.
		if (clienteId != null) {
			hql += "AND (o.cliente.id = " + clienteId + ") ";
		}
		
		if (centroCustoId != null) {
			hql += "AND (o.centroCusto.id = " + centroCustoId + ") ";
		}
		
		if (formaPagamento != null) {
			hql += "AND (o.formaPagamento = :formaPagamento) ";
		}
		
		hql += "ORDER BY o.dataVencimento ASC, o.cliente.nome ASC";	
		
		Query query = entityManager.createQuery(hql)
				.setParameter("dataInicial", dataInicial)
				.setParameter("dataFinal", dataFinal);
		
		// The parameter is bound only when its clause was appended, because setParameter throws
		// IllegalArgumentException for a name the query does not contain.
		if (formaPagamento != null) {
			query.setParameter("formaPagamento", formaPagamento);
		}
		
		return query.getResultList();
	}	
}
