/*
 * Builds the data for one item of the CF-e from its DOM node. The item constructor reads the nItem
 * attribute and passes the prod and imposto child nodes to the nested Prod and Imposto. Imposto in
 * turn passes its ICMS, PIS and COFINS children to their own classes, so each constructor works
 * only on the node it is given. Every value is stored as the text the CFe helpers return, with no
 * numeric parsing, in final fields set once during construction.
 */
package br.com.jalrira.sat.xml.modelo;

import org.w3c.dom.Node;

/**
 * Item (grupo det) do CF-e SAT: produto e impostos.
 */
public class DetalhamentoProdutosCFe {

    private final String nItem;
    private final Prod prod;
    private final Imposto imposto;

    /**
     * All parsing is done here, eagerly and top-down, so the getters only hand back stored values
     * and never touch the DOM again.
     */
    public DetalhamentoProdutosCFe(Node no) {
        this.nItem = CFe.atributo(no, "nItem");
        this.prod = new Prod(CFe.filho(no, "prod"));
        this.imposto = new Imposto(CFe.filho(no, "imposto"));
    }

    public String getNItem() {
        return nItem;
    }

    public Prod getProd() {
        return prod;
    }

    public Imposto getImposto() {
        return imposto;
    }

    public static class Prod {

        private final String cProd;
        private final String xProd;
        private final String NCM;
        private final String CFOP;
        private final String uCom;
        private final String qCom;
        private final String vUnCom;
        private final String vProd;
        private final String vDesc;
        private final String vItem;

        /**
         * Each value is looked up by tag name with CFe.texto and kept as a string, so quantities
         * and amounts such as qCom or vItem keep the exact decimal text of the XML.
         */
        Prod(Node no) {
            this.cProd = CFe.texto(no, "cProd");
            this.xProd = CFe.texto(no, "xProd");
            this.NCM = CFe.texto(no, "NCM");
            this.CFOP = CFe.texto(no, "CFOP");
            this.uCom = CFe.texto(no, "uCom");
            this.qCom = CFe.texto(no, "qCom");
            this.vUnCom = CFe.texto(no, "vUnCom");
            this.vProd = CFe.texto(no, "vProd");
            this.vDesc = CFe.texto(no, "vDesc");
            this.vItem = CFe.texto(no, "vItem");
        }

        public String getcProd() {
            return cProd;
        }

        public String getxProd() {
            return xProd;
        }

        public String getNCM() {
            return NCM;
        }

        public String getCFOP() {
            return CFOP;
        }

        public String getuCom() {
            return uCom;
        }

        public String getqCom() {
            return qCom;
        }

        public String getvUnCom() {
            return vUnCom;
        }

        public String getvProd() {
            return vProd;
        }

        public String getvDesc() {
            return vDesc;
        }

        public String getvItem() {
            return vItem;
        }
    }

    public static class Imposto {

        private final String vItem12741;
        private final ICMS icms;
        private final PIS pis;
        private final COFINS cofins;

        Imposto(Node no) {
            // vItem12741 is read directly from the imposto node, not from any of the tax subgroups
            // below it.
            this.vItem12741 = CFe.texto(no, "vItem12741");
            this.icms = new ICMS(CFe.filho(no, "ICMS"));
            this.pis = new PIS(CFe.filho(no, "PIS"));
            this.cofins = new COFINS(CFe.filho(no, "COFINS"));
        }

        public String getvItem12741() {
            return vItem12741;
        }

        public ICMS getICMS() {
            return icms;
        }

        public PIS getPIS() {
            return pis;
        }

        public COFINS getCOFINS() {
            return cofins;
        }
    }

    /**
     * Grupo ICMS do item: lê o subgrupo informado (ICMS00, ICMS40, ICMSSN102 ou ICMSSN900).
     */
    public static class ICMS {

        private final String orig;
        private final String CST;
        private final String CSOSN;

        /**
         * The ICMS node wraps a single variant subgroup whose tag depends on the tax situation.
         * The constructor therefore reads from the node that CFe.primeiroElemento returns instead
         * of naming the subgroup. Orig, CST and CSOSN are all looked up on that same node whatever
         * the variant, so each field holds whatever CFe.texto yields when the variant lacks that
         * tag.
         */
        ICMS(Node no) {
            Node grupoNo = CFe.primeiroElemento(no);
            this.orig = CFe.texto(grupoNo, "Orig");
            this.CST = CFe.texto(grupoNo, "CST");
            this.CSOSN = CFe.texto(grupoNo, "CSOSN");
        }

        public String getOrig() {
            return orig;
        }

        public String getCST() {
            return CST;
        }

        public String getCSOSN() {
            return CSOSN;
        }
    }

    /**
     * Grupo PIS do item: lê o subgrupo informado (PISAliq, PISQtde, PISNT, PISSN ou PISOutr).
     */
    public static class PIS {

        private final String CST;

        /**
         * Same variant pattern as ICMS: the subgroup comes from CFe.primeiroElemento and only its
         * CST is kept.
         */
        PIS(Node no) {
            Node grupoNo = CFe.primeiroElemento(no);
            this.CST = CFe.texto(grupoNo, "CST");
        }

        public String getCST() {
            return CST;
        }
    }

    /**
     * Grupo COFINS do item: lê o subgrupo informado (COFINSAliq, COFINSQtde, COFINSNT, COFINSSN ou COFINSOutr).
     */
    public static class COFINS {

        private final String CST;

        /**
         * Same variant pattern as PIS: only the CST of the one subgroup found is kept.
         */
        COFINS(Node no) {
            Node grupoNo = CFe.primeiroElemento(no);
            this.CST = CFe.texto(grupoNo, "CST");
        }

        public String getCST() {
            return CST;
        }
    }
}
