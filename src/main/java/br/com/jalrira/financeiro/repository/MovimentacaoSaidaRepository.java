/*
 * Declares the JPQL read queries over MovimentacaoSaida, which Spring Data turns into
 * implementations at runtime, on top of the CRUD methods from JpaRepository and those of
 * MovimentacaoSaidaRepositoryCustom. Every query except count() leaves out rows flagged estornada.
 */
package br.com.jalrira.financeiro.repository;

import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentacaoSaida;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.domain.Pageable;
import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface MovimentacaoSaidaRepository extends JpaRepository<MovimentacaoSaida, Long>, MovimentacaoSaidaRepositoryCustom {

	@Query("select o from MovimentacaoSaida o "
			+ "where o.estornada = false "
			+ "order by o.dataMovimento desc, o.id desc")
	List<MovimentacaoSaida> list();
	
	/**
	 * The caller must put any % wildcards in valor, since without them like matches the whole name
	 * exactly.
	 */
	@Query("select o from MovimentacaoSaida o "
			+ "where o.estornada = false "
			+ "and o.fornecedor.nome like :valor "
			
			+ "order by o.fornecedor.nome asc, o.dataMovimento desc, o.id desc")
	List<MovimentacaoSaida> pesquisa(@Param("valor") String valor);
	
	/**
	 * Limit and offset come from the Pageable. Unlike list(), rows on the same date get no id
	 * tie-break.
	 */
	@Query("select o from MovimentacaoSaida o " 
			+ "WHERE o.estornada = false "
			+ "order by o.dataMovimento desc")
	List<MovimentacaoSaida> list(Pageable page);

	/**
	 * between includes both ends, so a row dated exactly inicio or fim is returned.
	 */
	@Query("SELECT o FROM MovimentacaoSaida o WHERE o.estornada = false AND (o.dataMovimento between :inicio and :fim) and o.fornecedor.id = :fornecedorId ORDER BY o.dataMovimento DESC, o.fornecedor.nome ASC")
	List<MovimentacaoSaida> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("fornecedorId") Long fornecedorId);
	
	/**
	 * The one filter pattern is tested against both the supplier name and historico. The path
	 * through fornecedor is an inner join, so rows with no supplier never match.
	 */
	@Query("SELECT o FROM MovimentacaoSaida o WHERE o.estornada = false AND (o.dataMovimento between :inicio and :fim) and (o.fornecedor.nome like :filtro OR o.historico like :filtro) ORDER BY o.dataMovimento DESC, o.id DESC")
	List<MovimentacaoSaida> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);
	
	@Query("SELECT o FROM MovimentacaoSaida o WHERE o.estornada = false AND (o.dataMovimento between :inicio and :fim) and (o.fornecedor.nome like :filtro OR o.historico like :filtro) AND o.formaPagamento = :formaPagamento ORDER BY o.dataMovimento DESC, o.id DESC")
	List<MovimentacaoSaida> lista(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro, @Param("formaPagamento") FormaPagamento formaPagamento);	

	/**
	 * In JPQL, sum over zero matching rows gives null rather than zero, so callers get null for an
	 * empty period.
	 */
	@Query("SELECT sum(o.total) FROM MovimentacaoSaida o WHERE o.estornada = false AND (o.dataMovimento between :inicio and :fim) and (o.fornecedor.nome like :filtro OR o.historico like :filtro)")
	BigDecimal total(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim, @Param("filtro") String filtro);	
	
	/**
	 * Counts every row, reversed ones included.
	 */
	@Query("select count(o.id) from MovimentacaoSaida o")
	long count();
	
}
