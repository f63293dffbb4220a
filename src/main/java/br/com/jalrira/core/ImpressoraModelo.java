package br.com.jalrira.core;

public enum ImpressoraModelo {
    A4("A4 / Jato de tinta / Laser", null),
    BEMATECH("Bematech (térmica)", "bematech"),
    ELGIN("Elgin (térmica)", "elgin"),
    TANCA("Tanca (térmica)", "tanca");

    private final String descricao;
    private final String marca;

    ImpressoraModelo(String descricao, String marca) {
        this.descricao = descricao;
        this.marca = marca;
    }

    /** Trecho do nome da impressora instalada, usado quando nenhum nome foi configurado. */
    public String getMarca() {
        return marca;
    }

    @Override
    public String toString() {
        return descricao;
    }
}
