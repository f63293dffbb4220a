/* Stand-in for JRimum Domkee (org.jrimum.domkee, not served by any registry here): the boleto's payer (sacado): name, CPF/CNPJ and addresses. */
package org.jrimum.domkee.financeiro.banco.febraban;

import java.util.ArrayList;
import java.util.List;

import org.jrimum.domkee.comum.pessoa.endereco.Endereco;

public class Sacado {

    private final String nome;
    private final String cprf;
    private final List<Endereco> enderecos = new ArrayList<>();

    public Sacado(String nome, String cprf) {
        this.nome = nome;
        this.cprf = cprf;
    }

    public String getNome() {
        return nome;
    }

    public String getCprf() {
        return cprf;
    }

    public void addEndereco(Endereco endereco) {
        enderecos.add(endereco);
    }

    public List<Endereco> getEnderecos() {
        return enderecos;
    }
}
