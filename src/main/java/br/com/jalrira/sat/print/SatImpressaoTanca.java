/*
 * Parses a CFe-SAT XML byte array into a CFeImpressao and builds the whole receipt as one growing
 * string: issuer header, item table, totals and payments, notes, SAT number, emission date and the
 * grouped access key. That string is sent to a TancaPrinter, followed by two barcodes cut from the
 * access key and a QR code whose payload completarQRCode builds from the same parsed object.
 * inserirChar only formats the key for display. ParserConfigurationException, SAXException and
 * IOException raised inside the block are logged and rethrown as a generic Exception telling the
 * user to reprint.
 */
package br.com.jalrira.sat.print;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.core.print.TancaPrinter;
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

public class SatImpressaoTanca {

    /**
     * Expects a complete CFe, because emitter, ide, dest, total, pgto and infAdic are dereferenced
     * with no null checks. The printer settings in conf feed both the header lines and the
     * TancaPrinter.
     */
    public static void imprimeCupom(byte[] xml, Configuracao conf) throws Exception {

        try {

            DocumentBuilderFactory dbf = DocumentBuilderFactory.newInstance();
            dbf.setNamespaceAware(true);
            // o XML do CFe nunca traz DOCTYPE; bloqueia entidades externas
            dbf.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            DocumentBuilder db = dbf.newDocumentBuilder();
            ByteArrayInputStream is = new ByteArrayInputStream(xml);
            Document doc = db.parse(is);
            NodeList raizes = doc.getChildNodes();
            // Treats the first child of the document as the CFe root, so a comment or processing
            // instruction placed before the root element would be picked up instead.
            Node raiz = raizes.item(0);
            CFeImpressao impressao = new CFeImpressao(raiz);
            // Dados da Razao social
            String nomeFantasia = impressao.getInfCFe().getEmit().getxFant();
            String razao = impressao.getInfCFe().getEmit().getxNome();
            // The emitter CNPJ is trimmed before formatting, so it must be present.
            String CNPJ = br.com.jalrira.utils.MaximaUtils.formatCNPJ(impressao.getInfCFe().getEmit().getCNPJ().trim());
            String IE = br.com.jalrira.utils.MaximaUtils.formatIE(impressao.getInfCFe().getEmit().getIE());
            String IM = impressao.getInfCFe().getEmit().getIM();
            String logradouro = impressao.getInfCFe().getEmit().getEnderEmit().getxLgr();
            String nro = impressao.getInfCFe().getEmit().getEnderEmit().getNro();
            String bairro = impressao.getInfCFe().getEmit().getEnderEmit().getxBairro();
            String cpl = impressao.getInfCFe().getEmit().getEnderEmit().getxCpl();
            String mun = impressao.getInfCFe().getEmit().getEnderEmit().getxMun();
            String nCFe = impressao.getInfCFe().getIde().getnCFe();
            String vImposto = impressao.getInfCFe().getTotal().getvCFeLei12741();

            // The consumer id is taken from the CPF first and falls back to the CNPJ when
            // formatCPF yields null. The consumer name is read only when one of the two produced a
            // value.
            String destinatario = br.com.jalrira.utils.MaximaUtils.formatCPF(impressao.getInfCFe().getDest().getCPF());

            if (destinatario == null) {
                destinatario = br.com.jalrira.utils.MaximaUtils.formatCNPJ(impressao.getInfCFe().getDest().getCNPJ());
            }

            String nomeConsumidor = null;
            if (destinatario != null) {
                nomeConsumidor = impressao.getInfCFe().getDest().getxNome();
            }

            // Joins the present address parts with single spaces. For example, logradouro "Rua A",
            // nro "10" and bairro "Centro" give "Rua A 10 Centro". If logradouro is null, the
            // result starts with a space.
            String endereco = "";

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

            // The receipt opens with the printer start sequence. The configured company name and
            // phone come first, bold, uppercased and without accents, and each is skipped when
            // null or empty.
            String cabecalho = ESCPrinter.iniciaImpressao();
            if ((conf.getNomeEmpresa() != null) && (!conf.getNomeEmpresa().isEmpty())) {
                cabecalho = cabecalho + ESCPrinter.centraliza(ESCPrinter.negrita(br.com.jalrira.utils.MaximaUtils.removeAcentos(conf.getNomeEmpresa().toUpperCase()))) + "\n";
            }
            if ((conf.getTelefoneEmpresa() != null) && (!conf.getTelefoneEmpresa().isEmpty())) {
                cabecalho = cabecalho + ESCPrinter.centraliza(ESCPrinter.negrita("FONE: " + br.com.jalrira.utils.MaximaUtils.removeAcentos(conf.getTelefoneEmpresa().toUpperCase()))) + "\n";
            }

            if (nomeFantasia != null) {
                cabecalho = cabecalho + ESCPrinter.centraliza(br.com.jalrira.utils.MaximaUtils.removeAcentos(nomeFantasia)) + "\n";
            }

            if (razao != null) {
                cabecalho = cabecalho + ESCPrinter.centraliza(br.com.jalrira.utils.MaximaUtils.removeAcentos(razao)) + "\n";
            }

            if (endereco.length() > 0) {
                cabecalho = cabecalho + ESCPrinter.centraliza(br.com.jalrira.utils.MaximaUtils.removeAcentos(endereco)) + "\n";
            }

            // CNPJ and IE are each centred, while IM is appended bare onto the same output.
            cabecalho = cabecalho + "\n";
            if (CNPJ != null) {
                cabecalho = cabecalho + ESCPrinter.centraliza("CNPJ " + CNPJ);
            }

            if (IE != null) {
                cabecalho = cabecalho + ESCPrinter.centraliza(" IE " + IE);
            }

            if (IM != null) {
                cabecalho = cabecalho + " IM " + IM;
            }

// Adiciona informacoes do cabecalho
            cabecalho = cabecalho + "\n" + MaximaUtils.completaDireita("", "-", 48);
            // The 48-dash separators match the 20 + 28 character label and value fields used in
            // the totals lines.
            cabecalho = cabecalho + "\n" + ESCPrinter.centraliza(ESCPrinter.negrita("Extrato No. " + nCFe));
            cabecalho = cabecalho + "\n" + ESCPrinter.centraliza(ESCPrinter.negrita("CUPOM FISCAL ELETRONICO - SAT"));

            cabecalho = cabecalho + "\n" + MaximaUtils.completaDireita("", "-", 48);

            // The consumer block and its closing separator appear only when a CPF or CNPJ was
            // found.
            if (destinatario != null) {
                cabecalho = cabecalho + "\n" + ESCPrinter.alinha_esquerda("CPF/CNPJ do Consumidor: " + destinatario);
                if ((nomeConsumidor != null) && (!nomeConsumidor.isEmpty())) {
                    cabecalho = cabecalho + "\n" + ESCPrinter.alinha_esquerda("Razao Social/Nome: " + nomeConsumidor);
                }
                cabecalho = cabecalho + "\n" + MaximaUtils.completaDireita("", "-", 48);
            }

// cabecalho da tabela de itens
            cabecalho = cabecalho + "\n#|COD|DESC|QT|UN|VL UN R$|(VL TR R$)*|VL ITEM R$";
            cabecalho = cabecalho + MaximaUtils.completaDireita("", "-", 48) + "\n";

// agora acrescenta uma tabela com os produtos
            String corpo = "";
            ArrayList<DetalhamentoProdutosCFe> produtos = impressao.getInfCFe().getDet();
            // Each item becomes one left-aligned line followed by its right-aligned value. For
            // example, item 1, code 123, "ARROZ", quantity 2, unit UN, unit price 5.00, tax 0.50
            // and value 10.00 give "1 123 ARROZ 2 UN X 5.00(0.50) " plus "10.00". The
            // parenthesised tax matches the "(VL TR R$)*" column and the asterisk note printed
            // later.
            for (int i = 0; i < produtos.size(); i++) {
                String numero = produtos.get(i).getNItem();
                String codigo = produtos.get(i).getProd().getcProd();
                String descricao = produtos.get(i).getProd().getxProd();
                String qtd = produtos.get(i).getProd().getqCom();
                String un = produtos.get(i).getProd().getuCom();
                String vUn = produtos.get(i).getProd().getvUnCom();
                String valor = ESCPrinter.alinha_direita(produtos.get(i).getProd().getvItem());
                String imp = produtos.get(i).getImposto().getvItem12741();

                corpo += ESCPrinter.alinha_esquerda(numero + " " + codigo + " " + descricao + " " + qtd + " " + un + " X " + vUn + "(" + imp + ") ") + valor + "\n";
            }

            // cabecalho accumulates the entire receipt text, and corpo is then reset and reused
            // for the footer.
            cabecalho += corpo;

            String total = impressao.getInfCFe().getTotal().getValorCupom();
            String troco = impressao.getInfCFe().getPgto().getvTroco();

            corpo = "";

// rodapé
            corpo = "\n" + ESCPrinter.negrita(MaximaUtils.completaDireita("TOTAL R$", " ", 20) + MaximaUtils.completaEsquerda(total, " ", 28));
            // Each payment code is mapped to its FormaPagamento name through valueOfCodigoSat and
            // printed with a 20-character label field and a 28-character amount field.
            for (MP pgto : impressao.getInfCFe().getPgto().getMp()) {
                corpo += "\n" + ESCPrinter.alinha_esquerda(MaximaUtils.completaDireita(br.com.jalrira.utils.MaximaUtils.removeAcentos(FormaPagamento.valueOfCodigoSat(pgto.getcMP()).toString()), " ", 20) + MaximaUtils.completaEsquerda(pgto.getvMP(), " ", 28));
            }
            corpo += "\n" + ESCPrinter.alinha_esquerda(MaximaUtils.completaDireita("TROCO R$", " ", 20) + MaximaUtils.completaEsquerda(troco, " ", 28));
            corpo += "\n" + MaximaUtils.completaDireita("", "-", 48);
            corpo += "\n" + ESCPrinter.alinha_esquerda("OBSERVACOES DO CONTRIBUINTE");
            if (vImposto != null) {
                corpo += "\n" + ESCPrinter.alinha_esquerda("Valor aproximado dos tributos R$: " + vImposto);
            }
            corpo += "\n* Valor aproximado dos tributos do item";
            // String concatenation prints the word "null" if infCpl is absent.
            corpo += "\n\n" + impressao.getInfCFe().getInfAdic().getInfCpl();
            corpo += "\n" + MaximaUtils.completaDireita("", "-", 48);

            String rodape = corpo;
            String data = impressao.getInfCFe().getIde().getdEmi();
            String hora = impressao.getInfCFe().getIde().gethEmi();
            // Dropping the three-character prefix leaves the access key. The trailing space makes
            // it 45 characters for a 44-digit key, and that space is excluded by both inserirChar
            // and the barcode substrings.
            String idCFe = impressao.getInfCFe().getId().substring(3) + " ";
            String novoidCFe = idCFe;

            // dEmi is read as year(4) month(2) day(2) and rewritten as day/month/year. hEmi is
            // read as hours, minutes and seconds and joined with colons.
            data = data.substring(6, 8) + "/" + data.substring(4, 6) + "/" + data.substring(0, 4);
            hora = hora.substring(0, 2) + ":" + hora.substring(2, 4) + ":" + hora.substring(4);

            rodape = rodape + "\n" + ESCPrinter.centraliza("SAT No. " + impressao.getInfCFe().getIde().getNserieSAT());
            rodape = rodape + "\n" + ESCPrinter.centraliza(data + " - " + hora);
            // For a 44-digit key, this prints 11 groups of four digits: six on the first line and
            // five on the second.
            rodape = rodape + "\n\n" + ESCPrinter.centraliza(inserirChar(4, novoidCFe, " "));
// inclui um pouco de branco no final
            cabecalho += rodape + "\n\n\n";

            String qrcode = completarQRCode(impressao);

            // Print order: receipt text, the key's first 22 digits as one barcode, digits 22 to 44
            // as a second barcode, the QR code, the bravoVan text, the ESC closing text, then the
            // printer's own finaliza. The key must have at least 44 characters after the prefix.
            TancaPrinter printer = new TancaPrinter(conf);
            printer.printText(cabecalho);
            printer.printCodigoBarras(novoidCFe.substring(0, 22));
            printer.printCodigoBarras(novoidCFe.substring(22, 44));
            printer.printQRCode(qrcode);
            printer.printText(ESCPrinter.bravoVan());
            printer.printText(ESCPrinter.finaliza());
            printer.finaliza();

        } catch (ParserConfigurationException | SAXException | IOException ex) {
            // The original exception message is appended directly after the last sentence, with no
            // separator.
            Logger.getLogger(SatImpressaoTanca.class.getName()).log(Level.SEVERE, null, ex);
            throw new Exception("Falha na comunicação com a impressora.\n"
                    + "Verifique se a impressora está ligada e conectada corretamente ao computador.\n"
                    + "Cupom fiscal validado com sucesso. Faça a re-impressão do cupom fiscal." + ex.getMessage());

        }

    }

