/*
 * Names the two ways a return is settled: credit or cash back.
 */
package br.com.jalrira.estoque.modelo;

public enum DevolucaoTipo {

    GERAR_CREDITO,
    DEVOLVER_DINHEIRO
}
