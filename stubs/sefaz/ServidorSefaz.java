/* Stand-in for SEFAZ: the NF-e/NFC-e web services of homologação of SP (homologacao.nfe.fazenda.sp.gov.br,
 * homologacao.nfce.fazenda.sp.gov.br) and of the national environment (hom.nfe.fazenda.gov.br) that the nfe library
 * (WSFacade) calls over SOAP/HTTPS with the client certificate: authorisation (enviNFe), batch result (consReciNFe),
 * consult by key (consSitNFe), events (envEvento: cancellation, CC-e, recipient manifestation), number-range void
 * (inutNFe), service status (consStatServ) and distribution (distDFeInt, documents of the folder "distribuicao").
 * Every answer is computed from the request and from what it recorded (in memory). scripts/sefaz.sh makes its files.
 * Start: java -cp target/classes sefaz.ServidorSefaz [pasta, padrão C:/Maxima/sefaz/] */
package sefaz;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsParameters;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.Key;
import java.security.KeyStore;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLParameters;
import javax.net.ssl.TrustManagerFactory;
import javax.xml.crypto.AlgorithmMethod;
import javax.xml.crypto.KeySelector;
import javax.xml.crypto.KeySelectorResult;
import javax.xml.crypto.XMLCryptoContext;
import javax.xml.crypto.dsig.XMLSignature;
import javax.xml.crypto.dsig.XMLSignatureFactory;
import javax.xml.crypto.dsig.dom.DOMValidateContext;
import javax.xml.crypto.dsig.keyinfo.KeyInfo;
import javax.xml.crypto.dsig.keyinfo.X509Data;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.transform.TransformerFactory;
import javax.xml.transform.dom.DOMSource;
import javax.xml.transform.stream.StreamResult;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.Node;

public class ServidorSefaz {

    private static final String NFE = "http://www.portalfiscal.inf.br/nfe";
    private static final ZoneId FUSO = ZoneId.of("America/Sao_Paulo");

    private final File pasta;
    private final X509Certificate ac;
    private final HttpsServer servidor;
    /** chave autorizada → {nProt, digVal, dhRecbto, verAplic}; canceladas, eventos (chave+tipo+seq), inutilizados (CNPJ|mod|serie|nNF). */
    private final Map<String, String[]> notas = new ConcurrentHashMap<>();
    /**
     * Every record lives only in these in-memory collections, so a restart forgets all
     * authorizations, events and inutilizações, and a key authorized before is then accepted again
     * instead of drawing 204, unlike SEFAZ, which keeps them.
     */
    private final Set<String> canceladas = ConcurrentHashMap.newKeySet();
    private final Set<String> eventos = ConcurrentHashMap.newKeySet();
    private final Set<String> inutilizados = ConcurrentHashMap.newKeySet();
    private final Map<String, String> lotes = new ConcurrentHashMap<>();
    private final AtomicLong sequencia = new AtomicLong();

    public static void main(String[] args) throws Exception {
        inicia(args.length > 0 ? args[0] : "C:/Maxima/sefaz/");
        System.out.println("SEFAZ (substituta) em https://127.0.0.1:443/");
    }

    /** Inicia o servidor em 127.0.0.1:443 com o certificado servidor.p12 e a AC (ca.crt) da pasta. */
    public static ServidorSefaz inicia(String pasta) throws Exception {
        return new ServidorSefaz(new File(pasta));
    }

