/*
 * Reads a SAT electronic fiscal receipt (CF-e) XML and prints its receipt extract on an Elgin
 * printer. imprimeCupom parses the bytes and wraps the root node in CFeImpressao. It pulls the
 * emitter, buyer, items, totals and payments from that object and joins them into one formatted
 * string: header, items, then footer. It then prints that text, the 44-character access key as two
 * Code 128 barcodes, a QR code whose content completarQRCode builds, and a closing sequence.
 * Parser and I/O failures are logged and rethrown as a plain Exception carrying a user message;
 * other exceptions pass through unchanged.
 */
package br.com.jalrira.sat.print;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.core.print.ElginPrinter;
import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.sat.xml.modelo.CFeImpressao;
import br.com.jalrira.sat.xml.modelo.DetalhamentoProdutosCFe;
import br.com.jalrira.sat.xml.modelo.MP;
import br.com.jalrira.utils.MaximaUtils;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;
import javax.xml.parsers.ParserConfigurationException;

import org.w3c.dom.Document;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;
import org.xml.sax.SAXException;

/**
 * Holds no fields; every member is static, so calls share no state.
 */
public class SatImpressaoElgin {

    /**
     * The configuration only adds an optional company name and phone above the emitter data taken
     * from the XML; everything else printed comes from the XML.
     */
    public static void imprimeCupom(final byte[] xml, final Configuracao conf) throws Exception  {
        try {
            // Prepara o parse e converte para objeto
            final DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // Bloqueia DOCTYPE para evitar entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final DocumentBuilder db = dbf.newDocumentBuilder();
            final ByteArrayInputStream is = new ByteArrayInputStream(xml);
            final Document doc = db.parse(is);

            // Takes the first child of the document as the CF-e root, so the root element must
            // come before any other top-level node.
            final NodeList  raizes = doc.getChildNodes();
            final Node raiz = raizes.item(0);
            final CFeImpressao impressao = new CFeImpressao(raiz);

            // Dados do Emitente
            final String nomeFantasia = impressao.getInfCFe().getEmit().getxFant();
            final String razao = impressao.getInfCFe().getEmit().getxNome();
            final String CNPJ = MaximaUtils.formatCNPJ(impressao.getInfCFe().getEmit().getCNPJ().trim());
            final String IE = MaximaUtils.formatIE(impressao.getInfCFe().getEmit().getIE());
            final String IM = impressao.getInfCFe().getEmit().getIM();
            final String logradouro = impressao.getInfCFe().getEmit().getEnderEmit().getxLgr();
            final String nro = impressao.getInfCFe().getEmit().getEnderEmit().getNro();
            final String bairro = impressao.getInfCFe().getEmit().getEnderEmit().getxBairro();
            final String cpl = impressao.getInfCFe().getEmit().getEnderEmit().getxCpl();
            final String mun = impressao.getInfCFe().getEmit().getEnderEmit().getxMun();

            // Dados do cabecalho
            final String nCFe = impressao.getInfCFe().getIde().getnCFe();
            final String vImposto = impressao.getInfCFe().getTotal().getvCFeLei12741();

            // Dados do Destinatario
            String destinatario = MaximaUtils.formatCPF(impressao.getInfCFe().getDest().getCPF());
            // The buyer's CPF takes precedence, and the CNPJ is only tried when formatting the CPF
            // yields null.
            if (destinatario == null) {
                destinatario = MaximaUtils.formatCNPJ(impressao.getInfCFe().getDest().getCNPJ());
            }
            String nomeConsumidor = null;
            // The buyer name is read only when a CPF or CNPJ was found, so a name with no
            // identifier is never printed.
            if (destinatario != null) {
                nomeConsumidor = impressao.getInfCFe().getDest().getxNome();
            }

            // Monta Endereco
            String endereco = "";
            // Present parts are joined with single spaces, e.g. "Rua A", "10", no complement,
            // "Centro", "Cidade" gives "Rua A 10 Centro Cidade".
            if (logradouro != null) {
                endereco += logradouro;
            }
            if (nro != null) {
                endereco += " " + nro;
            }
            if (cpl != null) {
                endereco += " " + cpl;
            }
            if (bairro != null) {
                endereco += " " + bairro;
            }
            if (mun != null) {
                endereco += " " + mun;
            }

            // Monta o cabeçalho------------------------------------------------------------------------------------------------------------------------------------------------
            String cabecalho = ESCPrinter.iniciaImpressao();

            // Blank or null settings are skipped; when present they are uppercased, stripped of
            // accents and printed bold and centred before the XML emitter names.
            if (conf.getNomeEmpresa() != null && !conf.getNomeEmpresa().isEmpty()) {
                cabecalho = cabecalho
                        + ESCPrinter.centraliza(ESCPrinter.negrita(MaximaUtils.removeAcentos(conf.getNomeEmpresa().toUpperCase())))
                        + "\n";
            } 
            
            if (conf.getTelefoneEmpresa() != null && !conf.getTelefoneEmpresa().isEmpty()) {
                cabecalho = cabecalho
                        + ESCPrinter.centraliza(ESCPrinter.negrita("FONE: " + MaximaUtils.removeAcentos(conf.getTelefoneEmpresa().toUpperCase())))
                        + "\n";
            }

            if (nomeFantasia != null) {
                cabecalho = cabecalho + ESCPrinter.centraliza(MaximaUtils.removeAcentos(nomeFantasia)) + "\n";
            }
            if (razao != null) {
                cabecalho = cabecalho + ESCPrinter.centraliza(MaximaUtils.removeAcentos(razao)) + "\n";
            }
            if (endereco.length() > 0) {
                cabecalho = cabecalho + ESCPrinter.centraliza(MaximaUtils.removeAcentos(endereco)) + "\n";
            }

            cabecalho = cabecalho + "\n";
            // CNPJ, IE and IM go on one line with no newline between them, and IM is appended
            // without centring.
            if (CNPJ != null) {
                cabecalho = cabecalho + ESCPrinter.centraliza("CNPJ " + CNPJ);
            }
            if (IE != null) {
                cabecalho = cabecalho + ESCPrinter.centraliza(" IE " + IE);
            }
            if (IM != null) {
                cabecalho = cabecalho + " IM " + IM;
            }
            // 48 is the receipt width used throughout: dash rules are 48 characters, and the
            // totals rows below pad to 20 + 28 = 48 columns.
            cabecalho = cabecalho + "\n" + MaximaUtils.completaDireita("", "-", 48);

            cabecalho = cabecalho + "\n" + ESCPrinter.centraliza(ESCPrinter.negrita("Extrato No. " + nCFe));        // Extrato No.
            cabecalho = cabecalho + "\n" + ESCPrinter.centraliza(ESCPrinter.negrita("CUPOM FISCAL ELETRONICO - SAT"));                                // Texto
            cabecalho = cabecalho + "\n" + MaximaUtils.completaDireita("", "-", 48);

            // Grupo de dados do destinatario, se necessário
            if (destinatario != null) {
                cabecalho = cabecalho + "\n" + ESCPrinter.alinha_esquerda("CPF/CNPJ do Consumidor: " + destinatario);
                if (nomeConsumidor != null && !nomeConsumidor.isEmpty()) {
                    cabecalho = cabecalho + "\n" + ESCPrinter.alinha_esquerda("Razao Social/Nome: " + nomeConsumidor); // Nome do consumidor
                }
                cabecalho = cabecalho + "\n" + MaximaUtils.completaDireita("", "-", 48);
            }

            cabecalho = cabecalho + "\n#|COD|DESC|QT|UN|VL UN R$|(VL TR R$)*|VL ITEM R$";        // Cabecalho
            cabecalho = cabecalho + MaximaUtils.completaDireita("", "-", 48) + "\n";   // Final do cabecalho

            // Monta o corpo------------------------------------------------------------------------------------------------------------------------------------------------
            String corpo = "";
           
            final ArrayList<DetalhamentoProdutosCFe> produtos = impressao.getInfCFe().getDet();
            // Each item becomes one line: number, code, description, quantity, unit, "X", unit
            // price, the item's approximate tax in parentheses, then the right-aligned item value,
            // e.g. "1 123 CAFE 2 UN X 5.00(0.80) " followed by the value.
            for (int i = 0; i < produtos.size(); i++) {
                final String numero = produtos.get(i).getNItem();
                final String codigo = produtos.get(i).getProd().getcProd();
                final String descricao = produtos.get(i).getProd().getxProd();
                final String qtd = produtos.get(i).getProd().getqCom();
                final String un = produtos.get(i).getProd().getuCom();
                final String vUn = produtos.get(i).getProd().getvUnCom();
                final String valor = ESCPrinter.alinha_direita(produtos.get(i).getProd().getvItem());
                final String imp = produtos.get(i).getImposto().getvItem12741();
                corpo = corpo + ESCPrinter.alinha_esquerda(numero + " " + codigo + " " + descricao + " "
                        + qtd + " " + un + " X " + vUn + "(" + imp + ") ")
                        + valor + "\n";
            }

            // The item lines are added to the header here, so corpo can be reused for the totals
            // section.
            cabecalho = cabecalho + corpo;

            // Monta o rodape------------------------------------------------------------------------------------------------------------------------------------------------
            // Total Cupom
            final String total = impressao.getInfCFe().getTotal().getValorCupom();
            final String troco = impressao.getInfCFe().getPgto().getvTroco();

            corpo = "";
            // The label is padded to 20 columns and the amount to 28, so the amount lines up at
            // the right edge of the 48-column line.
            corpo = "\n" + ESCPrinter.negrita(MaximaUtils.completaDireita("TOTAL R$", " ", 20) + MaximaUtils.completaEsquerda(total, " ", 28));

            // Each payment's SAT code is mapped to a FormaPagamento name, stripped of accents, and
            // laid out in the same 20/28 columns as the total.
            for (final MP pgto : impressao.getInfCFe().getPgto().getMp()) {
                corpo = corpo + "\n" + ESCPrinter.alinha_esquerda(MaximaUtils.completaDireita(MaximaUtils.removeAcentos(FormaPagamento.valueOfCodigoSat(pgto.getcMP()).toString()), " ", 20) + MaximaUtils.completaEsquerda(pgto.getvMP(), " ", 28));
            }
            corpo = corpo + "\n" + ESCPrinter.alinha_esquerda(MaximaUtils.completaDireita("TROCO R$", " ", 20) + MaximaUtils.completaEsquerda(troco, " ", 28));
            corpo = corpo + "\n" + MaximaUtils.completaDireita("", "-", 48);

            corpo = corpo + "\n" + ESCPrinter.alinha_esquerda("OBSERVACOES DO CONTRIBUINTE");
            if (vImposto != null) {
                corpo = corpo + "\n" + ESCPrinter.alinha_esquerda("Valor aproximado dos tributos R$: " + vImposto);
            }
            corpo = corpo + "\n* Valor aproximado dos tributos do item";
            // The complementary information is appended unconditionally, after a blank line.
            corpo = corpo + "\n\n" + impressao.getInfCFe().getInfAdic().getInfCpl();  // Informacoes complementares
            corpo = corpo + "\n" + MaximaUtils.completaDireita("", "-", 48);

            // Rodapé ------------------------------------------------------------------------------------------------------------------------------------------------

            String rodape = corpo;

            String data = impressao.getInfCFe().getIde().getdEmi();
            String hora = impressao.getInfCFe().getIde().gethEmi();

            // Drops the first three characters of the Id (the "CFe" prefix) and adds a trailing
            // space; the key must have at least 44 characters left, or the barcode substrings
            // below throw.
            String idCFe = impressao.getInfCFe().getId().substring(3) + " ";
            String novoidCFe = idCFe;

            // Turns the emission date from yyyyMMdd into dd/MM/yyyy, and the time from HHmmss into
            // HH:mm:ss, e.g. "143005" becomes "14:30:05".
            data = data.substring(6, 8) + "/" + data.substring(4, 6) + "/" + data.substring(0, 4);
            hora = hora.substring(0, 2) + ":" + (hora.substring(2, 4) + ":" + hora.substring(4));

            rodape = rodape + "\n" + ESCPrinter.centraliza("SAT No. " + impressao.getInfCFe().getIde().getNserieSAT());
            rodape = rodape + "\n" + ESCPrinter.centraliza("" + data + " - " + hora);    // Data

            // The whole text block goes to the printer in the single printText call below.
            cabecalho = cabecalho + rodape + "\n";
            String qrcode = completarQRCode(impressao);

            final ElginPrinter printer = new ElginPrinter();

            printer.printText(cabecalho);
            // The 44-character key is split into two 22-character Code 128 barcodes; the trailing
            // space added above is left out.
            printer.printBarCode128(novoidCFe.substring(0, 22));
            printer.printBarCode128(novoidCFe.substring(22, 44));
            printer.printQRCode(qrcode, false);
            printer.printText(ESCPrinter.finaliza());
            // The ESC finishing text is sent first, then the printer object's own finaliza is
            // called.
            printer.finaliza();

        } catch (ParserConfigurationException | SAXException | IOException ex) {
            // The user message is joined directly to the exception message, with no separator.
            Logger.getLogger(SatImpressaoElgin.class.getName()).log(Level.SEVERE, null, ex);
            throw new Exception("Falha na comunicação com a impressora.\nVerifique se a impressora está ligada e conectada corretamente ao computador.\nCupom fiscal validado com sucesso. Faça a re-impressão do cupom fiscal." + ex.getMessage());
        }
    }

