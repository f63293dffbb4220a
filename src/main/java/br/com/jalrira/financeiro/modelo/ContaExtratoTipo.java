/*
 * Kinds of account statement entry that ContaExtratoUtils.create records.
 */
package br.com.jalrira.financeiro.modelo;

public enum ContaExtratoTipo {
    ABERTURA,
    RECEBIMENTO,
    PAGAMENTO,
    PAGAMENTO_ESTORNO,
    ENCERRAMENTO
}
