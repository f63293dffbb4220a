/*
 * Declares a search over EntradaMateriaPrima and a matching total, which take the same date range,
 * deletion flag and supplier-name filter.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EntradaMateriaPrima;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface EntradaMateriaPrimaRepositoryCustom {

	List<EntradaMateriaPrima> pesquisa(final LocalDate inicio, final LocalDate fim, final Boolean excluida, final String filtro);

	BigDecimal totalPesquisa(final LocalDate inicio, final LocalDate fim, final Boolean excluida, final String filtro);

}
