/*
 * Declares two searches over external orders that take the same arguments: a date range, a
 * confirmado flag, an excluido flag and a name filter. One returns the matching orders and the
 * other returns the sum of their totals.
 */
package br.com.jalrira.vendasexternas.repository;

import br.com.jalrira.vendasexternas.modelo.PedidoVendaExterna;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface PedidoVendaExternaRepositoryCustom {

    // Pesquisar dados no período
    List<PedidoVendaExterna> pesquisa(LocalDate inicio, LocalDate fim, Boolean confirmado, Boolean excluido, String filtro);

    // Totalizar pesquisa
    BigDecimal totalPesquisa(LocalDate inicio, LocalDate fim, Boolean confirmado, Boolean excluido, String filtro);
}
