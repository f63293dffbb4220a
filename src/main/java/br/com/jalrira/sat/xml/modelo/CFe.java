/*
 * Reads a CF-e SAT XML document from a DOM tree into immutable value objects, one per group of
 * infCFe. The constructor finds the infCFe element, then each nested class reads its own fields
 * through the static helpers at the bottom. These helpers match elements by local name, so they
 * work whether or not the parser is namespace-aware. A missing group still yields an object whose
 * fields are all null, so getter chains such as getEmit().getEnderEmit().getxMun() do not throw
 * for absent data.
 */
package br.com.jalrira.sat.xml.modelo;

import java.util.ArrayList;
import java.util.List;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * Leitura do XML de um CF-e SAT (leiaute do grupo infCFe) a partir do nó raiz do documento.
 * Os valores são devolvidos como texto, exatamente como estão no XML; grupos ou campos ausentes retornam null.
 */
public class CFe {

    private final InfCFe infCFe;

    public CFe(Node raiz) {
        // A non-element node such as a text node is swapped for its document's root element; a
        // Document itself has no owner document, so it is kept and searched below.
        if (raiz != null && raiz.getNodeType() != Node.ELEMENT_NODE && raiz.getOwnerDocument() != null) {
            raiz = raiz.getOwnerDocument().getDocumentElement();
        }
        // The root is used directly when it is infCFe; otherwise procura finds the first infCFe
        // descendant in document order, for example the child of a CFe root.
        Node inf = raiz != null && "infCFe".equals(nome(raiz)) ? raiz : procura(raiz, "infCFe");
        // Null input or a tree without infCFe ends here, so a constructed CFe always holds a
        // non-null InfCFe.
        if (inf == null) {
            throw new IllegalArgumentException("XML do CF-e inválido: grupo infCFe não encontrado.");
        }
        this.infCFe = new InfCFe(inf);
    }

    public InfCFe getInfCFe() {
        return infCFe;
    }

    public static class InfCFe {

        private final String id;
        private final Ide ide;
        private final Emit emit;
        private final Dest dest;
        /**
         * Filled in document order from every direct det child; empty when the coupon has none.
         */
        private final ArrayList<DetalhamentoProdutosCFe> det = new ArrayList<>();
        private final Total total;
        private final Pgto pgto;
        private final InfAdic infAdic;

        /**
         * Id comes from the attribute and is null when absent; each group is built from its first
         * matching direct child, even when that child is missing.
         */
        InfCFe(Node no) {
            this.id = atributo(no, "Id");
            this.ide = new Ide(filho(no, "ide"));
            this.emit = new Emit(filho(no, "emit"));
            this.dest = new Dest(filho(no, "dest"));
            for (Node d : filhos(no, "det")) {
                det.add(new DetalhamentoProdutosCFe(d));
            }
            this.total = new Total(filho(no, "total"));
            this.pgto = new Pgto(filho(no, "pgto"));
            this.infAdic = new InfAdic(filho(no, "infAdic"));
        }

        public String getId() {
            return id;
        }

        public Ide getIde() {
            return ide;
        }

        public Emit getEmit() {
            return emit;
        }

        public Dest getDest() {
            return dest;
        }

        public ArrayList<DetalhamentoProdutosCFe> getDet() {
            return det;
        }

        public Total getTotal() {
            return total;
        }

        public Pgto getPgto() {
            return pgto;
        }

        public InfAdic getInfAdic() {
            return infAdic;
        }
    }

    public static class Ide {

        private final String CNPJ;
        private final String signAC;
        private final String numeroCaixa;
        private final String nserieSAT;
        private final String nCFe;
        private final String dEmi;
        private final String hEmi;
        private final String assinaturaQRCODE;

        /**
         * dEmi and hEmi are kept as raw text; SatUtils.dateStringToLocalDate converts the yyyyMMdd
         * date.
         */
        Ide(Node no) {
            this.CNPJ = texto(no, "CNPJ");
            this.signAC = texto(no, "signAC");
            this.numeroCaixa = texto(no, "numeroCaixa");
            this.nserieSAT = texto(no, "nserieSAT");
            this.nCFe = texto(no, "nCFe");
            this.dEmi = texto(no, "dEmi");
            this.hEmi = texto(no, "hEmi");
            this.assinaturaQRCODE = texto(no, "assinaturaQRCODE");
        }