    /**
     * Joins five fields with "|": the key without "CFe", the raw dEmi and hEmi concatenated, the
     * coupon total, the consumer CPF or else CNPJ or else an empty string, and the QR signature.
     * With no consumer the result reads "key|datetime|total||signature".
     */
    private static String completarQRCode(CFeImpressao cfeImpressao) {

        String chaveConsulta = cfeImpressao.getInfCFe().getId().replace("CFe", "");
        String timestamp = cfeImpressao.getInfCFe().getIde().getdEmi() + cfeImpressao.getInfCFe().getIde().gethEmi();
        String valor = cfeImpressao.getInfCFe().getTotal().getValorCupom();
        String destinatario = cfeImpressao.getInfCFe().getDest().getCPF();
        if (destinatario == null) {
            destinatario = cfeImpressao.getInfCFe().getDest().getCNPJ();
        }

        if (destinatario == null) {
            destinatario = "";
        }

        String assinatura = cfeImpressao.getInfCFe().getIde().getAssinaturaQRCODE();

        // Writes the key's length and the key itself to standard output.
        System.out.println("ASS.: " + chaveConsulta.length() + "\n" + chaveConsulta);
        return chaveConsulta.replace("CFe", "") + "|" + timestamp + "|" + valor + "|" + destinatario + "|" + assinatura;
    }

    /**
     * Cuts valor into consecutive blocks of espaco characters, each followed by caracter, and
     * drops any tail shorter than espaco. A newline goes before the block starting at index 24,
     * which is only reached when espaco divides 24. The final trim removes the trailing separator.
     * With espaco 4 and a 45-character input, blocks start at 0 through 40.
     */
    private static String inserirChar(int espaco, String valor, String caracter) {
        String novoValor = "";
        for (int start = 0; start + espaco <= valor.length(); start += espaco) {

            if (start == 24) {
                novoValor += "\n";
            }
            novoValor += valor.substring(start, start + espaco) + caracter;
        }
        return novoValor.trim();
    }

}
