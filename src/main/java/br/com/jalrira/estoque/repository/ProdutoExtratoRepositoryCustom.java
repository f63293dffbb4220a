/*
 * Declares the as-of-date stock lookup that ProdutoExtratoRepositoryCustomImpl implements.
 */
package br.com.jalrira.estoque.repository;

import br.com.jalrira.estoque.modelo.Produto;
import br.com.jalrira.estoque.modelo.ProdutoExtrato;

import java.time.LocalDate;

public interface ProdutoExtratoRepositoryCustom {

	public ProdutoExtrato inventario(LocalDate dataEstoque, Produto produto);


}
