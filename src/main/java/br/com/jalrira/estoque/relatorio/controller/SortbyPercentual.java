/*
 * Orders items by percentual, largest first.
 */
package br.com.jalrira.estoque.relatorio.controller;

import br.com.jalrira.estoque.bean.VendaProdutoItemBean;

import java.util.Comparator;

class SortbyPercentual implements Comparator<VendaProdutoItemBean> {

    @Override
    public int compare(VendaProdutoItemBean o1, VendaProdutoItemBean o2) {
        // The arguments are swapped in compareTo, so higher percentages sort earlier.
        return o2.getPercentual().compareTo(o1.getPercentual());
    }

}
