/* Stand-in for JRimum Domkee (org.jrimum.domkee, not served by any registry here): postal address of a boleto's payer. */
package org.jrimum.domkee.comum.pessoa.endereco;

public class Endereco {

    private UnidadeFederativa uf;
    private String localidade;
    private CEP cep;
    private String bairro;
    private String logradouro;
    private String numero;

    public UnidadeFederativa getUF() {
        return uf;
    }

    public void setUF(UnidadeFederativa uf) {
        this.uf = uf;
    }

    public String getLocalidade() {
        return localidade;
    }

    public void setLocalidade(String localidade) {
        this.localidade = localidade;
    }

    public CEP getCep() {
        return cep;
    }

    public void setCep(CEP cep) {
        this.cep = cep;
    }

    public String getBairro() {
        return bairro;
    }

    public void setBairro(String bairro) {
        this.bairro = bairro;
    }

    public String getLogradouro() {
        return logradouro;
    }

    public void setLogradouro(String logradouro) {
        this.logradouro = logradouro;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }
}
