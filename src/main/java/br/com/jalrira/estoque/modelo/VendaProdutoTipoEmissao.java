/*
 * Origin of a sale's issue, each with the label returned by getDescricao and toString, e.g.
 * EXTERNA shows as "VENDA EXTERNA".
 */
package br.com.jalrira.estoque.modelo;

public enum VendaProdutoTipoEmissao {
    PEDIDO_VENDA("PEDIDO DE VENDA"),
    EXTERNA("VENDA EXTERNA");

    private final String descricao;

    VendaProdutoTipoEmissao(String descricao) {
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
