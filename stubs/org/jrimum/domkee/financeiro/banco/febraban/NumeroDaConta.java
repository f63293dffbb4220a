/* Stand-in for JRimum Domkee (org.jrimum.domkee, not served by any registry here): account (beneficiary code) number and check digit. */
package org.jrimum.domkee.financeiro.banco.febraban;

public class NumeroDaConta {

    private final Integer codigoDaConta;
    private final String digitoDaConta;

    public NumeroDaConta(Integer codigoDaConta, String digitoDaConta) {
        this.codigoDaConta = codigoDaConta;
        this.digitoDaConta = digitoDaConta;
    }

    public Integer getCodigoDaConta() {
        return codigoDaConta;
    }

    public String getDigitoDaConta() {
        return digitoDaConta;
    }
}
