/*
 * Lists the twelve months in calendar order, each carrying its month number, 1 through 12,
 * returned by getValor.
 */
package br.com.jalrira.geral.modelo;

public enum Mes {
    JANEIRO(1),
    FEVEREIRO(2),
    MARCO(3),
    ABRIL(4),
    MAIO(5),
    JUNHO(6),
    JULHO(7),
    AGOSTO(8),
    SETEMBRO(9),
    OUTUBRO(10),
    NOVEMBRO(11),
    DEZEMBRO(12);

    private final Integer valor;

    private Mes(Integer valor) {
        this.valor = valor;
    }

    public Integer getValor() {
        return valor;
    }
}
