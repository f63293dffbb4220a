/*
 * Orders sale items by their product's category name using String.compareTo, so ordering is
 * case-sensitive and a null link throws NullPointerException.
 */
package br.com.jalrira.estoque.bean;

import br.com.jalrira.estoque.modelo.VendaProdutoItem;

import java.util.Comparator;

public class VendaProdutoItemComparator implements Comparator<VendaProdutoItem> {

    @Override
    public int compare(VendaProdutoItem o1, VendaProdutoItem o2) {
        return o1.getProduto().getCategoriaProduto().getNome().compareTo(o2.getProduto().getCategoriaProduto().getNome());
    }

}
