/*
 * Report queries over sale items that return untyped Object[] rows, whose column layout is set by
 * the implementing class. Each is filtered by a date range and an invoiced flag, plus an optional
 * client, seller or category.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.bean.VendaProdutoItemOrderBy;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.geral.modelo.Vendedor;

import java.time.LocalDate;
import java.util.List;

public interface VendaProdutoItemRepositoryCustom {

    List<Object[]> relatorio(LocalDate dataInicio, LocalDate dataFim, Boolean faturado, Cliente cliente, Vendedor vendedor,
                             CategoriaProduto categoriaProduto, Boolean brinde, VendaProdutoItemOrderBy orderBy);

	List<Object[]> relatorioAgrupado(LocalDate dataInicio, LocalDate dataFim, Boolean faturado, Vendedor vendedor);

	List<Object[]> relatorioAgrupadoCliente(LocalDate dataInicio, LocalDate dataFim, Boolean faturado, Cliente cliente);
}
