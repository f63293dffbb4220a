/*
 * Mutable holder for five string values (impressora, texto, codigoBarras, qrCode, footer), each
 * read and written through a plain getter and setter pair; every field stays null until its setter
 * runs.
 */
package br.com.bravovan.print.form;

public class PrintCupomForm {

    /**
     * No setter checks its argument, so null or empty strings are stored as given and returned
     * unchanged by the matching getter.
     */
    private String impressora;
    private String texto;
    private String codigoBarras;
    private String qrCode;
    private String footer;

    public String getImpressora() {
        return this.impressora;
    }

    public String getTexto() {
        return this.texto;
    }

    public String getCodigoBarras() {
        return codigoBarras;
    }

    public String getQrCode() {
        return qrCode;
    }

    public String getFooter() {
        return footer;
    }

    public void setImpressora(final String impressora) {
        this.impressora = impressora;
    }

    public void setTexto(final String texto) {
        this.texto = texto;
    }

    public void setCodigoBarras(final String codigoBarras) {
        this.codigoBarras = codigoBarras;
    }

    public void setQrCode(final String qrCode) {
        this.qrCode = qrCode;
    }

    public void setFooter(final String footer) {
        this.footer = footer;
    }

}
