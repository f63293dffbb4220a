/*
 * Serializable row holder for the birthday report: each instance carries display-ready strings for
 * one person, and a list of them sorts by comparing the birth-date strings as plain text.
 */
package br.com.jalrira.geral.relatorio.controller;

import java.io.Serializable;

public class AniversarianteBean implements Serializable, Comparable<AniversarianteBean> {

    private String cliente;
    private String aniversariante;
    private String dataNascimento;
    private String telefone;
    private String celular1;

    public AniversarianteBean() {
    }

    /**
     * The argument order differs from the field order: the first argument fills aniversariante and
     * the second fills cliente, so callers must pass the person's name first.
     */
    public AniversarianteBean(
            String aniversariante,
            String cliente,
            String dataAniversario,
            String telefone,
            String celular1) {

        this.aniversariante = aniversariante;
        this.cliente = cliente;
        this.dataNascimento = dataAniversario;
        this.telefone = telefone;
        this.celular1 = celular1;
    }



    @Override
    public int compareTo(AniversarianteBean o) {
        // This compares the birth dates as text, not as dates. With the dd-MM-yyyy text the
        // birthday report builds, the day comes first, so "05-03-1990" sorts before "12-03-1985".
        // Both dates must be non-null, or the comparison throws a NullPointerException.
        return dataNascimento.compareTo(o.dataNascimento);
    }

    public String getCliente() {
        return cliente;
    }

    public String getAniversariante() {
        return aniversariante;
    }

    public String getDataNascimento() {
        return dataNascimento;
    }

    public String getTelefone() {
        return telefone;
    }

    public String getCelular1() {
        return celular1;
    }

    public void setCliente(final String cliente) {
        this.cliente = cliente;
    }

    public void setAniversariante(final String aniversariante) {
        this.aniversariante = aniversariante;
    }

    public void setDataNascimento(final String dataNascimento) {
        this.dataNascimento = dataNascimento;
    }

    public void setTelefone(final String telefone) {
        this.telefone = telefone;
    }

    public void setCelular1(final String celular1) {
        this.celular1 = celular1;
    }

}
