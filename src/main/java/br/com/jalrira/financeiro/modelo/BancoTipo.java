/*
 * Banks available for boletos. toString returns the display name instead of the constant name.
 */
package br.com.jalrira.financeiro.modelo;

public enum BancoTipo {

    SANTANDER("Santander");

    private final String descricao;

    BancoTipo(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
