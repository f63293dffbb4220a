/*
 * Values for MateriaPrimaExtrato.tipo, saved as their names.
 */
package br.com.jalrira.estoque.modelo;

public enum MateriaPrimaExtratoTipo {

    CADASTRO,
    COMPRA,
    COMPRA_DELETE
}
