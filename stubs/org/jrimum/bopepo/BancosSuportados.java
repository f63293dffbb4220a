/* Stand-in for JRimum Bopepo (org.jrimum.bopepo, not served by any registry here): banks whose boletos can be drawn, by FEBRABAN code. */
package org.jrimum.bopepo;

import org.jrimum.domkee.financeiro.banco.febraban.Banco;

public enum BancosSuportados {

    BANCO_SANTANDER("033", "Banco Santander (Brasil) S.A.");

    private final String codigo;
    private final String nome;

    BancosSuportados(String codigo, String nome) {
        this.codigo = codigo;
        this.nome = nome;
    }

    public Banco create() {
        return new Banco(codigo, nome);
    }
}
