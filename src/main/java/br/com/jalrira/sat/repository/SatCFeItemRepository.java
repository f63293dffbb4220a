/*
 * Spring Data repository reading SatCFeItem rows, either one coupon's items or items whose parent
 * coupon was issued within a period; two period queries return raw column arrays rather than
 * entities, one totalled per product.
 */
package br.com.jalrira.sat.repository;

import br.com.jalrira.sat.modelo.SatCFeItem;

import java.time.LocalDate;
import java.util.List;

import org.springframework.data.jpa.repository.JpaRepository;
import org.springframework.data.jpa.repository.Query;
import org.springframework.data.repository.query.Param;
import org.springframework.stereotype.Repository;

@Repository
public interface SatCFeItemRepository extends JpaRepository<SatCFeItem, Long> {

	/**
	 * Filters through the cfe association's id and keeps item id order.
	 */
	@Query("SELECT o FROM SatCFeItem o WHERE o.cfe.id = :cupomId ORDER BY o.id")
	List<SatCFeItem> listaPorCupom(@Param("cupomId") Long cupomId);

	/**
	 * JPQL BETWEEN includes both the inicio and fim dates.
	 */
	@Query("SELECT o FROM SatCFeItem o " + "WHERE (o.cfe.dataEmissao between :inicio and :fim)" + " ORDER BY o.descricao")
	List<SatCFeItem> listaPorPeriodo(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim);

	/**
	 * Each Object[] holds six values in select order: product name, quantity, unit price, item
	 * total, issue date, coupon number.
	 */
	@Query("SELECT o.produto.nome, o.quantidade, o.valorUnitario, o.valorTotalItem, o.cfe.dataEmissao, o.cfe.numeroCupom " + "FROM SatCFeItem o " + "WHERE (o.cfe.dataEmissao between :inicio and :fim)" + " ORDER BY o.descricao")
	List<Object[]> listaPorPeriodoBean(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim);

	/**
	 * Groups by product id, summing quantity and item total and averaging unit price; rows sort by
	 * category name, then product name.
	 */
	@Query("SELECT o.produto.nome, sum(o.quantidade), avg(o.valorUnitario), sum(o.valorTotalItem), o.cfe.dataEmissao, o.cfe.numeroCupom, o.produto.codigo, o.cson, o.produto.categoriaProduto.nome " + "FROM SatCFeItem o " + "WHERE (o.cfe.dataEmissao between :inicio and :fim)"
			+ " GROUP BY o.produto.id ORDER BY o.produto.categoriaProduto.nome, o.produto.nome ASC")
	List<Object[]> listaPorPeriodoAgrupado(@Param("inicio") LocalDate inicio, @Param("fim") LocalDate fim);
}
