/*
 * Spring Data JPA repository for MovimentacaoEntrada rows, declaring JPQL queries that list,
 * search, page, count and total them, plus one bulk update. Every list and sum query filters on
 * estornada = false, so reversed entries never appear in those results. Because the interface also
 * extends MovimentacaoEntradaRepositoryCustom, Spring Data joins these declared queries with the
 * hand-built relatorio from MovimentacaoEntradaRepositoryCustomImpl into one bean.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Modifying;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MovimentacaoEntradaRepository extends JpaRepository<MovimentacaoEntrada, Long>, MovimentacaoEntradaRepositoryCustom {
	
	/**
	 * Sorting by id after dataMovimento gives entries on the same date a fixed newest-first order.
	 */
	@Query("select o from MovimentacaoEntrada o "
			+ "where o.estornada = false "
			+ "order by o.dataMovimento desc, o.id desc")
	List<MovimentacaoEntrada> list();
	
	/**
	 * like matches by pattern only when the caller puts wildcards in valor: "%Silva%" finds any
	 * client name containing Silva, while a plain "Silva" matches only that exact name.
	 */
	@Query("select o from MovimentacaoEntrada o "
			+ "where o.estornada = false "
			+ "and o.cliente.nome like :valor "
			+ "order by o.cliente.nome asc, o.dataMovimento desc, o.id desc")
	List<MovimentacaoEntrada> pesquisa(@Param("valor") String valor);
	
	/**
	 * The Pageable sets offset and page size. Sorting is only by dataMovimento, so unlike list()
	 * there is no id tie-break for entries on the same date.
	 */
	@Query("select o from MovimentacaoEntrada o " 
			+ "WHERE o.estornada = false "
			+ "order by o.dataMovimento desc")
	List<MovimentacaoEntrada> list(Pageable page);
	
	/**
	 * Returns the non-reversed entries recorded against one installment, oldest first, so callers
	 * can see each payment made on it.
	 */
	@Query("select o from MovimentacaoEntrada o " 
			+ "WHERE o.estornada = false "
			+ "and o.contaReceberParcela.id = :parcelaId "
			+ "order by o.dataMovimento")
	List<MovimentacaoEntrada> listByContaReceberParcela(@Param("parcelaId") long parcelaId);

	/**
	 * BETWEEN includes both ends, so passing the same day as inicio and fim returns that whole
	 * day's entries for the client.
	 */
	@Query("SELECT o FROM MovimentacaoEntrada o WHERE o.estornada = false AND (o.dataMovimento between :inicio and :fim) and o.cliente.id = :clienteId ORDER BY o.dataMovimento DESC, o.cliente.nome")
	List<MovimentacaoEntrada> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("clienteId") Long clienteId);

	@Query("SELECT o FROM MovimentacaoEntrada o WHERE o.estornada = false AND (o.dataMovimento between :inicio and :fim) and o.cliente.nome like :filtro ORDER BY o.dataMovimento DESC, o.id DESC")
	List<MovimentacaoEntrada> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);
	
	/**
	 * Adds an exact match on formaPagamento to the name filter, so callers choose this overload
	 * only when a payment form is selected.
	 */
	@Query("SELECT o FROM MovimentacaoEntrada o WHERE o.estornada = false AND (o.dataMovimento between :inicio and :fim) and o.cliente.nome like :filtro and o.formaPagamento = :formaPagamento ORDER BY o.dataMovimento DESC, o.id DESC")
	List<MovimentacaoEntrada> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro, @Param("formaPagamento") FormaPagamento formaPagamento);
	
	/**
	 * SUM over no matching rows yields null rather than zero, so callers must handle a null
	 * BigDecimal.
	 */
	@Query("SELECT SUM(o.valorLiquido) FROM MovimentacaoEntrada o WHERE o.estornada = false AND (o.dataMovimento between :inicio and :fim) and o.cliente.nome like :filtro ORDER BY o.dataMovimento DESC, o.id DESC")
	BigDecimal totalLiquido(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

	/**
	 * total is summed here and valorLiquido in totalLiquido. The same filter therefore gives gross
	 * and net figures for the same set of entries.
	 */
	@Query("SELECT SUM(o.total) FROM MovimentacaoEntrada o WHERE o.estornada = false AND (o.dataMovimento between :inicio and :fim) and o.cliente.nome like :filtro ORDER BY o.dataMovimento DESC, o.id DESC")
	BigDecimal totalBruto(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);

	@Query("SELECT SUM(o.valorLiquido) FROM MovimentacaoEntrada o WHERE o.estornada = false AND (o.dataMovimento between :inicio and :fim) and o.cliente.nome like :filtro and o.formaPagamento = :formaPagamento  ORDER BY o.dataMovimento DESC, o.id DESC")
	BigDecimal totalLiquido(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro, @Param("formaPagamento") FormaPagamento formaPagamento);

	@Query("SELECT SUM(o.total) FROM MovimentacaoEntrada o WHERE o.estornada = false AND (o.dataMovimento between :inicio and :fim) and o.cliente.nome like :filtro and o.formaPagamento = :formaPagamento  ORDER BY o.dataMovimento DESC, o.id DESC")
	BigDecimal totalBruto(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro, @Param("formaPagamento") FormaPagamento formaPagamento);
	
	/**
	 * Counts every row, including reversed entries, unlike the other reads in this repository.
	 */
	@Query("select count(o.id) from MovimentacaoEntrada o")
	long count();
	
	@Query("SELECT o FROM MovimentacaoEntrada o WHERE o.estornada = false AND o.contaReceberParcela.contaReceber.id = :contaReceberId ORDER BY o.dataMovimento")
	List<MovimentacaoEntrada> listContaReceber(@Param("contaReceberId") Long contaReceberId);
	
	/**
	 * Counts the same rows that listContaReceber returns. It reaches the receivable through each
	 * entry's installment.
	 */
	@Query("SELECT COUNT(o.id) FROM MovimentacaoEntrada o WHERE o.estornada = false AND o.contaReceberParcela.contaReceber.id = :contaReceberId")
	Long quantidadeRecebimentos(@Param("contaReceberId") Long contaReceberId);
	
	@Query("UPDATE MovimentacaoEntrada o SET o.valorLiquido = o.total WHERE o.valorLiquido is null")
	@Modifying
	void atualizaValorLiquido();

	/**
	 * Lists the non-reversed entries of one cash session, movimentoCaixa, newest first.
	 */
	@Query("select o from MovimentacaoEntrada o "
			+ "where o.estornada = false "
			+ "and o.movimentoCaixa.id = :movimentoCaixaId "
			+ "order by o.dataMovimento desc, o.id desc")
	List<MovimentacaoEntrada> listaPorMovimentoCaixa(@Param("movimentoCaixaId") Long movimentoCaixaId);
	
}
