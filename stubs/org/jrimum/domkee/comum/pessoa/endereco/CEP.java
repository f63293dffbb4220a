/* Stand-in for JRimum Domkee (org.jrimum.domkee, not served by any registry here): CEP of an address, kept as its digits. */
package org.jrimum.domkee.comum.pessoa.endereco;

public class CEP {

    private final String cep;

    public CEP(String cep) {
        this.cep = cep == null ? "" : cep.replaceAll("\\D", "");
    }

    public String getCep() {
        return cep;
    }
}
