/* Stand-in for JRimum Domkee (org.jrimum.domkee, not served by any registry here): kind of document a boleto collects, with its "espécie" sigla. */
package org.jrimum.domkee.financeiro.banco.febraban;

public enum TipoDeTitulo {

    FAT_FATURA("FAT");

    private final String sigla;

    TipoDeTitulo(String sigla) {
        this.sigla = sigla;
    }

    public String getSigla() {
        return sigla;
    }
}
