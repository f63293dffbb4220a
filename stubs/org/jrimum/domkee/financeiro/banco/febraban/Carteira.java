/* Stand-in for JRimum Domkee (org.jrimum.domkee, not served by any registry here): collection portfolio (carteira) code. */
package org.jrimum.domkee.financeiro.banco.febraban;

public class Carteira {

    private final Integer codigo;

    public Carteira(Integer codigo) {
        this.codigo = codigo;
    }

    public Integer getCodigo() {
        return codigo;
    }
}
