/*
 * Mutable name/value pair for a receipt within a cash movement. It can be built empty and filled
 * through setters, or in one step with the two-argument constructor. The no-argument constructor
 * leaves both fields null.
 */
package br.com.jalrira.financeiro.bean;

import java.math.BigDecimal;

public class MovimentoCaixaRecebimentoBean {

    private String nome;
    private BigDecimal valor;

    public MovimentoCaixaRecebimentoBean() {
    }

    public MovimentoCaixaRecebimentoBean(String nome, BigDecimal valor) {
        this.nome = nome;
        this.valor = valor;
    }

    public String getNome() {
        return nome;
    }

    public void setNome(String nome) {
        this.nome = nome;
    }

    public BigDecimal getValor() {
        return valor;
    }

    public void setValor(BigDecimal valor) {
        this.valor = valor;
    }
}
