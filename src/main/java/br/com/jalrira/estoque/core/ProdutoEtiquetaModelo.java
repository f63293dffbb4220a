/*
 * Lists the product label layouts the user can choose, each paired with its display text. toString
 * returns that text, so a list or combo box of these constants shows the descriptions rather than
 * the identifiers. Code that needs the identifier itself, for example to store the choice, has to
 * use name().
 */
package br.com.jalrira.estoque.core;

public enum ProdutoEtiquetaModelo {
    Etiqueta_40_30_1("40 x 30 mm - 1 coluna"),
    Etiqueta_50_30_1("50 x 30 mm - 1 coluna"),
    Etiqueta_50_30_SEM_PRECO("50 x 30 mm - 1 coluna (sem preço)"),
    Etiqueta_50_30_2("50 x 30 mm - 2 colunas"),
    Etiqueta_60_30_1("60 x 30 mm - 1 coluna"),
    Etiqueta_60_40_1("60 x 40 mm - 1 coluna"),
    Etiqueta_60_40_1_PARCELADO("60 x 40 mm - 1 coluna (parcelado)"),
    Etiqueta_gondola("Gôndola"),
    Etiqueta_gondola_35("Gôndola 35 mm"),
    Etiqueta_33_55_2("Roupa 33 x 55 mm - 2 colunas"),
    Etiqueta_50_75_2("Roupa 50 x 75 mm - 2 colunas"),
    Etiqueta_50_75_2_INVERTIDA("Roupa 50 x 75 mm - 2 colunas (invertida)"),
    Etiqueta_50_75_1("Roupa 50 x 75 mm - 1 coluna"),
    Etiqueta_33_18_3("33 x 18 mm - 3 colunas"),
    Etiqueta_33_18_3_SEM_PRECO("33 x 18 mm - 3 colunas (sem preço)"),
    Etiqueta_joia("Joia"),
    Etiqueta_25_15_4("25 x 15 mm - 4 colunas"),
    Personalizada("Personalizada");

    private final String descricao;

    ProdutoEtiquetaModelo(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
