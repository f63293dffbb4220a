/*
 * Two ordering options, DATA and PRODUTO, with no fields or behaviour.
 */
package br.com.jalrira.estoque.bean;

public enum EntradaProdutoItemOrderBy {
    DATA, PRODUTO;
}
