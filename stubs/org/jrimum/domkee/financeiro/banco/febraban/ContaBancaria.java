/* Stand-in for JRimum Domkee (org.jrimum.domkee, not served by any registry here): the beneficiary's bank account (bank, branch, account, carteira). */
package org.jrimum.domkee.financeiro.banco.febraban;

public class ContaBancaria {

    private final Banco banco;
    private NumeroDaConta numeroDaConta;
    private Carteira carteira;
    private Agencia agencia;

    public ContaBancaria(Banco banco) {
        this.banco = banco;
    }

    public Banco getBanco() {
        return banco;
    }

    public NumeroDaConta getNumeroDaConta() {
        return numeroDaConta;
    }

    public void setNumeroDaConta(NumeroDaConta numeroDaConta) {
        this.numeroDaConta = numeroDaConta;
    }

    public Carteira getCarteira() {
        return carteira;
    }

    public void setCarteira(Carteira carteira) {
        this.carteira = carteira;
    }

    public Agencia getAgencia() {
        return agencia;
    }

    public void setAgencia(Agencia agencia) {
        this.agencia = agencia;
    }
}
