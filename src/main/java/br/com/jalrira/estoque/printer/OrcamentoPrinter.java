/*
 * Builds, as one String, the thermal-printer text of a quote. It reuses the static layout helpers
 * of VendaProdutoPrinter, so quote and sale receipt share column widths and the two-line item
 * format. Items may first be replaced by their grouped version. Then, between
 * ESCPrinter.iniciaImpressao() and FINAL_IMPRESSAO, it appends in order the company header, the
 * quote number, date, client and seller, the item lines, the quantity and money totals, and an
 * optional note.
 */
package br.com.jalrira.estoque.printer;

import static br.com.jalrira.estoque.printer.VendaProdutoPrinter.item;
import static br.com.jalrira.estoque.printer.VendaProdutoPrinter.maiorQueZero;
import static br.com.jalrira.estoque.printer.VendaProdutoPrinter.texto;
import static br.com.jalrira.estoque.printer.VendaProdutoPrinter.valor;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.estoque.modelo.Orcamento;
import br.com.jalrira.estoque.modelo.OrcamentoItem;
import br.com.jalrira.estoque.service.VendaProdutoAgrupa;
import br.com.jalrira.geral.modelo.Cliente;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.util.List;

/**
 * Orçamento (não fiscal) para a impressora térmica do caixa.
 */
public class OrcamentoPrinter {

    /**
     * Quotes use only the normal-font width; unlike the sale receipt there is no smaller-font
     * variant here.
     */
    private static final int COLUNAS = ESCPrinter.COLUNAS;

    public static String modeloMaior(Orcamento orcamento, List<OrcamentoItem> itens, Configuracao conf) {
        // Grouping replaces the list before anything is printed, so the item lines and the QTDE
        // ITENS sum both work on the grouped rows.
        if (conf.getAgruparItensImpressao()) {
            itens = VendaProdutoAgrupa.agrupaOrcamento(itens);
        }
        StringBuilder txt = new StringBuilder(ESCPrinter.iniciaImpressao());

        // The company name is uppercased and cut to COLUNAS before centering. Because texto turns
        // null into "", a missing name gives an empty string here rather than an exception.
        txt.append(ESCPrinter.centraliza(ESCPrinter.negrita(MaximaUtils.limitaTexto(texto(conf.getNomeEmpresa()).toUpperCase(), COLUNAS)))).append("\n");
        // Each optional header line is written only when its value is non-blank after trimming.
        if (!texto(conf.getCnpjEmpresa()).isEmpty()) {
            txt.append(ESCPrinter.centraliza("CNPJ: " + conf.getCnpjEmpresa())).append("\n");
        }
        // The address comes from the NF-e company record, which may be absent, so that record is
        // checked for null first.
        if (conf.getEmpresaNFe() != null && !texto(conf.getEmpresaNFe().getEnderecoCompleto()).isEmpty()) {
            txt.append(ESCPrinter.centraliza(MaximaUtils.limitaTexto(conf.getEmpresaNFe().getEnderecoCompleto(), COLUNAS))).append("\n");
        }
        if (!texto(conf.getTelefoneEmpresa()).isEmpty()) {
            txt.append(ESCPrinter.centraliza("FONE: " + conf.getTelefoneEmpresa())).append("\n");
        }
        txt.append(ESCPrinter.LINHA);
        txt.append(ESCPrinter.centraliza(ESCPrinter.negrita("ORÇAMENTO Nº " + orcamento.getId()))).append("\n");
        txt.append(ESCPrinter.centraliza("DOCUMENTO NÃO FISCAL")).append("\n");
        txt.append(ESCPrinter.LINHA);

        // A missing issue date prints an empty DATA field instead of failing.
        txt.append("DATA: ").append(orcamento.getDataEmissao() == null ? "" : MaximaDate.getData(orcamento.getDataEmissao())).append("\n");
        Cliente cliente = orcamento.getCliente();
        if (cliente != null) {
            txt.append(MaximaUtils.limitaTexto("CLIENTE: " + cliente.getId() + " - " + texto(cliente.getNome()).toUpperCase(), COLUNAS)).append("\n");
            if (!texto(cliente.getCpf()).isEmpty()) {
                txt.append("CPF/CNPJ: ").append(cliente.getCpf()).append("\n");
            }
            // Phone and mobile are joined with a space and trimmed. If one number is missing, no
            // stray space is left; if both are missing, the line is skipped.
            String fone = (texto(cliente.getTelefone()) + " " + texto(cliente.getCelular1())).trim();
            if (!fone.isEmpty()) {
                txt.append("FONE: ").append(fone).append("\n");
            }
        }
        if (orcamento.getVendedor() != null) {
            txt.append(MaximaUtils.limitaTexto("VENDEDOR: " + texto(orcamento.getVendedor().getNome()).toUpperCase(), COLUNAS)).append("\n");
        }
        txt.append(ESCPrinter.LINHA);

        txt.append(ESCPrinter.negrita("CÓDIGO  DESCRIÇÃO")).append("\n");
        // This second header row labels the quantity/price line that item(..., false) writes under
        // each code and description.
        txt.append(ESCPrinter.negrita(MaximaUtils.completaEsquerda("QTDE UN x VL UNIT       VL TOTAL", " ", COLUNAS))).append("\n");
        // Running sum of item quantities, with a null quantity counted as zero; different units
        // are added as plain numbers.
        BigDecimal quantidade = BigDecimal.ZERO;
        for (OrcamentoItem item : itens) {
            quantidade = quantidade.add(item.getQuantidade() == null ? BigDecimal.ZERO : item.getQuantidade());
            // menor is false, so each item takes two lines, plus a right-aligned DESCONTO line
            // when its discount is above zero.
            txt.append(item(texto(item.getCodigoProduto()), texto(item.getDescricaoCompleta()), item.getQuantidade(),
                    texto(item.getUnidade()), item.getPrecoUnitario(), item.getDesconto(), item.getPrecoTotal(), false));
        }
        txt.append(ESCPrinter.LINHA);

        // Uses the same dotted-label layout as valor: (COLUNAS - 16) + 1 + 15 columns add up to
        // COLUNAS.
        txt.append(MaximaUtils.completaDireita("QTDE ITENS", ".", COLUNAS - 16)).append(":")
                .append(MaximaUtils.completaEsquerda(MaximaNumber.quantidadeToString(quantidade), " ", 15)).append("\n");
        txt.append(valor("VALOR PRODUTOS", orcamento.getValorProdutos(), COLUNAS)).append("\n");
        // Surcharge and discount lines appear only when strictly positive; a null or zero value is
        // skipped.
        if (maiorQueZero(orcamento.getAcrescimo())) {
            txt.append(valor("ACRÉSCIMO", orcamento.getAcrescimo(), COLUNAS)).append("\n");
        }
        if (maiorQueZero(orcamento.getDesconto())) {
            // The discount is held positive and is negated only for display.
            txt.append(valor("DESCONTO", orcamento.getDesconto().negate(), COLUNAS)).append("\n");
        }
        txt.append(ESCPrinter.negrita(valor("TOTAL R$", orcamento.getTotal(), COLUNAS))).append("\n");

        // The note is uppercased but not cut to the width.
        if (!texto(orcamento.getObservacao()).isEmpty()) {
            txt.append(ESCPrinter.LINHA);
            txt.append("OBS.: ").append(texto(orcamento.getObservacao()).toUpperCase()).append("\n");
        }
        txt.append("\n");
        txt.append(ESCPrinter.bravoVan());
        txt.append(ESCPrinter.FINAL_IMPRESSAO);
        return txt.toString();
    }
}
