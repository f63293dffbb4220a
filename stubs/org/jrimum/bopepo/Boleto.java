/* Stand-in for JRimum Bopepo (org.jrimum.bopepo, not served by any registry here): a boleto: its título plus the payment place and the extra texts/images a template may show. */
package org.jrimum.bopepo;

import java.awt.Image;
import java.util.HashMap;
import java.util.Map;

import org.jrimum.domkee.financeiro.banco.febraban.Titulo;

public class Boleto {

    private final Titulo titulo;
    private String localPagamento;
    private Map<String, String> textosExtras = new HashMap<>();
    private Map<String, Image> imagensExtras = new HashMap<>();

    public Boleto(Titulo titulo) {
        this.titulo = titulo;
    }

    public Titulo getTitulo() {
        return titulo;
    }

    public String getLocalPagamento() {
        return localPagamento;
    }

    public void setLocalPagamento(String localPagamento) {
        this.localPagamento = localPagamento;
    }

    public Map<String, String> getTextosExtras() {
        return textosExtras;
    }

    public void setTextosExtras(Map<String, String> textosExtras) {
        this.textosExtras = textosExtras == null ? new HashMap<>() : textosExtras;
    }

    public Map<String, Image> getImagensExtras() {
        return imagensExtras;
    }

    public void setImagensExtras(Map<String, Image> imagensExtras) {
        this.imagensExtras = imagensExtras == null ? new HashMap<>() : imagensExtras;
    }
}
