/*
 * Declares the date-range and text search over BaixaProduto that Spring Data merges into
 * BaixaProdutoRepository.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.BaixaProduto;

import java.time.LocalDate;
import java.util.List;

public interface BaixaProdutoRepositoryCustom {

	List<BaixaProduto> pesquisa(final LocalDate inicio, final LocalDate fim, final Boolean excluida, final String filtro);
}
