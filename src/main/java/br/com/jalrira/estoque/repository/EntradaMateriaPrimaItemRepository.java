/*
 * Spring Data repository for raw-material entry items that adds JPQL queries and a custom report
 * fragment to the standard CRUD methods. Every query keeps only items with ativo true and excluido
 * false. The Sped-named listings also need the parent entry to have a non-null xml, to not be
 * excluida and to have a dataEmissao within an inclusive date range.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EntradaMateriaPrimaItem;
import br.com.jalrira.estoque.modelo.MateriaPrima;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface EntradaMateriaPrimaItemRepository
		extends JpaRepository<EntradaMateriaPrimaItem, Long>, EntradaMateriaPrimaItemRepositoryCustom {

	/**
	 * Returns the active, non-deleted items of a single entry, with the highest id first.
	 */
	@Query("SELECT o FROM EntradaMateriaPrimaItem o WHERE o.ativo = true AND o.excluido = false AND"
			+ " o.entradaMateriaPrima.id = :entradaMateriaPrimaId " + " ORDER BY o.id DESC")
	List<EntradaMateriaPrimaItem> lista(@Param("entradaMateriaPrimaId") final long entradaMateriaPrimaId);

	/**
	 * Grouping by the item's own unidade returns each distinct unit text once, even when it
	 * appears on many items.
	 */
	@Query("SELECT o.unidade FROM EntradaMateriaPrimaItem o WHERE o.ativo = true AND o.excluido = false"
			+ " AND (o.entradaMateriaPrima.dataEmissao between :dataInicio and :dataFim) AND o.entradaMateriaPrima.excluida = false"
			+ " AND o.entradaMateriaPrima.xml is not null GROUP BY o.unidade")
	List<String> listaSpedTipoUnidade(@Param("dataInicio") LocalDate dataInicio,
			@Param("dataFim") LocalDate dataFim);
	
	/**
	 * Grouping by materiaPrima.id makes each raw material appear once, however many qualifying
	 * items reference it.
	 */
	@Query("SELECT o.materiaPrima FROM EntradaMateriaPrimaItem o WHERE o.ativo = true AND o.excluido = false"
			+ " AND (o.entradaMateriaPrima.dataEmissao between :dataInicio and :dataFim) AND o.entradaMateriaPrima.excluida = false"
			+ " AND o.entradaMateriaPrima.xml is not null GROUP BY o.materiaPrima.id")
	List<MateriaPrima> listaSpedMateriaPrima(@Param("dataInicio") LocalDate dataInicio,
			@Param("dataFim") LocalDate dataFim);
	
	/**
	 * Reads the unit symbol from the raw material's registered unit, not from the item's unidade
	 * column that listaSpedTipoUnidade uses.
	 */
	@Query("SELECT o.materiaPrima.unidade.sigla FROM EntradaMateriaPrimaItem o WHERE o.ativo = true AND o.excluido = false"
			+ " AND (o.entradaMateriaPrima.dataEmissao between :dataInicio and :dataFim) AND o.entradaMateriaPrima.excluida = false"
			+ " AND o.entradaMateriaPrima.xml is not null GROUP BY o.materiaPrima.unidade.sigla")
	List<String> listaSpedMateriaPrimaUnidades(@Param("dataInicio") LocalDate dataInicio,
			@Param("dataFim") LocalDate dataFim);

	/**
	 * Each Object[] row holds cst, cfopFiscal, aliquotaIcms, then the sums at indexes 3 to 9, with
	 * csosn at index 10. Index 8 sums quantidade * precoCusto - baseCalculoIcms. Example: items (2
	 * × 10, base 15) and (1 × 5, base 5) give (20-15)+(5-5)=5.
	 */
	@Query("SELECT o.cst, o.cfopFiscal, o.aliquotaIcms, sum(o.totalCusto), sum(o.baseCalculoIcms), "
			+ " sum(o.valorIcms), sum(o.baseCalculoIcmsST), sum(o.valorIcmsST), "
			+ "sum(o.quantidade * o.precoCusto  - o.baseCalculoIcms), sum(o.valorIpi), o.csosn"
			+ " FROM EntradaMateriaPrimaItem o"
			+ " WHERE o.ativo = true AND o.excluido = false AND o.entradaMateriaPrima.id = :entradaMateriaPrimaId"
			+ " GROUP BY o.cst, o.cfopFiscal, o.aliquotaIcms")
	List<Object[]> listaSpedRegistro190(@Param("entradaMateriaPrimaId") long entradaMateriaPrimaId);
	
}
