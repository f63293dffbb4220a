package br.com.jalrira.sat.xml.modelo;

import org.w3c.dom.Node;

/**
 * Meio de pagamento (grupo pgto/MP) do CF-e SAT.
 */
public class MP {

    private final String cMP;
    private final String vMP;

    public MP(Node no) {
        this.cMP = CFe.texto(no, "cMP");
        this.vMP = CFe.texto(no, "vMP");
    }

    public String getcMP() {
        return cMP;
    }

    public String getvMP() {
        return vMP;
    }
}
