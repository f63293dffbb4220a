/*
 * Builds the text of an NFC-e consumer receipt from a processed note as one string that mixes
 * content with ESCPrinter formatting calls. getTextoCupom starts with ESCPrinter.iniciaImpressao()
 * and then appends the header, items, totals and footer, separated by 64-dash lines. Each private
 * builder reads from the library's note classes and lays out fixed-width columns by padding with
 * MaximaUtils. Only getTributosIbpt appends ESCPrinter.finaliza(), so its output goes after the
 * coupon text to close the print.
 */
package br.com.jalrira.nfce.print;

import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.utils.MaximaFormat;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import com.fincatto.documentofiscal.nfe400.classes.nota.NFNota;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfo;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoFormaPagamento;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaInfoItem;
import com.fincatto.documentofiscal.nfe400.classes.nota.NFNotaProcessada;

import java.math.BigDecimal;
import java.time.format.DateTimeFormatter;
import java.util.List;

/**
 * Classe responsável pela preparação da impressão do cupom fiscal de uma NFCe.
 */
public class NFCeImpressao {

    /**
     * The sections are joined in a fixed order. The footer also receives the processed note
     * because the authorization protocol is read from it, not from the note.
     */
    public String getTextoCupom(NFNotaProcessada notaProcessada) {
        NFNota nota = notaProcessada.getNota();
        String texto = ESCPrinter.iniciaImpressao();
        texto += getCabecalho(nota.getInfo());
        texto += getLinhaSeparadora();
        texto += getItens(nota.getInfo().getItens());
        texto += getLinhaSeparadora();
        texto += getTotal(nota.getInfo());
        texto += getLinhaSeparadora();
        texto += getRodape(nota, notaProcessada);
        return texto;
    }

    private String getCabecalho(NFNotaInfo nota) {
        String texto = ESCPrinter.centraliza(ESCPrinter.fonteMenor("CNPJ " + nota.getEmitente().getCnpj() + " " + ESCPrinter.negrita(nota.getEmitente().getRazaoSocial().toUpperCase()))) + "\n";
        texto += ESCPrinter.centraliza(ESCPrinter.fonteMenor(nota.getEmitente().getEndereco().getLogradouro() + ", " + nota.getEmitente().getEndereco().getNumero() + ", " + nota.getEmitente().getEndereco().getBairro() + " - " + nota.getEmitente().getEndereco().getDescricaoMunicipio() + "/" + nota.getEmitente().getEndereco().getUf())) + "\n";
        texto += ESCPrinter.centraliza(ESCPrinter.fonteMenor("DOCUMENTO AUXILIAR DA NOTA FISCAL DE CONSUMIDOR ELETRÔNICA")) + "\n";
        return texto;
    }

