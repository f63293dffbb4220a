/* Stand-in for JRimum Domkee (org.jrimum.domkee, not served by any registry here): a bank by its FEBRABAN code. */
package org.jrimum.domkee.financeiro.banco.febraban;

public class Banco {

    private final String codigo;
    private final String nome;

    public Banco(String codigo, String nome) {
        this.codigo = codigo;
        this.nome = nome;
    }

    public String getCodigo() {
        return codigo;
    }

    public String getNome() {
        return nome;
    }
}
