/* Stand-in for JRimum Domkee (org.jrimum.domkee, not served by any registry here): bank branch number and check digit. */
package org.jrimum.domkee.financeiro.banco.febraban;

public class Agencia {

    private final Integer codigo;
    private final String digitoVerificador;

    public Agencia(Integer codigo, String digitoVerificador) {
        this.codigo = codigo;
        this.digitoVerificador = digitoVerificador;
    }

    public Integer getCodigo() {
        return codigo;
    }

    public String getDigitoVerificador() {
        return digitoVerificador;
    }
}
