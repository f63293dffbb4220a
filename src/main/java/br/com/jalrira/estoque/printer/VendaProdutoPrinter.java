/*
 * Builds, as one String starting with ESCPrinter.iniciaImpressao() and ending with
 * FINAL_IMPRESSAO, the thermal-printer text of a sale receipt. modeloMaior and modeloMenor both
 * run completo, whose menor flag chooses between COLUNAS and COLUNAS_MENOR and wraps most lines in
 * the smaller font; modeloSimplificado has its own shorter layout. Each entry point first passes
 * the items through itens, which groups them when the configuration asks. OrcamentoPrinter also
 * imports the package-visible helpers item, valor, maiorQueZero and texto, so changing their
 * widths changes the quote too.
 */
package br.com.jalrira.estoque.printer;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.estoque.modelo.VendaProdutoFaturamento;
import br.com.jalrira.estoque.modelo.VendaProdutoItem;
import br.com.jalrira.estoque.service.VendaProdutoAgrupa;
import br.com.jalrira.financeiro.modelo.ContaReceberParcela;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * Comprovante (não fiscal) da venda para a impressora térmica do caixa, nos três modelos
 * da configuração: completo (maior), completo em fonte menor e simplificado.
 */
public class VendaProdutoPrinter {

    private static final int COLUNAS = ESCPrinter.COLUNAS;
    /**
     * Width used while the smaller font is active; completo switches between this and COLUNAS
     * through its menor flag.
     */
    private static final int COLUNAS_MENOR = ESCPrinter.COLUNAS_FONTE_MENOR;

    public static String modeloMaior(VendaProduto venda, List<VendaProdutoItem> itens, List<VendaProdutoFaturamento> faturamentos,
            List<ContaReceberParcela> parcelas, Configuracao conf) {
        // Grouping runs before completo, so both the item lines and the quantity total work on the
        // grouped list.
        return completo(venda, itens(itens, conf), faturamentos, parcelas, conf, false);
    }

    public static String modeloMenor(VendaProduto venda, List<VendaProdutoItem> itens, List<VendaProdutoFaturamento> faturamentos,
            List<ContaReceberParcela> parcelas, Configuracao conf) {
        return completo(venda, itens(itens, conf), faturamentos, parcelas, conf, true);
    }

    /**
     * Short layout: a header with the company name only, one line per item, the sale discount, the
     * total and the payments; there is no surcharge, freight, note or signature.
     */
    public static String modeloSimplificado(VendaProduto venda, List<VendaProdutoItem> itens, List<VendaProdutoFaturamento> faturamentos,
            List<ContaReceberParcela> parcelas, Configuracao conf) {
        StringBuilder txt = new StringBuilder(ESCPrinter.iniciaImpressao());
        txt.append(ESCPrinter.centraliza(ESCPrinter.negrita(MaximaUtils.limitaTexto(texto(conf.getNomeEmpresa()).toUpperCase(), COLUNAS)))).append("\n");
        txt.append(ESCPrinter.LINHA);
        // The order number is padded to 20 columns and the date/time is right-aligned in the
        // remaining COLUNAS - 20, so both fit on one line.
        txt.append(MaximaUtils.completaDireita("PEDIDO: " + venda.getId(), " ", 20))
                .append(MaximaUtils.completaEsquerda(venda.getDataHora(), " ", COLUNAS - 20)).append("\n");
        if (venda.getCliente() != null) {
            txt.append(MaximaUtils.limitaTexto("CLIENTE: " + texto(venda.getCliente().getNome()).toUpperCase(), COLUNAS)).append("\n");
        }
        txt.append(ESCPrinter.LINHA);
        // itens(...) is evaluated once, before the loop starts, so the grouping setting applies
        // here too.
        for (VendaProdutoItem item : itens(itens, conf)) {
            String total = MaximaNumber.formataNumero(item.getPrecoTotal());
            String descricao = MaximaNumber.quantidadeToString(item.getQuantidade()) + " x " + texto(item.getDescricaoCompleta());
            // Quantity and description share the left COLUNAS - 12 columns, and the right 12 hold
            // the formatted line total.
            txt.append(MaximaUtils.completaDireita(descricao, " ", COLUNAS - 12))
                    .append(MaximaUtils.completaEsquerda(total, " ", 12)).append("\n");
        }
        txt.append(ESCPrinter.LINHA);
        // This layout shows no per-item discount, only the sale-level one, negated for display.
        if (maiorQueZero(venda.getDesconto())) {
            txt.append(valor("DESCONTO R$", venda.getDesconto().negate(), COLUNAS)).append("\n");
        }
        txt.append(ESCPrinter.negrita(valor("TOTAL R$", venda.getTotal(), COLUNAS))).append("\n");
        txt.append(pagamentos(venda, faturamentos, COLUNAS));
        txt.append("\n");
        txt.append(ESCPrinter.bravoVan());
        txt.append(ESCPrinter.FINAL_IMPRESSAO);
        return txt.toString();
    }

