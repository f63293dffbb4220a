package br.com.jalrira.food.modelo;

/**
 * Como se calcula o preço de uma pizza de vários sabores.
 */
public enum TipoPrecoPizza {

    MAIOR_PRECO("Maior preço entre os sabores"),
    MEDIA_PRECOS("Média dos preços dos sabores");

    private final String descricao;

    TipoPrecoPizza(String descricao) {
        this.descricao = descricao;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
