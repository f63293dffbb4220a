/*
 * Four ordering options for sale-item listings, with no fields or behaviour.
 */
package br.com.jalrira.estoque.bean;

public enum VendaProdutoItemOrderBy {

    DATA, DESCRICAO, MAIS_VENDIDOS, PERCENTUAL_VENDA;

}
