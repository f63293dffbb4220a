/*
 * Declares the date-range and text search for EstoqueBalanco that
 * EstoqueBalancoRepositoryCustomImpl implements.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.EstoqueBalanco;

import java.time.LocalDate;
import java.util.List;

public interface EstoqueBalancoRepositoryCustom {

	public List<EstoqueBalanco> pesquisa(LocalDate dtIni, LocalDate dtFin, Boolean excluido, String filtro);

}
