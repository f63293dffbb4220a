/*
 * Header data of a boleto return (bank, CNPJ, convenio and file date), set field by field through
 * setters. Every field starts null until its setter runs.
 */
package br.com.jalrira.financeiro.boleto.bean;

import java.io.Serializable;
import java.time.LocalDate;

public class BoletoRetornoHeader implements Serializable {

    private String banco;
    private String cnpj;
    private String convenio;
    private LocalDate dataArquivo;

    public void setBanco(String banco) {
        this.banco = banco;
    }

    public void setCnpj(String cnpj) {
        this.cnpj = cnpj;
    }

    public void setConvenio(String convenio) {
        this.convenio = convenio;
    }

    public void setDataArquivo(LocalDate dataArquivo) {
        this.dataArquivo = dataArquivo;
    }
}