    /**
     * Builds the QR content as five pipe-separated fields: the access key without "CFe", date and
     * time joined as yyyyMMddHHmmss, the receipt total, the buyer's CPF or else CNPJ (empty if
     * neither), and the QR signature from ide.
     */
    private static String completarQRCode(final CFeImpressao cfeImpressao) {
        final String chaveConsulta = cfeImpressao.getInfCFe().getId().replace("CFe", "");
        final String timestamp = cfeImpressao.getInfCFe().getIde().getdEmi() + cfeImpressao.getInfCFe().getIde().gethEmi();

        final String valor = cfeImpressao.getInfCFe().getTotal().getValorCupom();

        String destinatario = cfeImpressao.getInfCFe().getDest().getCPF();
        if (destinatario == null) {
            destinatario = cfeImpressao.getInfCFe().getDest().getCNPJ();
        }
        if (destinatario == null) {
            destinatario = "";
        }

        final String assinatura = cfeImpressao.getInfCFe().getIde().getAssinaturaQRCODE();

        // Writes the key's length and value to standard output on each call.
        System.out.println("ASS.: " + chaveConsulta.length() + "\n" + chaveConsulta);

        return chaveConsulta.replace("CFe", "") + "|" + timestamp + "|" + valor + "|" + destinatario + "|" + assinatura;
    }

    /**
     * Splits valor into chunks of espaco characters, each followed by caracter, and puts a newline
     * before the chunk that starts at offset 24. Any tail shorter than espaco is dropped and the
     * result is trimmed. For example, espaco 4, "12345678901" and " " give "1234 5678", and "901"
     * is lost.
     */
    private static String inserirChar(final int espaco, String valor, final String caracter) {
        String novoValor = "";
        int start = 0;
        while ((start + espaco) <= valor.length()) {
            // The newline appears only when 24 is a multiple of espaco, because start moves in
            // steps of espaco.
            if (start == 24) {
                novoValor += "\n";
            }
            novoValor += valor.substring(start, start + espaco) + caracter;
            start += espaco;
        }
        return novoValor.trim();
    }
}
