package br.com.jalrira.core.print;

import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.core.ImpressoraModelo;

/**
 * Formatação dos textos impressos conforme o modelo de impressora configurado:
 * comandos ESC/POS nas térmicas e texto simples nas impressoras comuns (A4).
 */
public class MaximaPrinter {

    private final ImpressoraModelo modelo;

    public MaximaPrinter(ImpressoraModelo modelo) {
        this.modelo = modelo;
    }

    private boolean isTermica() {
        return modelo != null && modelo != ImpressoraModelo.A4;
    }

    public String iniciaImpressao() {
        return isTermica() ? ESCPrinter.iniciaImpressao() : "";
    }

    public String finalizaImpressao() {
        return isTermica() ? ESCPrinter.FINAL_IMPRESSAO : "\f";
    }

    public String negrita(String texto) {
        return isTermica() ? ESCPrinter.negrita(texto) : texto;
    }

    public String getLinhaSimples48Colunas() {
        return ESCPrinter.LINHA;
    }
}