    /**
     * Builds both full layouts. menor selects the narrower-font width for most lines, while the
     * company name, TOTAL and payment block stay at COLUNAS in the normal font.
     */
    private static String completo(VendaProduto venda, List<VendaProdutoItem> itens, List<VendaProdutoFaturamento> faturamentos,
            List<ContaReceberParcela> parcelas, Configuracao conf, boolean menor) {
        // colunas sizes every line that linha or fonte may switch to the smaller font; lines
        // written without them keep COLUNAS.
        int colunas = menor ? COLUNAS_MENOR : COLUNAS;
        StringBuilder txt = new StringBuilder(ESCPrinter.iniciaImpressao());

        // cabeçalho
        txt.append(ESCPrinter.centraliza(ESCPrinter.negrita(MaximaUtils.limitaTexto(texto(conf.getNomeEmpresa()).toUpperCase(), COLUNAS)))).append("\n");
        if (!texto(conf.getCnpjEmpresa()).isEmpty()) {
            // fonte is applied inside centraliza and linha gets false, so the font switch is added
            // only once to these centred header lines.
            txt.append(linha(ESCPrinter.centraliza(fonte("CNPJ: " + conf.getCnpjEmpresa(), menor)), false));
        }
        if (conf.getEmpresaNFe() != null && !texto(conf.getEmpresaNFe().getEnderecoCompleto()).isEmpty()) {
            txt.append(linha(ESCPrinter.centraliza(fonte(MaximaUtils.limitaTexto(conf.getEmpresaNFe().getEnderecoCompleto(), colunas), menor)), false));
        }
        if (!texto(conf.getTelefoneEmpresa()).isEmpty()) {
            txt.append(linha(ESCPrinter.centraliza(fonte("FONE: " + conf.getTelefoneEmpresa(), menor)), false));
        }
        txt.append(ESCPrinter.LINHA);
        txt.append(ESCPrinter.centraliza(ESCPrinter.negrita("PEDIDO DE VENDA Nº " + venda.getId()))).append("\n");
        txt.append(ESCPrinter.centraliza("DOCUMENTO NÃO FISCAL")).append("\n");
        txt.append(ESCPrinter.LINHA);

        // cliente e vendedor
        txt.append(linha("DATA: " + venda.getDataHora(), menor));
        Cliente cliente = venda.getCliente();
        if (cliente != null) {
            // Shows the client's id and uppercased name, cut to the current width.
            txt.append(linha(MaximaUtils.limitaTexto("CLIENTE: " + cliente.getId() + " - " + texto(cliente.getNome()).toUpperCase(), colunas), menor));
            if (!texto(cliente.getCpf()).isEmpty()) {
                txt.append(linha("CPF/CNPJ: " + cliente.getCpf(), menor));
            }
            String endereco = texto(cliente.getEnderecoCompleto());
            if (!endereco.isEmpty()) {
                txt.append(linha(MaximaUtils.limitaTexto("ENDEREÇO: " + endereco.toUpperCase(), colunas), menor));
            }
            String fone = (texto(cliente.getTelefone()) + " " + texto(cliente.getCelular1())).trim();
            if (!fone.isEmpty()) {
                txt.append(linha("FONE: " + fone, menor));
            }
        } else if (!texto(venda.getCpf()).isEmpty()) {
            // Reached only when no client is linked and the sale carries its own non-blank CPF.
            txt.append(linha("CPF/CNPJ: " + venda.getCpf(), menor));
        }
        if (venda.getVendedor() != null) {
            txt.append(linha(MaximaUtils.limitaTexto("VENDEDOR: " + texto(venda.getVendedor().getNome()).toUpperCase(), colunas), menor));
        }
        txt.append(ESCPrinter.LINHA);

        // itens
        if (menor) {
            // Single-row header whose widths 10 + 24 + 7 + 4 + 9 + 10 = 64 line up with the row
            // that item(..., true) writes.
            txt.append(linha(ESCPrinter.negrita(MaximaUtils.completaDireita("CÓDIGO", " ", 10)
                    + MaximaUtils.completaDireita("DESCRIÇÃO", " ", 24)
                    + MaximaUtils.completaEsquerda("QTDE", " ", 7)
                    + " UN "
                    + MaximaUtils.completaEsquerda("VL UNIT", " ", 9)
                    + MaximaUtils.completaEsquerda("VL TOTAL", " ", 10)), true));
        } else {
            // The normal font uses two header rows, matching the two lines item prints per
            // product.
            txt.append(ESCPrinter.negrita("CÓDIGO  DESCRIÇÃO")).append("\n");
            txt.append(ESCPrinter.negrita(MaximaUtils.completaEsquerda("QTDE UN x VL UNIT       VL TOTAL", " ", COLUNAS))).append("\n");
        }
        BigDecimal quantidade = BigDecimal.ZERO;
        for (VendaProdutoItem item : itens) {
            // A null quantity counts as zero in the QTDE ITENS sum.
            quantidade = quantidade.add(item.getQuantidade() == null ? BigDecimal.ZERO : item.getQuantidade());
            txt.append(item(texto(item.getCodigoProduto()), texto(item.getDescricaoCompleta()), item.getQuantidade(),
                    texto(item.getUnidade()), item.getPrecoUnitario(), item.getDesconto(), item.getPrecoTotal(), menor));
        }
        txt.append(ESCPrinter.LINHA);

        // totais
        txt.append(linha(MaximaUtils.completaDireita("QTDE ITENS", ".", colunas - 16) + ":"
                + MaximaUtils.completaEsquerda(MaximaNumber.quantidadeToString(quantidade), " ", 15), menor));
        // Each total follows valor's layout, a dot-filled label of colunas - 16, a colon and 15
        // value columns, so it fills exactly colunas. In the smaller model, linha wraps the line
        // in fonteMenor.
        txt.append(linha(valor("VALOR PRODUTOS", venda.getValorProdutos(), colunas), menor));
        // Surcharge, freight and discount lines print only when strictly positive.
        if (maiorQueZero(venda.getAcrescimo())) {
            txt.append(linha(valor("ACRÉSCIMO", venda.getAcrescimo(), colunas), menor));
        }
        if (maiorQueZero(venda.getValorFrete())) {
            txt.append(linha(valor("FRETE", venda.getValorFrete(), colunas), menor));
        }
        if (maiorQueZero(venda.getDesconto())) {
            txt.append(linha(valor("DESCONTO", venda.getDesconto().negate(), colunas), menor));
        }
        // TOTAL is always written in the normal font at COLUNAS, even in the smaller model, and
        // the payment block below does the same.
        txt.append(ESCPrinter.negrita(valor("TOTAL R$", venda.getTotal(), COLUNAS))).append("\n");
        txt.append(pagamentos(venda, faturamentos, COLUNAS));

        // parcelas a receber
        if (parcelas != null && !parcelas.isEmpty()) {
            // The parcel block appears only for a non-empty list. Each row uses 12 + 16 + (COLUNAS
            // - 28) = COLUNAS columns for number, due date and value.
            txt.append(ESCPrinter.LINHA);
            txt.append(ESCPrinter.negrita("PARCELAS")).append("\n");
            for (ContaReceberParcela parcela : parcelas) {
                txt.append(MaximaUtils.completaDireita(texto(parcela.getNumeroParcela()), " ", 12))
                        .append(MaximaUtils.completaDireita(parcela.getDataVencimento() == null ? "" : MaximaDate.getData(parcela.getDataVencimento()), " ", 16))
                        .append(MaximaUtils.completaEsquerda(MaximaNumber.formataNumero(parcela.getValor()), " ", COLUNAS - 28))
                        .append("\n");
            }
        }

        if (!texto(venda.getObservacao()).isEmpty()) {
            txt.append(ESCPrinter.LINHA);
            txt.append(linha("OBS.: " + texto(venda.getObservacao()).toUpperCase(), menor));
        }

        // The signature line follows only when parcels were printed. Three blank lines leave room
        // to sign above a 40-underscore rule centred in COLUNAS.
        if (parcelas != null && !parcelas.isEmpty()) {
            txt.append("\n\n\n");
            txt.append(MaximaUtils.centraliza(MaximaUtils.repete("_", 40), COLUNAS)).append("\n");
            txt.append(ESCPrinter.centraliza("ASSINATURA DO CLIENTE")).append("\n");
        }
        txt.append("\n");
        txt.append(ESCPrinter.bravoVan());
        txt.append(ESCPrinter.FINAL_IMPRESSAO);
        return txt.toString();
    }