        public String getCNPJ() {
            return CNPJ;
        }

        public String getSignAC() {
            return signAC;
        }

        public String getNumeroCaixa() {
            return numeroCaixa;
        }

        public String getNserieSAT() {
            return nserieSAT;
        }

        public String getnCFe() {
            return nCFe;
        }

        public String getdEmi() {
            return dEmi;
        }

        public String gethEmi() {
            return hEmi;
        }

        public String getAssinaturaQRCODE() {
            return assinaturaQRCODE;
        }
    }

    public static class Emit {

        private final String CNPJ;
        private final String xNome;
        private final String xFant;
        private final EnderEmit enderEmit;
        private final String IE;
        private final String IM;

        Emit(Node no) {
            this.CNPJ = texto(no, "CNPJ");
            this.xNome = texto(no, "xNome");
            this.xFant = texto(no, "xFant");
            // Built even when enderEmit is absent, which gives an address with all fields null.
            this.enderEmit = new EnderEmit(filho(no, "enderEmit"));
            this.IE = texto(no, "IE");
            this.IM = texto(no, "IM");
        }

        public String getCNPJ() {
            return CNPJ;
        }

        public String getxNome() {
            return xNome;
        }

        public String getxFant() {
            return xFant;
        }

        public EnderEmit getEnderEmit() {
            return enderEmit;
        }

        public String getIE() {
            return IE;
        }

        public String getIM() {
            return IM;
        }
    }

    public static class EnderEmit {

        private final String xLgr;
        private final String nro;
        private final String xCpl;
        private final String xBairro;
        private final String xMun;

        EnderEmit(Node no) {
            this.xLgr = texto(no, "xLgr");
            this.nro = texto(no, "nro");
            this.xCpl = texto(no, "xCpl");
            this.xBairro = texto(no, "xBairro");
            this.xMun = texto(no, "xMun");
        }

        public String getxLgr() {
            return xLgr;
        }

        public String getNro() {
            return nro;
        }

        public String getxCpl() {
            return xCpl;
        }

        public String getxBairro() {
            return xBairro;
        }

        public String getxMun() {
            return xMun;
        }
    }

    public static class Dest {

        private final String CPF;
        private final String CNPJ;
        private final String xNome;

        /**
         * Both CPF and CNPJ are read; when neither is present both are null, and when dest is
         * missing xNome is null too.
         */
        Dest(Node no) {
            this.CPF = texto(no, "CPF");
            this.CNPJ = texto(no, "CNPJ");
            this.xNome = texto(no, "xNome");
        }

        public String getCPF() {
            return CPF;
        }

        public String getCNPJ() {
            return CNPJ;
        }

        public String getxNome() {
            return xNome;
        }
    }

    public static class Total {

        private final ICMSTot icmsTot;
        private final String vCFe;
        private final String vCFeLei12741;

        Total(Node no) {
            // vCFe and vCFeLei12741 are direct children of total, while vProd sits inside ICMSTot.
            this.icmsTot = new ICMSTot(filho(no, "ICMSTot"));
            this.vCFe = texto(no, "vCFe");
            this.vCFeLei12741 = texto(no, "vCFeLei12741");
        }

        public ICMSTot getICMSTot() {
            return icmsTot;
        }

        /** Valor total do CF-e (vCFe). */
        public String getValorCupom() {
            return vCFe;
        }

        public String getvCFeLei12741() {
            return vCFeLei12741;
        }
    }

    public static class ICMSTot {

        private final String vProd;

        ICMSTot(Node no) {
            this.vProd = texto(no, "vProd");
        }

        /** Valor total dos produtos (vProd). */
        public String getValorProdutos() {
            return vProd;
        }
    }

    public static class Pgto {

        private final List<MP> mp = new ArrayList<>();
        private final String vTroco;

