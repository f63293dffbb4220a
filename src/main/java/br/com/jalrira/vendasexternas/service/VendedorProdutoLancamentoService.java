/*
 * Declares list, save and delete operations for VendedorProdutoLancamento. salva receives a record
 * together with its VendedorProdutoLancamentoItem list and returns a VendedorProdutoLancamento.
 */
package br.com.jalrira.vendasexternas.service;

import br.com.jalrira.vendasexternas.modelo.VendedorProdutoLancamento;
import br.com.jalrira.vendasexternas.modelo.VendedorProdutoLancamentoItem;

import java.util.List;

public interface VendedorProdutoLancamentoService {
	
	public List<VendedorProdutoLancamento> list();
	
	public VendedorProdutoLancamento salva(VendedorProdutoLancamento lancamento, List<VendedorProdutoLancamentoItem> itens);
	
	public void delete(VendedorProdutoLancamento lancamento);
}