    /**
     * Returns the input list untouched unless the configuration enables grouping, in which case
     * VendaProdutoAgrupa.agrupa supplies the list to print.
     */
    private static List<VendaProdutoItem> itens(List<VendaProdutoItem> itens, Configuracao conf) {
        if (conf.getAgruparItensImpressao()) {
            return VendaProdutoAgrupa.agrupa(itens);
        }
        return itens;
    }

    /**
     * Writes one line per payment, with the condition name on the left in colunas - 16 columns and
     * the amount on the right in 16. It then adds TROCO when the sale's change is positive. With
     * no payments and no change it returns an empty string.
     */
    private static String pagamentos(VendaProduto venda, List<VendaProdutoFaturamento> faturamentos, int colunas) {
        StringBuilder txt = new StringBuilder();
        if (faturamentos != null && !faturamentos.isEmpty()) {
            txt.append(ESCPrinter.negrita("FORMA DE PAGAMENTO")).append("\n");
            for (VendaProdutoFaturamento faturamento : faturamentos) {
                // A payment without a condition prints a blank label but still shows its amount.
                String condicao = faturamento.getCondicaoRecebimento() == null ? "" : texto(faturamento.getCondicaoRecebimento().getNome()).toUpperCase();
                txt.append(MaximaUtils.completaDireita(condicao, " ", colunas - 16))
                        .append(MaximaUtils.completaEsquerda(MaximaNumber.formataNumero(faturamento.getValor()), " ", 16))
                        .append("\n");
            }
        }
        // The change comes from the sale, not from the payment rows' valorTroco.
        if (maiorQueZero(venda.getTroco())) {
            txt.append(valor("TROCO R$", venda.getTroco(), colunas)).append("\n");
        }
        return txt.toString();
    }

