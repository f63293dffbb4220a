/*
 * Mutable holder for the strings impressora and conteudo, each null until set and stored exactly
 * as passed, without checks.
 */
package br.com.bravovan.print.form;

public class PrintForm {

    private String impressora;
    private String conteudo;

    public String getImpressora() {
        return this.impressora;
    }

    public String getConteudo() {
        return this.conteudo;
    }

    public void setImpressora(final String impressora) {
        this.impressora = impressora;
    }

    public void setConteudo(final String conteudo) {
        this.conteudo = conteudo;
    }

}
