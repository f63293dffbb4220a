/*
 * Kinds of sale, each carrying the uppercase label that getDescricao and toString both return,
 * e.g. CONSIGNADO prints as "CONSIGNADO".
 */
package br.com.jalrira.estoque.modelo;

public enum VendaProdutoTipo {
    VENDA_DIRETA("VENDA DIRETA"),
    CONDICIONAL("CONDICIONAL"),
    CONSIGNADO("CONSIGNADO");

    private final String descricao;

    VendaProdutoTipo(String descricao) {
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