    // item em duas linhas (código e descrição / quantidade x unitário e total), ou em uma linha na fonte menor
    static String item(String codigo, String descricao, BigDecimal quantidade, String unidade, BigDecimal unitario,
            BigDecimal desconto, BigDecimal total, boolean menor) {
        StringBuilder txt = new StringBuilder();
        if (menor) {
            // Row widths 9 + 1 + 24 + 7 + 1 + 3 + 9 + 10 = 64 line up with the smaller-font header
            // in completo.
            txt.append(menorDireita(MaximaUtils.completaDireita(codigo, " ", 9) + " "
                    + MaximaUtils.completaDireita(descricao, " ", 24)
                    + MaximaUtils.completaEsquerda(MaximaNumber.quantidadeToString(quantidade), " ", 7)
                    + " " + MaximaUtils.completaDireita(unidade, " ", 3)
                    + MaximaUtils.completaEsquerda(MaximaNumber.formataNumero(unitario), " ", 9)
                    + MaximaUtils.completaEsquerda(MaximaNumber.formataNumero(total), " ", 10)));
        } else {
            // The code and two spaces precede the description only when a code exists, and the
            // whole line is cut to COLUNAS.
            txt.append(MaximaUtils.limitaTexto((codigo.isEmpty() ? "" : codigo + "  ") + descricao, COLUNAS)).append("\n");
            // The second line takes 2 indent + 8 quantity + 1 + 3 unit + 3 for " x " + 12 unit
            // price = 29 columns, so the total gets COLUNAS - 29 and the line fills COLUNAS.
            txt.append("  ")
                    .append(MaximaUtils.completaEsquerda(MaximaNumber.quantidadeToString(quantidade), " ", 8))
                    .append(" ").append(MaximaUtils.completaDireita(unidade, " ", 3))
                    .append(" x ").append(MaximaUtils.completaEsquerda(MaximaNumber.formataNumero(unitario), " ", 12))
                    .append(MaximaUtils.completaEsquerda(MaximaNumber.formataNumero(total), " ", COLUNAS - 29))
                    .append("\n");
        }
        // The discount line appears only for a positive discount. It shows with a leading minus
        // and is right-aligned in either font.
        if (maiorQueZero(desconto)) {
            String linhaDesconto = "DESCONTO: -" + MaximaNumber.formataNumero(desconto);
            txt.append(menor ? menorDireita(linhaDesconto) : MaximaUtils.completaEsquerda(linhaDesconto, " ", COLUNAS) + "\n");
        }
        return txt.toString();
    }

