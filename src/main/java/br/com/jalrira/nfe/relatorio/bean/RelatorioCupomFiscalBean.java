/*
 * Mutable row holder with no logic. A report reads its four properties through these getters, so
 * renaming a getter breaks the matching template field. The date and number are held as
 * preformatted text, and the total as BigDecimal.
 */
package br.com.jalrira.nfe.relatorio.bean;

import java.math.BigDecimal;

/**
 * Linha do relatório de cupons fiscais SAT (fiscal_sat.jasper).
 */
public class RelatorioCupomFiscalBean {

    private String cpfCnpj;
    private String data;
    private String numero;
    private BigDecimal total;

    public String getCpfCnpj() {
        return cpfCnpj;
    }

    public void setCpfCnpj(String cpfCnpj) {
        this.cpfCnpj = cpfCnpj;
    }

    public String getData() {
        return data;
    }

    public void setData(String data) {
        this.data = data;
    }

    public String getNumero() {
        return numero;
    }

    public void setNumero(String numero) {
        this.numero = numero;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }
}
