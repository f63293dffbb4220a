/*
 * Lists the thermal receipt models for a sale. Each constant carries the label that getDescricao
 * and toString return, so COMPLETO_MENOR converts to "COMPLETO (MENOR)".
 */
package br.com.jalrira.estoque.modelo;

public enum VendaProdutoComprovanteTipo {
    COMPLETO_MAIOR("COMPLETO (MAIOR)"),
    COMPLETO_MENOR("COMPLETO (MENOR)"),
    SIMPLIFICADO("SIMPLIFICADO");

    private final String descricao;

    VendaProdutoComprovanteTipo(String descricao) {
        this.descricao = descricao;
    }

    public String getDescricao() {
        return descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