    private ServidorSefaz(File pasta) throws Exception {
        this.pasta = pasta;
        try (InputStream in = new FileInputStream(new File(pasta, "ca.crt"))) {
            this.ac = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(in);
        }
        KeyStore chaves = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(pasta, "servidor.p12"))) {
            chaves.load(in, "changeit".toCharArray());
        }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(chaves, "changeit".toCharArray());
        KeyStore confianca = KeyStore.getInstance("PKCS12");
        confianca.load(null, null);
        confianca.setCertificateEntry("ac", ac);
        TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        tmf.init(confianca);
        SSLContext ssl = SSLContext.getInstance("TLS");
        ssl.init(kmf.getKeyManagers(), tmf.getTrustManagers(), null);
        servidor = HttpsServer.create(new InetSocketAddress("127.0.0.1", 443), 0);
        servidor.setHttpsConfigurator(new HttpsConfigurator(ssl) {
            @Override
            public void configure(HttpsParameters params) {
                SSLParameters p = ssl.getDefaultSSLParameters();
                p.setNeedClientAuth(true); // como a SEFAZ: só atende quem apresenta certificado (da AC)
                params.setSSLParameters(p);
            }
        });
        servidor.createContext("/", this::atende);
        servidor.start();
    }

    public void para() {
        servidor.stop(0);
    }

    private void atende(HttpExchange troca) throws IOException {
        String tipo = String.valueOf(troca.getRequestHeaders().getFirst("Content-Type"));
        boolean soap12 = tipo.contains("soap+xml");
        String host = String.valueOf(troca.getRequestHeaders().getFirst("Host"));
        int codigo = 200;
        String corpo;
        try {
            Document pedido = le(troca.getRequestBody().readAllBytes());
            Element dados = (Element) pedido.getElementsByTagNameNS("*", "nfeDadosMsg").item(0);
            Element msg = filho(dados);
            String wsdl = dados.getNamespaceURI();
            // One server answers every host, and only the verAplic text tells SP NF-e, SP NFC-e
            // and the national environment apart. Any service is therefore answered on any host,
            // whereas SEFAZ serves distribution and recipient manifestation only in the national
            // environment.
            String ret = responde(msg, host.contains("nfce") ? "SP_NFCE_PL009_V400" : host.contains("fazenda.gov.br") ? "AN_1.5.0" : "SP_NFE_PL009_V4");
            if (msg.getLocalName().equals("distDFeInt")) {
                corpo = "<nfeDistDFeInteresseResponse xmlns=\"" + wsdl + "\"><nfeDistDFeInteresseResult>" + ret + "</nfeDistDFeInteresseResult></nfeDistDFeInteresseResponse>";
            } else {
                String nome = msg.getLocalName().equals("consSitNFe") ? "nfeConsultaNFResult" : "nfeResultMsg";
                corpo = "<" + nome + " xmlns=\"" + wsdl + "\">" + ret + "</" + nome + ">";
            }
        } catch (Exception ex) {
            codigo = 500;
            corpo = soap12 ? "<env:Fault><env:Code><env:Value>env:Receiver</env:Value></env:Code><env:Reason><env:Text xml:lang=\"pt\">" + ex + "</env:Text></env:Reason></env:Fault>"
                    : "<env:Fault><faultcode>env:Server</faultcode><faultstring>" + ex + "</faultstring></env:Fault>";
        }
        byte[] resposta = ("<?xml version=\"1.0\" encoding=\"UTF-8\"?><env:Envelope xmlns:env=\""
                + (soap12 ? "http://www.w3.org/2003/05/soap-envelope" : "http://schemas.xmlsoap.org/soap/envelope/")
                + "\"><env:Body>" + corpo + "</env:Body></env:Envelope>").getBytes(StandardCharsets.UTF_8);
        troca.getResponseHeaders().set("Content-Type", (soap12 ? "application/soap+xml" : "text/xml") + "; charset=utf-8");
        troca.sendResponseHeaders(codigo, resposta.length);
        try (OutputStream out = troca.getResponseBody()) {
            out.write(resposta);
        }
    }

    private String responde(Element msg, String verAplic) throws Exception {
        String cab = "<tpAmb>" + texto(msg, "tpAmb") + "</tpAmb><verAplic>" + verAplic + "</verAplic>";
        switch (msg.getLocalName()) {
            case "enviNFe": {
                StringBuilder prot = new StringBuilder();
                for (Element nfe : elementos(msg, "NFe")) {
                    prot.append(autoriza(nfe, verAplic));
                }
                // Unlike SEFAZ, an asynchronous batch is judged at once and its protocols are
                // stored under the receipt, so consReciNFe never answers 105 (batch still in
                // processing).
                if ("0".equals(texto(msg, "indSinc"))) { // assíncrono: recibo, resultado na consulta do lote
                    String recibo = "35" + String.format("%013d", sequencia.incrementAndGet());
                    lotes.put(recibo, prot.toString());
                    return ret("retEnviNFe", "4.00", cab + status("103", "Lote recebido com sucesso") + "<cUF>35</cUF><dhRecbto>" + agora()
                            + "</dhRecbto><infRec><nRec>" + recibo + "</nRec><tMed>1</tMed></infRec>");
                }
                return ret("retEnviNFe", "4.00", cab + status("104", "Lote processado") + "<cUF>35</cUF><dhRecbto>" + agora() + "</dhRecbto>" + prot);
            }
            case "consReciNFe": {
                String prot = lotes.get(texto(msg, "nRec"));
                return ret("retConsReciNFe", "4.00", cab + "<nRec>" + texto(msg, "nRec") + "</nRec>"
                        + (prot == null ? status("106", "Lote não localizado") : status("104", "Lote processado"))
                        + "<cUF>35</cUF><dhRecbto>" + agora() + "</dhRecbto>" + (prot == null ? "" : prot));
            }
            case "consSitNFe": {
                String chave = texto(msg, "chNFe");
                String[] nota = notas.get(chave);
                // A cancelled key answers 101 but carries only its authorization protNFe, without
                // the cancellation event that the real consult also returns.
                String situacao = nota == null ? status("217", "Rejeição: NF-e não consta na base de dados da SEFAZ")
                        : canceladas.contains(chave) ? status("101", "Cancelamento de NF-e homologado") : status("100", "Autorizado o uso da NF-e");
                return ret("retConsSitNFe", "4.00", cab + situacao + "<cUF>" + chave.substring(0, 2) + "</cUF><dhRecbto>" + agora()
                        + "</dhRecbto><chNFe>" + chave + "</chNFe>" + (nota == null ? "" : protocolo(chave, "100", "Autorizado o uso da NF-e", nota)));
            }
            case "envEvento": {
                StringBuilder retornos = new StringBuilder();
                String orgao = "";
                for (Element evento : elementos(msg, "evento")) {
                    orgao = texto(evento, "cOrgao");
                    retornos.append(evento(evento, verAplic));
                }
                return ret("retEnvEvento", "1.00", "<idLote>" + texto(msg, "idLote") + "</idLote>" + cab + "<cOrgao>" + orgao + "</cOrgao>"
                        + status("128", "Lote de Evento Processado") + retornos);
            }
            case "inutNFe":
                return ret("retInutNFe", "4.00", inutiliza(msg, cab));
            case "consStatServ":
                return ret("retConsStatServ", "4.00", cab + status("107", "Serviço em Operação") + "<cUF>" + texto(msg, "cUF")
                        + "</cUF><dhRecbto>" + agora() + "</dhRecbto><tMed>1</tMed>");
            case "distDFeInt":
                return distribui(msg, cab);
            default:
                throw new IllegalArgumentException("Serviço não atendido: " + msg.getLocalName());
        }
    }

    /** Autoriza uma NF-e/NFC-e: chave (dígito e campos), assinatura, ambiente, número inutilizado e duplicidade. */
    private String autoriza(Element nfe, String verAplic) throws Exception {
        Element inf = filho(nfe);
        String chave = inf.getAttribute("Id").replaceFirst("^NFe", "");
        String dhEmi = texto(inf, "dhEmi");
        String campos = texto(inf, "cUF") + dhEmi.substring(2, 4) + dhEmi.substring(5, 7) + texto(primeiro(inf, "emit"), "CNPJ")
                + texto(inf, "mod") + zeros(texto(inf, "serie"), 3) + zeros(texto(inf, "nNF"), 9) + texto(inf, "tpEmis")
                + texto(inf, "cNF") + texto(inf, "cDV");
        String[] nota = notas.get(chave);
        String[] novo = {null, texto(nfe, "DigestValue"), agora(), verAplic};
        String cStat, motivo;
        // Only these checks run, in this order; the schema and the many other SEFAZ rules are not
        // validated, so an NF-e the real service would reject can be authorized here.
        if (!chave.matches("\\d{44}") || digito(chave.substring(0, 43)) != chave.charAt(43) - '0') {
            cStat = "253"; motivo = "Rejeição: Digito Verificador da chave de acesso composta inválida";
        } else if (!chave.equals(campos)) {
            cStat = "502"; motivo = "Rejeição: Erro na Chave de Acesso - Campo Id não corresponde à concatenação dos campos correspondentes";
        } else if (!assinado(nfe)) {
            cStat = "297"; motivo = "Rejeição: Assinatura difere do calculado";
        } else if (!"2".equals(texto(inf, "tpAmb"))) {
            cStat = "252"; motivo = "Rejeição: Ambiente informado diverge do Ambiente de recebimento";
        } else if (nota != null) {
            cStat = "204"; motivo = "Rejeição: Duplicidade de NF-e [nProt:" + nota[0] + "]";
        } else if (inutilizados.contains(numero(chave))) {
            cStat = "206"; motivo = "Rejeição: NF-e já está inutilizada na Base de dados da SEFAZ";
        } else {
            cStat = "100"; motivo = "Autorizado o uso da NF-e";
            novo[0] = protocolo();
            notas.put(chave, novo);
        }
        return protocolo(chave, cStat, motivo, novo);
    }

    private static String protocolo(String chave, String cStat, String motivo, String[] nota) {
        return "<protNFe versao=\"4.00\"><infProt><tpAmb>2</tpAmb><verAplic>" + nota[3] + "</verAplic><chNFe>" + chave + "</chNFe><dhRecbto>"
                + nota[2] + "</dhRecbto>" + (nota[0] == null ? "" : "<nProt>" + nota[0] + "</nProt>") + "<digVal>" + nota[1] + "</digVal>"
                + status(cStat, motivo) + "</infProt></protNFe>";
    }

    /** Evento: cancelamento (110111), carta de correção (110110) e manifestação do destinatário (2102xx). */
    private String evento(Element evento, String verAplic) throws Exception {
        Element inf = filho(evento);
        String chave = texto(inf, "chNFe");
        String tipo = texto(inf, "tpEvento");
        String seq = texto(inf, "nSeqEvento");
        boolean conhecida = notas.containsKey(chave) || distribuidos().stream().anyMatch(d -> chave.equals(chave(d)));
        String cStat = "135", motivo = "Evento registrado e vinculado a NF-e", nProt = null;
        if (!assinado(evento)) {
            cStat = "297"; motivo = "Rejeição: Assinatura difere do calculado";
        } else if (!chave.matches("\\d{44}") || digito(chave.substring(0, 43)) != chave.charAt(43) - '0') {
            cStat = "236"; motivo = "Rejeição: Chave de Acesso com dígito verificador inválido";
        } else if (tipo.startsWith("1101") ? !notas.containsKey(chave) : !conhecida) {
            cStat = "494"; motivo = "Rejeição: Chave de Acesso inexistente";
        } else if (eventos.contains(chave + tipo + seq) || (tipo.startsWith("2102") && eventos.stream().anyMatch(e -> e.startsWith(chave + tipo)))) {
            cStat = "573"; motivo = "Rejeição: Duplicidade de evento";
        } else if (tipo.startsWith("1101") && canceladas.contains(chave)) {
            cStat = "218"; motivo = "Rejeição: NF-e já está cancelada na base de dados da SEFAZ";
        } else if (tipo.equals("110111") && !notas.get(chave)[0].equals(texto(inf, "nProt"))) {
            cStat = "222"; motivo = "Rejeição: Protocolo de Autorização de Uso difere do cadastrado";
        } else if (!tipo.equals("110111") && !tipo.equals("110110") && !tipo.startsWith("2102")) {
            cStat = "490"; motivo = "Rejeição: Tipo do evento não atendido";
        } else {
            nProt = protocolo();
            eventos.add(chave + tipo + seq);
            if (tipo.equals("110111")) {
                canceladas.add(chave);
            }
        }
        return "<retEvento versao=\"1.00\"><infEvento><tpAmb>" + texto(inf, "tpAmb") + "</tpAmb><verAplic>" + verAplic + "</verAplic><cOrgao>"
                + texto(inf, "cOrgao") + "</cOrgao>" + status(cStat, motivo) + "<chNFe>" + chave + "</chNFe><tpEvento>" + tipo + "</tpEvento><xEvento>"
                + texto(inf, "descEvento") + "</xEvento><nSeqEvento>" + seq + "</nSeqEvento><dhRegEvento>" + agora() + "</dhRegEvento>"
                + (nProt == null ? "" : "<nProt>" + nProt + "</nProt>") + "</infEvento></retEvento>";
    }

    /** Inutilização de uma faixa de números: recusada se algum número foi autorizado ou já inutilizado. */
    private String inutiliza(Element msg, String cab) throws Exception {
        Element inf = filho(msg);
        String cnpj = texto(inf, "CNPJ"), mod = texto(inf, "mod"), serie = texto(inf, "serie");
        int ini = Integer.parseInt(texto(inf, "nNFIni")), fim = Integer.parseInt(texto(inf, "nNFFin"));
        Set<String> faixa = new HashSet<>();
        for (int n = ini; n <= fim; n++) {
            faixa.add(cnpj + "|" + mod + "|" + Integer.parseInt(serie) + "|" + n);
        }
        String cStat = "102", motivo = "Inutilização de número homologado", nProt = null;
        if (!assinado(msg)) {
            cStat = "297"; motivo = "Rejeição: Assinatura difere do calculado";
        } else if (notas.keySet().stream().anyMatch(c -> faixa.contains(numero(c)))) {
            cStat = "241"; motivo = "Rejeição: Um número da faixa já foi utilizado";
        } else if (faixa.stream().anyMatch(inutilizados::contains)) {
            cStat = "256"; motivo = "Rejeição: Uma NF-e da faixa já está inutilizada na Base de dados da SEFAZ";
        } else {
            nProt = protocolo();
            inutilizados.addAll(faixa);
        }
        return "<infInut>" + cab + status(cStat, motivo) + "<cUF>" + texto(inf, "cUF") + "</cUF><ano>" + texto(inf, "ano") + "</ano><CNPJ>" + cnpj
                + "</CNPJ><mod>" + mod + "</mod><serie>" + serie + "</serie><nNFIni>" + ini + "</nNFIni><nNFFin>" + fim + "</nNFFin><dhRecbto>"
                + agora() + "</dhRecbto>" + (nProt == null ? "" : "<nProt>" + nProt + "</nProt>") + "</infInut>";
    }

    /** Distribuição: as NF-e da pasta "distribuicao" destinadas ao CNPJ; resumo (resNFe) até o destinatário manifestar-se. */
    private String distribui(Element msg, String cab) throws Exception {
        String cnpj = texto(msg, "CNPJ").isEmpty() ? texto(msg, "CPF") : texto(msg, "CNPJ");
        List<Document> docs = distribuidos();
        StringBuilder lote = new StringBuilder();
        long ult = Long.parseLong(texto(msg, "ultNSU").isEmpty() ? "0" : texto(msg, "ultNSU")), max = 0, ultimo = ult;
        for (int i = 0; i < docs.size(); i++) {
            Document doc = docs.get(i);
            Element dest = primeiro(doc.getDocumentElement(), "dest");
            if (dest == null || !cnpj.equals(texto(dest, "CNPJ") + texto(dest, "CPF"))) {
                continue;
            }
            // The NSU is the file's position in name order, so adding or removing a file renumbers
            // the rest, and every matching document goes out in one answer. SEFAZ keeps fixed NSUs
            // and sends at most 50 documents per answer.
            long nsu = i + 1;
            max = nsu;
            boolean pedido = !texto(msg, "distNSU").isEmpty() ? nsu > ult : !texto(msg, "consNSU").isEmpty()
                    ? nsu == Long.parseLong(texto(msg, "NSU")) : chave(doc).equals(texto(msg, "chNFe"));
            if (!pedido) {
                continue;
            }
            ultimo = Math.max(ultimo, nsu);
            String chave = chave(doc);
            boolean manifestada = eventos.stream().anyMatch(e -> e.startsWith(chave + "2102"));
            Element emit = primeiro(doc.getDocumentElement(), "emit");
            // cSitNFe is always 1 here and no event documents are distributed, unlike SEFAZ, which
            // marks cancelled notes with 3 and also distributes event summaries.
            String xml = manifestada ? escreve(doc.getDocumentElement()) : "<resNFe xmlns=\"" + NFE + "\" versao=\"1.01\"><chNFe>" + chave
                    + "</chNFe><CNPJ>" + texto(emit, "CNPJ") + "</CNPJ><xNome>" + texto(emit, "xNome") + "</xNome><IE>" + texto(emit, "IE")
                    + "</IE><dhEmi>" + texto(doc.getDocumentElement(), "dhEmi") + "</dhEmi><tpNF>" + texto(doc.getDocumentElement(), "tpNF")
                    + "</tpNF><vNF>" + texto(doc.getDocumentElement(), "vNF") + "</vNF><digVal>" + texto(doc.getDocumentElement(), "DigestValue")
                    + "</digVal><dhRecbto>" + texto(primeiro(doc.getDocumentElement(), "infProt"), "dhRecbto") + "</dhRecbto><nProt>"
                    + texto(primeiro(doc.getDocumentElement(), "infProt"), "nProt") + "</nProt><cSitNFe>1</cSitNFe></resNFe>";
            lote.append("<docZip NSU=\"").append(String.format("%015d", nsu)).append("\" schema=\"")
                    .append(manifestada ? "procNFe_v4.00.xsd" : "resNFe_v1.01.xsd").append("\">").append(gzip(xml)).append("</docZip>");
        }
        String situacao = lote.length() == 0 ? status("137", "Nenhum documento localizado") : status("138", "Documento localizado");
        return ret("retDistDFeInt", "1.01", cab + situacao + "<dhResp>" + agora() + "</dhResp><ultNSU>" + String.format("%015d", ultimo)
                + "</ultNSU><maxNSU>" + String.format("%015d", max) + "</maxNSU>" + (lote.length() == 0 ? "" : "<loteDistDFeInt>" + lote + "</loteDistDFeInt>"));
    }

    /** Documentos da pasta "distribuicao" (nfeProc), em ordem de nome: o NSU é a posição. */
    private List<Document> distribuidos() throws Exception {
        File[] arquivos = new File(pasta, "distribuicao").listFiles((d, nome) -> nome.endsWith(".xml"));
        List<Document> docs = new ArrayList<>();
        if (arquivos != null) {
            Arrays.sort(arquivos);
            for (File arquivo : arquivos) {
                docs.add(le(java.nio.file.Files.readAllBytes(arquivo.toPath())));
            }
        }
        return docs;
    }

    private static String chave(Document doc) {
        return primeiro(doc.getDocumentElement(), "infNFe").getAttribute("Id").replaceFirst("^NFe", "");
    }

    /** Assinatura XMLDSig do elemento (sobre o seu primeiro filho, com Id) válida e feita com certificado da AC. */
    private boolean assinado(Element elemento) {
        try {
            Element copia = le(escreve(elemento).getBytes(StandardCharsets.UTF_8)).getDocumentElement();
            filho(copia).setIdAttribute("Id", true);
            Element assinatura = primeiro(copia, "Signature");
            if (assinatura == null) {
                return false;
            }
            X509Certificate[] signatario = new X509Certificate[1];
            DOMValidateContext contexto = new DOMValidateContext(new KeySelector() {
                @Override
                public KeySelectorResult select(KeyInfo info, Purpose p, AlgorithmMethod m, XMLCryptoContext c) {
                    for (Object dado : info.getContent()) {
                        if (dado instanceof X509Data) {
                            for (Object cert : ((X509Data) dado).getContent()) {
                                if (cert instanceof X509Certificate) {
                                    signatario[0] = (X509Certificate) cert;
                                    Key chave = signatario[0].getPublicKey();
                                    return () -> chave;
                                }
                            }
                        }
                    }
                    return () -> null;
                }
            }, assinatura);
            contexto.setProperty("org.jcp.xml.dsig.secureValidation", Boolean.FALSE); // RSA-SHA1, como o leiaute exige
            XMLSignature xml = XMLSignatureFactory.getInstance("DOM").unmarshalXMLSignature(contexto);
            if (!xml.validate(contexto)) {
                return false;
            }
            // Any certificate issued by the local ca.crt passes, and its CNPJ is never compared
            // with the emitter's, whereas SEFAZ requires an ICP-Brasil chain and a matching CNPJ
            // base (213).
            signatario[0].verify(ac.getPublicKey());
            return true;
        } catch (Exception ex) {
            return false;
        }
    }

    private String protocolo() {
        return "135" + ZonedDateTime.now(FUSO).format(DateTimeFormatter.ofPattern("yy")) + String.format("%010d", sequencia.incrementAndGet());
    }

    /** CNPJ|mod|serie|nNF da chave de acesso. */
    private static String numero(String chave) {
        return chave.substring(6, 20) + "|" + chave.substring(20, 22) + "|" + Integer.parseInt(chave.substring(22, 25)) + "|" + Integer.parseInt(chave.substring(25, 34));
    }

    /** Dígito módulo 11 da chave (pesos 2 a 9 da direita). */
    private static int digito(String s) {
        int soma = 0;
        for (int i = s.length() - 1, peso = 2; i >= 0; i--, peso = peso == 9 ? 2 : peso + 1) {
            soma += (s.charAt(i) - '0') * peso;
        }
        return soma % 11 < 2 ? 0 : 11 - soma % 11;
    }

    private static String ret(String nome, String versao, String conteudo) {
        return "<" + nome + " xmlns=\"" + NFE + "\" versao=\"" + versao + "\">" + conteudo + "</" + nome + ">";
    }

    private static String status(String cStat, String motivo) {
        return "<cStat>" + cStat + "</cStat><xMotivo>" + motivo + "</xMotivo>";
    }

    private static String agora() {
        return ZonedDateTime.now(FUSO).truncatedTo(ChronoUnit.SECONDS).format(DateTimeFormatter.ISO_OFFSET_DATE_TIME);
    }

    private static String zeros(String s, int tamanho) {
        return String.format("%" + tamanho + "s", s).replace(' ', '0');
    }

    private static String gzip(String xml) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream gz = new GZIPOutputStream(bytes)) {
            gz.write(xml.getBytes(StandardCharsets.UTF_8));
        }
        return Base64.getEncoder().encodeToString(bytes.toByteArray());
    }

    private static Document le(byte[] xml) throws Exception {
        DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
        dbf.setNamespaceAware(true);
        return dbf.newDocumentBuilder().parse(new ByteArrayInputStream(xml));
    }

    private static String escreve(Element elemento) throws Exception {
        StringWriter saida = new StringWriter();
        javax.xml.transform.Transformer t = TransformerFactory.newInstance().newTransformer();
        t.setOutputProperty("omit-xml-declaration", "yes");
        t.transform(new DOMSource(elemento), new StreamResult(saida));
        return saida.toString();
    }

    private static Element filho(Node no) {
        for (Node n = no.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element) {
                return (Element) n;
            }
        }
        throw new IllegalArgumentException("Elemento vazio: " + no.getLocalName());
    }

    private static Element primeiro(Element base, String nome) {
        return base == null ? null : (Element) base.getElementsByTagNameNS("*", nome).item(0);
    }

    private static List<Element> elementos(Element base, String nome) {
        List<Element> lista = new ArrayList<>();
        for (Node n = base.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && nome.equals(n.getLocalName())) {
                lista.add((Element) n);
            }
        }
        return lista;
    }

    private static String texto(Element base, String nome) {
        Element e = primeiro(base, nome);
        return e == null ? "" : e.getTextContent().trim();
    }
}
