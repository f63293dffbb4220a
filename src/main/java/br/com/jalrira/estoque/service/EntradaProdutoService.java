/*
 * Declares the operations for product purchase entries: lookup by id, saving an entry with its
 * items, excluding an entry, filtered listings with their total, and queries by product, by cash
 * movement and by supplier for reports.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.core.MaximaException;
import br.com.jalrira.estoque.bean.EntradaProdutoItemOrderBy;
import br.com.jalrira.estoque.bean.RelatorioEntradaProdutoItemBean;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.EntradaProduto;
import br.com.jalrira.estoque.modelo.EntradaProdutoItem;
import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.geral.modelo.Fornecedor;

import java.math.BigDecimal;
import java.time.LocalDate;
import java.util.List;

public interface EntradaProdutoService {

  EntradaProduto getById(Long id);

  /**
   * Takes the header together with its item list and reports business failures through
   * MaximaException.
   */
  EntradaProduto salva(EntradaProduto entradaProduto, List<EntradaProdutoItem> itens) throws MaximaException;

  EntradaProduto delete(EntradaProduto entradaProduto) throws MaximaException;

  List<EntradaProduto> lista(LocalDate inicio, LocalDate fim, Boolean excluida, String filtro);

  List<EntradaProduto> listaPorProduto(Produto produto);

  /**
   * Gives the total of the entries linked to the given cash movement.
   */
  BigDecimal totalPorCaixa(MovimentoCaixa movimentoCaixa);

  BigDecimal totalLista(LocalDate inicio, LocalDate fim, Boolean excluida, String filtro);

  List<EntradaProdutoItem> listItens(EntradaProduto entradaProduto);

  List<EntradaProduto> relatorio(LocalDate inicio, LocalDate fim, Fornecedor fornecedor);

  /**
   * Item report filtered by period, supplier and product category, with optional grouping by
   * product and a chosen ordering.
   */
  List<RelatorioEntradaProdutoItemBean> relatorioProdutos(LocalDate inicio, LocalDate fim, Fornecedor fornecedor,
      CategoriaProduto categoriaProduto, Boolean agruparProdutos, EntradaProdutoItemOrderBy orderBy);

}
