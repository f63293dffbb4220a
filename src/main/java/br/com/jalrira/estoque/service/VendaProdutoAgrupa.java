/*
 * Merges sale items (VendaProdutoItem) and quote items (OrcamentoItem) that share a product id and
 * unit price into one line each, summing quantity and total. Both static methods use the same
 * algorithm: a linear scan of the merged list for every input item. The first occurrence therefore
 * fixes each merged line's position and id.
 */
package br.com.jalrira.estoque.service;

import br.com.jalrira.estoque.modelo.OrcamentoItem;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;

import java.util.ArrayList;
import java.util.List;

public class VendaProdutoAgrupa {

	/**
	 * Input items are not changed: the first item with a key is copied into a new object, and
	 * later matches add into that copy. Example: (product 1, price 5, qty 2, total 10), (product
	 * 1, price 5.00, qty 3, total 15) and (product 1, price 6, qty 1, total 6) become two lines,
	 * qty 5 total 25 and qty 1 total 6. compareTo treats 5 and 5.00 as equal. An empty list gives
	 * an empty list.
	 */
	public static List<VendaProdutoItem> agrupa(List<VendaProdutoItem> itemList) {

		List<VendaProdutoItem> listAgrupado = new ArrayList<>();
		// Varro todos os itens
		for (VendaProdutoItem im : itemList) {

			boolean existe = false;
			for (VendaProdutoItem i : listAgrupado) {

				// Se já existir o produto no agrupador
				if (im.getProduto().getId().equals(i.getProduto().getId())
						&& (im.getPrecoUnitario().compareTo(i.getPrecoUnitario()) == 0)) {

					// Only quantidade and precoTotal accumulate; descricao, unidade and observacao
					// keep the first occurrence's values.
					i.setQuantidade(i.getQuantidade().add(im.getQuantidade()));
					i.setPrecoTotal(i.getPrecoTotal().add(im.getPrecoTotal()));
					existe = true;
					break;
				}
			}
			if (!existe) {
				VendaProdutoItem i = new VendaProdutoItem();

				i.setId(im.getId());
				i.setVendaProduto(im.getVendaProduto());
				i.setDescricao(im.getDescricao());
				i.setPrecoUnitario(im.getPrecoUnitario());
				i.setProduto(im.getProduto());
				i.setQuantidade(im.getQuantidade());
				i.setPrecoTotal(im.getPrecoTotal());
				i.setUnidade(im.getUnidade());
				i.setDescricao(im.getDescricao());
				i.setObservacao(im.getObservacao());

				listAgrupado.add(i);
			}
		}
		return listAgrupado;
	}

	/**
	 * Same merge as agrupa, applied to OrcamentoItem and copying orcamento instead of
	 * vendaProduto.
	 */
	public static List<OrcamentoItem> agrupaOrcamento(List<OrcamentoItem> itemList) {

		List<OrcamentoItem> listAgrupado = new ArrayList<>();
		// Varro todos os itens
		for (OrcamentoItem im : itemList) {

			boolean existe = false;
			for (OrcamentoItem i : listAgrupado) {

				// Se já existir o produto no agrupador
				if (im.getProduto().getId().equals(i.getProduto().getId())
						&& (im.getPrecoUnitario().compareTo(i.getPrecoUnitario()) == 0)) {

					i.setQuantidade(i.getQuantidade().add(im.getQuantidade()));
					i.setPrecoTotal(i.getPrecoTotal().add(im.getPrecoTotal()));
					existe = true;
					break;
				}
			}
			if (!existe) {
				OrcamentoItem i = new OrcamentoItem();

				i.setId(im.getId());
				i.setOrcamento(im.getOrcamento());
				i.setDescricao(im.getDescricao());
				i.setPrecoUnitario(im.getPrecoUnitario());
				i.setProduto(im.getProduto());
				i.setQuantidade(im.getQuantidade());
				i.setPrecoTotal(im.getPrecoTotal());
				i.setUnidade(im.getUnidade());
				i.setDescricao(im.getDescricao());
				i.setObservacao(im.getObservacao());

				listAgrupado.add(i);
			}
		}
		return listAgrupado;
	}

}
