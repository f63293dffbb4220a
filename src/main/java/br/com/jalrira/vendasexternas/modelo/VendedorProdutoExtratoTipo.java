/*
 * Kinds of stock-statement movement, persisted by name in VendedorProdutoExtrato.
 */
package br.com.jalrira.vendasexternas.modelo;

public enum VendedorProdutoExtratoTipo {
    LANCAMENTO,
    LANCAMENTO_DELETE,
    VENDA,
    VENDA_DELETE
}
