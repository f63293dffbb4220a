/*
 * Kinds of cash session statement entry that MovimentoCaixaUtils.getExtrato records.
 */
package br.com.jalrira.financeiro.modelo;

public enum MovimentoCaixaExtratoTipo {
    ABERTURA,
    VENDA,
    RECEBIMENTO_EM_ABERTO,
    RECEBIMENTO_ESTORNO,
    PAGAMENTO,
    PAGAMENTO_ESTORNO,
    SANGRIA,
    SUPRIMENTO
}
