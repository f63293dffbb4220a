/*
 * Contract for reading a seller's product rows, their stock movements over a date range, and the
 * rows selected for synchronization.
 */
package br.com.jalrira.vendasexternas.service;

import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.geral.modelo.Vendedor;
import br.com.jalrira.vendasexternas.modelo.VendedorProduto;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoExtrato;

import java.time.LocalDate;
import java.util.List;

public interface VendedorProdutoService {
  List<VendedorProduto> list(Vendedor vendedor);
  /**
   * The implementation accepts a null produto and then returns movements for all of the seller's
   * products.
   */
  List<VendedorProdutoExtrato> extrato(final Vendedor vendedor, final Produto produto, final LocalDate dataInicial, final LocalDate dataFinal);
  List<VendedorProduto> listaSincronizar();
}
