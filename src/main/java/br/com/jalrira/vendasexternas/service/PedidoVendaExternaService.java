/*
 * Declares the external-order operations: lookup by id, confirming, rejecting and deleting,
 * listing orders and their items, and date-range queries. Queries by seller return beans, while
 * queries by status flags and a search term return entities.
 */
package br.com.jalrira.vendasexternas.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.vendasexternas.bean.PedidoItemVendaExternaBean;
import br.com.jalrira.vendasexternas.bean.PedidoVendaExternaBean;
import br.com.jalrira.vendasexternas.modelo.PedidoItemVendaExterna;
import br.com.jalrira.vendasexternas.modelo.PedidoVendaExterna;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface PedidoVendaExternaService {

	PedidoVendaExterna get(Long id);

	PedidoVendaExterna confirma(PedidoVendaExterna pedido) throws MaximaException;

	PedidoVendaExterna rejeita(PedidoVendaExterna pedido) throws MaximaException;

	void exclui(PedidoVendaExterna pedido) throws MaximaException;

	List<PedidoVendaExterna> list();

	List<PedidoItemVendaExterna> itens(PedidoVendaExterna pedido);

	List<PedidoVendaExternaBean> lista(LocalDate dataInicial, LocalDate dataFinal, Vendedor vendedor);

	List<PedidoItemVendaExternaBean> listaItens(LocalDate dataInicial, LocalDate dataFinal, Vendedor vendedor);

	/**
	 * This lista overload is picked by its parameters: a date range, confirmed and rejected flags
	 * and a term. It returns entities rather than beans.
	 */
	List<PedidoVendaExterna> lista(LocalDate dataInicial, LocalDate dataFinal, Boolean confirmado, Boolean rejeitado,
			String termo);

	/**
	 * Takes exactly the same parameters as the entity lista overload above, so one set of filter
	 * values can be passed to both.
	 */
	BigDecimal totalLista(LocalDate dataInicial, LocalDate dataFinal, Boolean confirmado, Boolean rejeitado,
			String termo);

}
