/*
 * Repository for EntradaMateriaPrima that combines the search methods of
 * EntradaMateriaPrimaRepositoryCustom with a lookup by access key, SPED queries for a period and a
 * maintenance listing. The SPED and maintenance queries share one base filter: not deleted and
 * with a stored xml.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EntradaMateriaPrimaRepository
		extends JpaRepository<EntradaMateriaPrima, Long>, EntradaMateriaPrimaRepositoryCustom {

	/**
	 * Matches nfeChaveAcesso with like, adding no wildcards, among entries that are not deleted.
	 * It returns null when nothing matches, and Spring Data throws if several entries match.
	 */
	@Query("SELECT o FROM EntradaMateriaPrima o WHERE o.excluida = false AND o.nfeChaveAcesso like :chaveAcesso")
	EntradaMateriaPrima getByChaveAcesso(@Param("chaveAcesso") final String chaveAcesso);
	
	// SPED
	@Query("SELECT o FROM EntradaMateriaPrima o WHERE (o.dataEmissao between :dataInicio and :dataFim)" 
			+ " AND o.excluida = false AND o.xml is not null ORDER BY o.dataEmissao")
	List<EntradaMateriaPrima> listaSped(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim);
	
	/**
	 * Each supplier appears once for the period, because rows are grouped by supplier id.
	 */
	@Query("SELECT o.fornecedor FROM EntradaMateriaPrima o WHERE (o.dataEmissao between :dataInicio and :dataFim)" 
			+ " AND o.excluida = false AND o.xml is not null GROUP BY o.fornecedor.id")
	List<Fornecedor> listaSpedFornecedores(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim);
	
	/**
	 * Sums valorIcms over the same period and filter as listaSped. JPQL SUM returns null rather
	 * than zero when no entry matches.
	 */
	@Query("SELECT sum(o.valorIcms) FROM EntradaMateriaPrima o WHERE (o.dataEmissao between :dataInicio and :dataFim)" 
			+ " AND o.excluida = false AND o.xml is not null ORDER BY o.dataEmissao")
	BigDecimal valorIcmsSped(@Param("dataInicio") LocalDate dataInicio, @Param("dataFim") LocalDate dataFim);
	
	// MANUTENCAO
	@Query("SELECT o FROM EntradaMateriaPrima o WHERE o.excluida = false AND o.xml is not null ORDER BY o.dataEmissao")
	List<EntradaMateriaPrima> manutencao();
}
