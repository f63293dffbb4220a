/* Stand-in for JRimum Domkee (org.jrimum.domkee, not served by any registry here): the boleto's beneficiary (cedente): name and CPF/CNPJ. */
package org.jrimum.domkee.financeiro.banco.febraban;

public class Cedente {

    private final String nome;
    private final String cprf;

    public Cedente(String nome, String cprf) {
        this.nome = nome;
        this.cprf = cprf;
    }

    public String getNome() {
        return nome;
    }

    public String getCprf() {
        return cprf;
    }
}
