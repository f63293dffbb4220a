/*
 * Lists the A4 receipt layouts for a sale. Each constant carries the label that both getDescricao
 * and toString return, so MEIA_FOLHA shows as "MEIA FOLHA".
 */
package br.com.jalrira.estoque.modelo;

public enum VendaProdutoComprovanteA4Tipo {
    FOLHA_INTEIRA("FOLHA INTEIRA"),
    MEIA_FOLHA("MEIA FOLHA"),
    FOLHA_INTEIRA_RECIBO_ENTREGA("FOLHA INTEIRA COM RECIBO DE ENTREGA"),
    PERSONALIZADO("PERSONALIZADO");

    private final String descricao;

    VendaProdutoComprovanteA4Tipo(String descricao) {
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