    /**
     * The header and item rows share one 64-character layout: code 14, description 22, quantity 6,
     * unit 4, unit value 9 and total value 9.
     */
    private String getItens(List<NFNotaInfoItem> itens) {
        String texto = ESCPrinter.fonteMenor(ESCPrinter.negrita(
                MaximaUtils.completaDireita("CÓDIGO", " ", 14) +
                        MaximaUtils.completaDireita("DESCRIÇÃO", " ", 22) +
                        MaximaUtils.completaEsquerda("QTDE", " ", 6) +
                        " UN " +
                        MaximaUtils.completaEsquerda("VL UNIT", " ", 9) +
                        MaximaUtils.completaEsquerda("VL TOTAL", " ", 9)
        )) + "\n";

        for (NFNotaInfoItem item : itens) {
            // The code gets 13 characters plus a literal space to fill the header's 14-wide
            // column. The centred 4-wide unit lines up with " UN " in the header. Quantities and
            // values arrive as strings and are parsed with new BigDecimal.
            texto += ESCPrinter.fonteMenor(MaximaUtils.completaDireita(item.getProduto().getCodigo(), " ", 13) + " " +
                    MaximaUtils.completaDireita(item.getProduto().getDescricao(), " ", 22) +
                    MaximaUtils.completaEsquerda(MaximaNumber.quantidadeToString(new BigDecimal(item.getProduto().getQuantidadeComercial())), " ", 6) +
                    MaximaUtils.centraliza(item.getProduto().getUnidadeComercial(), 4) +
                    MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(new BigDecimal(item.getProduto().getValorUnitario()), 2), " ", 9) +
                    MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(new BigDecimal(item.getProduto().getValorTotalBruto()), 2), " ", 9)
            ) + "\n";
        }
        return texto;
    }

    /**
     * Unlike the item block, these rows use the normal font and a 48-character layout: a 30-wide
     * left-padded label and an 18-wide right-aligned value.
     */
    private String getTotal(NFNotaInfo notaInfo) {
        String texto = "";
        // This counts item lines, not the sum of quantities, so a single item with quantity 3
        // prints 1.
        texto += MaximaUtils.completaDireita("QTDE TOTAL DE ITENS", " ", 30) +
                MaximaUtils.completaEsquerda(String.valueOf(notaInfo.getItens().size()), " ", 18) + "\n";
        texto += MaximaUtils.completaDireita("VALOR TOTAL R$", " ", 30) +
                MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(new BigDecimal(notaInfo.getTotal().getIcmsTotal().getValorTotalDosProdutosServicos()), 2), " ", 18) +
                "\n";

        BigDecimal valorDesconto = new BigDecimal(notaInfo.getTotal().getIcmsTotal().getValorTotalDesconto());
        // The discount row appears only when the total discount is above zero, so 0.00 leaves it
        // out.
        if (valorDesconto.compareTo(BigDecimal.ZERO) > 0) {
            texto += MaximaUtils.completaDireita("DESCONTO R$", " ", 30) +
                    MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(valorDesconto, 2), " ", 18) +
                    "\n";
        }

        // The amount due is taken from the note's total rather than computed here, and it is the
        // only bold row in this block.
        texto += ESCPrinter.negrita(
                MaximaUtils.completaDireita("VALOR A PAGAR R$", " ", 30) +
                        MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(new BigDecimal(notaInfo.getTotal().getIcmsTotal().getValorTotalNFe()), 2), " ", 18)) +
                "\n";

        texto += MaximaUtils.completaDireita("FORMA PAGAMENTO", " ", 30) +
                MaximaUtils.completaEsquerda("VALOR PAGO R$", " ", 18) + "\n";

        // One row is printed for each payment detail, in list order, showing the method's
        // description and the amount paid.
        for (NFNotaInfoFormaPagamento det : notaInfo.getPagamento().getDetalhamentoFormasPagamento()) {
            texto += MaximaUtils.completaDireita(det.getMeioPagamento().getDescricao(), " ", 30) +
                    MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(new BigDecimal(det.getValorPagamento()), 2), " ", 18) +
                    "\n";
        }

        // A null or empty change value skips parsing, and a parsed value is printed only when it
        // is above zero.
        if (notaInfo.getPagamento().getValorTroco() != null && !notaInfo.getPagamento().getValorTroco().isEmpty()) {
            BigDecimal valorTroco = new BigDecimal(notaInfo.getPagamento().getValorTroco());
            if (valorTroco.compareTo(BigDecimal.ZERO) > 0) {
                texto += MaximaUtils.completaDireita("TROCO R$", " ", 30) +
                        MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(valorTroco, 2),
                                " ", 18) +
                        "\n";
            }
        }
        return texto;
    }

    private String getRodape(NFNota nota, NFNotaProcessada notaProcessada) {
        String texto = ESCPrinter.fonteMenor(ESCPrinter.centraliza(ESCPrinter.negrita("Consulte pela chave de acesso em:"))) + "\n";
        texto += ESCPrinter.fonteMenor(ESCPrinter.centraliza(nota.getInfoSuplementar().getUrlConsultaChaveAcesso())) + "\n";

        texto += ESCPrinter.fonteMenor(ESCPrinter.centraliza(MaximaFormat.formataChaveNfe(nota.getInfo().getChaveAcesso()))) + "\n";

        // Without a recipient, no consumer line is printed. With one, the CPF takes precedence and
        // the CNPJ is used only when the CPF is null.
        if (nota.getInfo().getDestinatario() != null) {
            if (nota.getInfo().getDestinatario().getCpf() != null) {
                texto += ESCPrinter.centraliza(ESCPrinter.fonteMenor(ESCPrinter.negrita("CONSUMIDOR CPF: " + nota.getInfo().getDestinatario().getCpf()))) + "\n";
            } else {
                texto += ESCPrinter.centraliza(ESCPrinter.fonteMenor(ESCPrinter.negrita("CONSUMIDOR CNPJ: " + nota.getInfo().getDestinatario().getCnpj()))) + "\n";
            }
        }
        // The number and series pass through completaZeroEsquerda with widths 9 and 3. Both
        // timestamps in this footer use the day/month/year 24-hour pattern.
        texto += ESCPrinter.centraliza(ESCPrinter.fonteMenor(
                ESCPrinter.negrita("NFC-e nº " + MaximaUtils.completaZeroEsquerda(nota.getInfo().getIdentificacao().getNumeroNota(), 9) + " SÉRIE: " + MaximaUtils.completaZeroEsquerda(nota.getInfo().getIdentificacao().getSerie(), 3) +
                        "  " + nota.getInfo().getIdentificacao().getDataHoraEmissao().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"))))) + "\n";

        texto += ESCPrinter.centraliza(ESCPrinter.fonteMenor(ESCPrinter.negrita("Protocolo de autorização: ")
                + notaProcessada.getProtocolo().getProtocoloInfo().getNumeroProtocolo())) + "\n";

        texto += ESCPrinter.centraliza(ESCPrinter.fonteMenor(ESCPrinter.negrita("Data de autorização: ")
                + notaProcessada.getProtocolo().getProtocoloInfo().getDataRecebimento().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"))))
                + "\n";
        return texto;
    }

    /**
     * Prints the total taxes line for the given amount with two decimals and then appends
     * ESCPrinter.finaliza(), so its result belongs after the getTextoCupom text.
     */
    public String getTributosIbpt(BigDecimal valorTributos) {
        String texto = ESCPrinter.fonteMenor("Tributos Totais Incidentes (Lei Federal " +
                "12.741/2012): R$ " + MaximaNumber.bigDecimalToString(valorTributos, 2)) +
                "\n";
        texto += ESCPrinter.finaliza();
        return texto;

    }

    /**
     * Pads an empty string with "-" to 64 characters in the smaller font, the same width as the
     * item rows.
     */
    private String getLinhaSeparadora() {
        return ESCPrinter.fonteMenor(MaximaUtils.completaDireita("", "-", 64)) + "\n";
    }

}
