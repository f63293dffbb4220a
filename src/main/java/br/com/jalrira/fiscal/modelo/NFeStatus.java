/*
 * Four states, each carrying a Portuguese label that toString returns, so UI controls showing the
 * enum display the label rather than the constant name.
 */
package br.com.jalrira.fiscal.modelo;

/**
 * Situação da NF-e / NFC-e no sistema.
 */
public enum NFeStatus {

    EM_DIGITACAO("Em digitação"),
    ENVIADA("Enviada"),
    AUTORIZADA("Autorizada"),
    CANCELADA("Cancelada");

    private final String descricao;

    NFeStatus(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