        Pgto(Node no) {
            // One MP per payment element, in document order; vTroco is null when there is no
            // change field.
            for (Node m : filhos(no, "MP")) {
                mp.add(new MP(m));
            }
            this.vTroco = texto(no, "vTroco");
        }

        public List<MP> getMp() {
            return mp;
        }

        public String getvTroco() {
            return vTroco;
        }
    }

    public static class InfAdic {

        private final String infCpl;

        InfAdic(Node no) {
            String texto = texto(no, "infCpl");
            // The only field given an empty string as its default, so callers may print it without
            // a null check.
            this.infCpl = texto == null ? "" : texto;
        }

        public String getInfCpl() {
            return infCpl;
        }
    }

    // ---- leitura do DOM (independente de o parser tratar namespaces ou não)

    static String nome(Node no) {
        // getLocalName is non-null only with namespace-aware parsing; otherwise the prefix is cut
        // from the qualified name, so "ns:infCFe" becomes "infCFe".
        String nome = no.getLocalName();
        if (nome == null) {
            nome = no.getNodeName();
            int i = nome.indexOf(':');
            if (i >= 0) {
                nome = nome.substring(i + 1);
            }
        }
        return nome;
    }

    /**
     * Looks only at direct element children and returns the first match, so an element of the same
     * name deeper down is not found; a null parent gives null.
     */
    static Node filho(Node pai, String nome) {
        if (pai == null) {
            return null;
        }
        NodeList lista = pai.getChildNodes();
        for (int i = 0; i < lista.getLength(); i++) {
            Node no = lista.item(i);
            if (no.getNodeType() == Node.ELEMENT_NODE && nome.equals(nome(no))) {
                return no;
            }
        }
        return null;
    }

    /**
     * Same matching as filho, but collects all matches; the result is never null.
     */
    static List<Node> filhos(Node pai, String nome) {
        List<Node> retorno = new ArrayList<>();
        if (pai == null) {
            return retorno;
        }
        NodeList lista = pai.getChildNodes();
        for (int i = 0; i < lista.getLength(); i++) {
            Node no = lista.item(i);
            if (no.getNodeType() == Node.ELEMENT_NODE && nome.equals(nome(no))) {
                retorno.add(no);
            }
        }
        return retorno;
    }

    /**
     * Returns the first element child, skipping whitespace text and comments; null when there is
     * none or the parent is null.
     */
    static Node primeiroElemento(Node pai) {
        if (pai == null) {
            return null;
        }
        NodeList lista = pai.getChildNodes();
        for (int i = 0; i < lista.getLength(); i++) {
            if (lista.item(i).getNodeType() == Node.ELEMENT_NODE) {
                return lista.item(i);
            }
        }
        return null;
    }

    /**
     * Depth-first, pre-order search of descendants, not of raiz itself: for each element child it
     * tests the name, then recurses into that child before moving to the next sibling, and returns
     * the first hit.
     */
    static Node procura(Node raiz, String nome) {
        if (raiz == null) {
            return null;
        }
        NodeList lista = raiz.getChildNodes();
        for (int i = 0; i < lista.getLength(); i++) {
            Node no = lista.item(i);
            if (no.getNodeType() != Node.ELEMENT_NODE) {
                continue;
            }
            if (nome.equals(nome(no))) {
                return no;
            }
            Node encontrado = procura(no, nome);
            if (encontrado != null) {
                return encontrado;
            }
        }
        return null;
    }

    static String texto(Node pai, String nome) {
        Node no = filho(pai, nome);
        // getTextContent joins all descendant text and trim strips the surrounding spaces; an
        // empty element gives "" rather than null, which marks a field that is present but empty.
        return no == null ? null : no.getTextContent().trim();
    }

    static String atributo(Node no, String nome) {
        if (!(no instanceof Element)) {
            return null;
        }
        Element elemento = (Element) no;
        // getAttribute returns an empty string for an absent attribute, so hasAttribute is checked
        // to return null instead; null or non-element nodes also give null.
        return elemento.hasAttribute(nome) ? elemento.getAttribute(nome) : null;
    }
}
