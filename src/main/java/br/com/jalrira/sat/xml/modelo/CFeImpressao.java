package br.com.jalrira.sat.xml.modelo;

import org.w3c.dom.Node;

/**
 * CF-e SAT lido do XML autorizado para a impressão do extrato.
 */
public class CFeImpressao extends CFe {

    public CFeImpressao(Node raiz) {
        super(raiz);
    }
}
