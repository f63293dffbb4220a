/*
 * Action codes that PermissaoControle constants list as allowed on their screens, statically
 * imported there.
 */
package br.com.jalrira.administrativo.modelo;

public enum PermissaoControleAcao {
    ADD,
    EDIT,
    DELETE,
    CANCELAR,
    RECEBIMENTO,
    PAGAMENTO,
    BOLETO_EMITIR,
    CAIXA_ABRIR,
    CAIXA_SUPRIMENTO,
    CAIXA_SANGRIA,
    CAIXA_IMPRIMIR,
    NFE_EMITIR,
    NFE_IMPRIMIR,
    NFE_CORRECAO,
    NFE_CANCELAR
}
