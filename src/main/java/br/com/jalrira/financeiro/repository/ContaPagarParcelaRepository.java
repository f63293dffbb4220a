/*
 * Declares Spring Data JPA queries over payable installments (ContaPagarParcela). They list
 * installments per payable, list open installments due up to a date, search a period by supplier
 * or history text, total the pending amount, and find records whose cost center or supplier id is
 * 0. Spring builds the implementation at runtime and merges in the
 * ContaPagarParcelaRepositoryCustom methods.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.ContaPagarParcela;
import br.com.jalrira.financeiro.modelo.FormaPagamento;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface ContaPagarParcelaRepository extends JpaRepository<ContaPagarParcela, Long>, ContaPagarParcelaRepositoryCustom {

	/**
	 * Soft-deleted rows (excluido) are skipped, and results are ordered by due date.
	 */
	@Query("SELECT o FROM ContaPagarParcela o WHERE o.excluido = false AND o.contaPagar.id = :contaPagarId ORDER BY o.dataVencimento")
	public List<ContaPagarParcela> listPorContaPagar(@Param("contaPagarId") long contaPagarId);

	/**
	 * Returns unsettled installments due on or before the given date, so overdue ones are
	 * included.
	 */
	@Query("SELECT o FROM ContaPagarParcela o WHERE o.excluido = false AND o.quitado = false and o.dataVencimento <= :vencimento ORDER BY o.dataVencimento")
	public List<ContaPagarParcela> listEmAberto(@Param("vencimento") LocalDate vencimento);

	/**
	 * Both dates are inclusive. The filter goes into LIKE unchanged, so the caller must add
	 * wildcards, as in "%abc%". Navigating o.fornecedor leaves out installments that have no
	 * supplier.
	 */
	@Query("SELECT o FROM ContaPagarParcela o WHERE o.excluido = false AND o.quitado = false AND (o.dataVencimento between :inicio and :fim) and (o.fornecedor.nome like :filtro or o.fornecedor.fantasia like :filtro or o.historico like :filtro) ORDER BY o.dataVencimento ASC")
	public List<ContaPagarParcela> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

	/**
	 * Same as the previous lista, narrowed to one payment method.
	 */
	@Query("SELECT o FROM ContaPagarParcela o WHERE o.excluido = false AND o.quitado = false AND (o.dataVencimento between :inicio and :fim) and (o.fornecedor.nome like :filtro or o.fornecedor.fantasia like :filtro or o.historico like :filtro) AND o.formaPagamento = :formaPagamento ORDER BY o.dataVencimento ASC")
	public List<ContaPagarParcela> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro,
			@Param("formaPagamento") FormaPagamento formaPagamento);

	/**
	 * Applies the filters of the first lista; SUM yields null, not zero, when no row matches.
	 */
	@Query("SELECT SUM(o.valorPendente) FROM ContaPagarParcela o WHERE o.excluido = false AND o.quitado = false AND (o.dataVencimento between :inicio and :fim) and (o.fornecedor.nome like :filtro or o.fornecedor.fantasia like :filtro or o.historico like :filtro)")
	public BigDecimal total(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

	/**
	 * Unlike the listings, this skips no deleted or settled rows. It counts installments whose
	 * cost center id or supplier id is 0.
	 */
	@Query("SELECT COUNT(o.id) FROM ContaPagarParcela o WHERE o.centroCusto.id = 0 OR o.fornecedor.id = 0")
	public Long quantidadeAtualizacoes();

	/**
	 * Returns the same rows that quantidadeAtualizacoes counts.
	 */
	@Query("SELECT o FROM ContaPagarParcela o WHERE o.centroCusto.id = 0 OR o.fornecedor.id = 0")
	public List<ContaPagarParcela> listaAtualizacoes();

}
