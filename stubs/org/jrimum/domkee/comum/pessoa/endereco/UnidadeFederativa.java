/* Stand-in for JRimum Domkee (org.jrimum.domkee, not served by any registry here): the Brazilian states, looked up by their two-letter sigla. */
package org.jrimum.domkee.comum.pessoa.endereco;

public enum UnidadeFederativa {

    AC, AL, AP, AM, BA, CE, DF, ES, GO, MA, MT, MS, MG, PA, PB, PR, PE, PI, RJ, RN, RS, RO, RR, SC, SP, SE, TO;

    public String getSigla() {
        return name();
    }

    /* null when the sigla is blank or names no state. */
    public static UnidadeFederativa valueOfSigla(String sigla) {
        if (sigla == null) {
            return null;
        }
        for (UnidadeFederativa uf : values()) {
            if (uf.name().equalsIgnoreCase(sigla.trim())) {
                return uf;
            }
        }
        return null;
    }
}
