/*
 * Declares a filtered EntradaCTe listing and a matching value total, both keyed by a date range, a
 * deleted flag and a text filter.
 */
package br.com.jalrira.fiscal.repository;

import br.com.jalrira.fiscal.modelo.EntradaCTe;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface EntradaCTeRepositoryCustom {

	public List<EntradaCTe> pesquisa(LocalDate inicio, LocalDate fim, Boolean excluida, String filtro);

	public BigDecimal totalPesquisa(LocalDate inicio, LocalDate fim, Boolean excluida, String filtro);

}
