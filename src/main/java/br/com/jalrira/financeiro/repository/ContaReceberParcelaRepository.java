/*
 * Spring Data JPA repository for ContaReceberParcela that combines annotated JPQL queries with the
 * relatorio method, which ContaReceberParcelaRepositoryCustomImpl implements. Every query except
 * the two that match id 0 skips rows flagged excluido. Per-client queries filter on cliente.id.
 * The range queries keep only unsettled installments due between inicio and fim inclusive whose
 * client name matches a caller-supplied LIKE pattern.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ContaReceberParcelaRepository extends JpaRepository<ContaReceberParcela, Long>, ContaReceberParcelaRepositoryCustom {

	@Query("SELECT o FROM ContaReceberParcela o WHERE o.excluido = false AND o.cliente.id = :clienteId ORDER BY o.dataVencimento")
	public List<ContaReceberParcela> listPorCliente(@Param("clienteId") long clienteId);

	/**
	 * Sums valorPendente over the client's unsettled installments; the result is null, not zero,
	 * when the client has none.
	 */
	@Query("SELECT sum(o.valorPendente) FROM ContaReceberParcela o WHERE o.excluido = false AND o.cliente.id = :clienteId AND o.quitado = false ORDER BY o.dataVencimento")
	public BigDecimal valorPendentePorCliente(@Param("clienteId") long clienteId);

	/**
	 * Sorting by the boolean quitado first puts open installments ahead of settled ones, and each
	 * group is ordered by due date.
	 */
	@Query("SELECT o FROM ContaReceberParcela o WHERE o.excluido = false AND o.cliente.id = :clienteId ORDER BY o.quitado, o.dataVencimento")
	public List<ContaReceberParcela> extrato(@Param("clienteId") long clienteId);
	
	@Query("SELECT o FROM ContaReceberParcela o WHERE o.excluido = false AND o.contaReceber.id = :contaReceberId ORDER BY o.dataVencimento")
	public List<ContaReceberParcela> listPorContaReceber(@Param("contaReceberId") long contaReceberId);

	/**
	 * Includes every open installment due on or before vencimento, so overdue ones from any
	 * earlier date are returned as well.
	 */
	@Query("SELECT o FROM ContaReceberParcela o WHERE o.excluido = false AND o.quitado = false and o.dataVencimento <= :vencimento ORDER BY o.dataVencimento")
	public List<ContaReceberParcela> listEmAberto(@Param("vencimento") LocalDate vencimento);

	/**
	 * Navigating o.cliente.nome joins cliente with inner-join semantics, so this query never lists
	 * installments that have no client.
	 */
	@Query("SELECT o FROM ContaReceberParcela o WHERE o.excluido = false AND o.quitado = false AND (o.dataVencimento between :inicio and :fim) and o.cliente.nome like :filtro ORDER BY o.dataVencimento ASC, o.cliente.nome ASC")
	public List<ContaReceberParcela> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

	/**
	 * Same as the three-argument lista, with an added equality test on formaPagamento.
	 */
	@Query("SELECT o FROM ContaReceberParcela o WHERE o.excluido = false AND o.quitado = false AND (o.dataVencimento between :inicio and :fim) and o.cliente.nome like :filtro and o.formaPagamento = :formaPagamento ORDER BY o.dataVencimento ASC, o.cliente.nome ASC")
	public List<ContaReceberParcela> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro,
			@Param("formaPagamento") FormaPagamento formaPagamento);

	@Query("SELECT sum(o.valorPendente) FROM ContaReceberParcela o WHERE o.excluido = false AND o.quitado = false AND (o.dataVencimento between :inicio and :fim) and o.cliente.nome like :filtro")
	public BigDecimal total(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

	@Query("SELECT sum(o.valorPendente) FROM ContaReceberParcela o WHERE o.excluido = false AND o.quitado = false AND (o.dataVencimento between :inicio and :fim) and o.cliente.nome like :filtro and o.formaPagamento = :formaPagamento ")
	public BigDecimal total(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro,
			@Param("formaPagamento") FormaPagamento formaPagamento);

	/**
	 * Counts installments whose centroCusto id or cliente id equals 0, whatever their excluido or
	 * quitado state. A caller can pair it with listaAtualizacoes to page through those rows.
	 */
	@Query("SELECT COUNT(o.id) FROM ContaReceberParcela o WHERE o.centroCusto.id = 0 OR o.cliente.id = 0")
	public Long quantidadeAtualizacoes();

	@Query("SELECT o FROM ContaReceberParcela o WHERE o.centroCusto.id = 0 OR o.cliente.id = 0")
	public List<ContaReceberParcela> listaAtualizacoes(Pageable pageable);

}
