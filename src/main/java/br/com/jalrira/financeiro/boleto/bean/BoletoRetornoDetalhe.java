/*
 * Holds one detail entry of a boleto return: document number, due date, value, interest, discount,
 * total and receipt date. Each field starts null and is filled through its own setter, so a partly
 * read entry simply keeps nulls in the fields not yet set.
 */
package br.com.jalrira.financeiro.boleto.bean;

import java.io.Serializable;
import java.math.BigDecimal;
import java.time.LocalDate;

public class BoletoRetornoDetalhe implements Serializable {

    private String numeroDocumento;
    private LocalDate dataVencimento;
    private BigDecimal valor;
    private BigDecimal juros;
    private BigDecimal desconto;
    /**
     * Kept independently of valor, juros and desconto. Nothing in this class checks that they add
     * up to it.
     */
    private BigDecimal total;
    private LocalDate dataRecebimento;

    public String getNumeroDocumento() {
        return numeroDocumento;
    }

    public void setNumeroDocumento(String numeroDocumento) {
        this.numeroDocumento = numeroDocumento;
    }

    public void setDataVencimento(LocalDate dataVencimento) {
        this.dataVencimento = dataVencimento;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }

    public BigDecimal getJuros() {
        return juros;
    }

    public void setJuros(BigDecimal juros) {
        this.juros = juros;
    }

    public void setDesconto(BigDecimal desconto) {
        this.desconto = desconto;
    }

    public BigDecimal getTotal() {
        return total;
    }

    public void setTotal(BigDecimal total) {
        this.total = total;
    }

    public LocalDate getDataRecebimento() {
        return dataRecebimento;
    }

    public void setDataRecebimento(LocalDate dataRecebimento) {
        this.dataRecebimento = dataRecebimento;
    }
}