    // linha na fonte menor alinhada à direita (fonteMenor converte o recuo inicial como se fosse da fonte normal)
    private static String menorDireita(String texto) {
        // Only the leading run of whitespace is removed, such as the pad spaces and separator
        // written for a blank code; trailing padding is kept.
        return ESCPrinter.alinha_direita(ESCPrinter.fonteMenor(texto.replaceAll("^\\s+", ""))) + "\n";
    }

    /**
     * The label is dot-filled to colunas - 16, then comes a colon and the number right-aligned in
     * 15, for colunas columns in all. With colunas 48, for example, the label takes 32.
     */
    static String valor(String rotulo, BigDecimal valor, int colunas) {
        return MaximaUtils.completaDireita(rotulo, ".", colunas - 16) + ":"
                + MaximaUtils.completaEsquerda(MaximaNumber.formataNumero(valor), " ", 15);
    }

    /**
     * The line break goes after the font wrap, so a smaller-font line ends with "\n" outside
     * fonteMenor.
     */
    static String linha(String texto, boolean menor) {
        return (menor ? ESCPrinter.fonteMenor(texto) : texto) + "\n";
    }

    /**
     * Works like linha without the line break, for text that is centred before its newline is
     * added.
     */
    private static String fonte(String texto, boolean menor) {
        return menor ? ESCPrinter.fonteMenor(texto) : texto;
    }

    /**
     * Null, zero and negative values all give false, so optional lines vanish for missing values
     * and a negative discount is never printed.
     */
    static boolean maiorQueZero(BigDecimal valor) {
        return valor != null && valor.compareTo(BigDecimal.ZERO) > 0;
    }

    /**
     * Null becomes "" and anything else is trimmed, so the isEmpty() checks in this class and in
     * OrcamentoPrinter treat whitespace-only values as blank.
     */
    static String texto(String valor) {
        return valor == null ? "" : valor.trim();
    }
}
