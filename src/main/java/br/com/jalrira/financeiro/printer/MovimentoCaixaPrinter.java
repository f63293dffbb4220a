/*
 * Builds three plain-text receipts for a cash register session and sends each one to the printer:
 * the closing report, the opening slip and the cash-withdrawal slip. Each method concatenates one
 * String that starts with ESCPrinter.iniciaImpressao() and ends with ESCPrinter.FINAL_IMPRESSAO,
 * lays fields out on 48-column lines, and passes it to a new MaximaImpressao built from the
 * Configuracao. The closing report also reads the totals and lists stored in this instance's
 * fields, so callers must fill them through the setters before calling imprimeFechamentoCaixa.
 * Fields that are never set print as zero or are skipped, and values stay set for later calls on
 * the same instance.
 */
package br.com.jalrira.financeiro.printer;

import br.com.jalrira.administrativo.modelo.Configuracao;
import br.com.jalrira.core.ESCPrinter;
import br.com.jalrira.core.MaximaConfig;
import br.com.jalrira.core.MaximaImpressao;
import br.com.jalrira.core.MaximaValidacaoException;
import br.com.jalrira.estoque.modelo.CategoriaProduto;
import br.com.jalrira.estoque.modelo.Pedido;
import br.com.jalrira.estoque.modelo.PedidoItem;
import br.com.jalrira.estoque.modelo.VendaProduto;
import br.com.jalrira.financeiro.bean.MovimentoCaixaItemVendidoBean;
import br.com.jalrira.financeiro.bean.MovimentoCaixaRecebimentoBean;
import br.com.jalrira.financeiro.modelo.MovimentacaoEntrada;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaSangria;
import br.com.jalrira.utils.MaximaDate;
import br.com.jalrira.utils.MaximaNumber;
import br.com.jalrira.utils.MaximaUtils;

import java.math.BigDecimal;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.print.PrintException;

public class MovimentoCaixaPrinter {

    /**
     * Summary figures and lists are read only by imprimeFechamentoCaixa. Each starts at zero or an
     * empty list so the report still prints if its setter is never called.
     */
    private BigDecimal totalEntradaProduto = BigDecimal.ZERO;
    private BigDecimal ticketMedioVenda = BigDecimal.ZERO;
    private BigDecimal ticketMedioProduto = BigDecimal.ZERO;
    private BigDecimal quantidadeProdutos = BigDecimal.ZERO;
    private BigDecimal quantidadeVendas = BigDecimal.ZERO;
    private Integer quantidadeCupons = 0;
    private BigDecimal valorCupons = BigDecimal.ZERO;
    private List<VendaProduto> vendas = new ArrayList();
    private List<MovimentacaoEntrada> outrosRecebimentos = new ArrayList();
    /**
     * The two comanda counters are printed only when MaximaConfig.menuFood() is true; the two
     * cancellation lists below are printed only when it is false.
     */
    private Long comandasCanceladas = 0L;
    private Long comandaItensCancelados = 0L;
    private List<Pedido> pedidosCancelados = new ArrayList();
    private List<PedidoItem> itensCancelados = new ArrayList();

    public void setPedidosCancelados(List<Pedido> pedidosCancelados) {
        this.pedidosCancelados = pedidosCancelados;
    }

    public void setItensCancelados(List<PedidoItem> itensCancelados) {
        this.itensCancelados = itensCancelados;
    }

    public void setQuantidadeCupons(Integer quantidadeCupons) {
        this.quantidadeCupons = quantidadeCupons;
    }

    public void setValorCupons(BigDecimal valorCupons) {
        this.valorCupons = valorCupons;
    }

    public void setComandaItensCancelados(Long comandaItensCancelados) {
        this.comandaItensCancelados = comandaItensCancelados;
    }

    public void setComandasCanceladas(Long comandasCanceladas) {
        this.comandasCanceladas = comandasCanceladas;
    }

    public void setOutrosRecebimentos(List<MovimentacaoEntrada> outrosRecebimentos) {
        this.outrosRecebimentos = outrosRecebimentos;
    }

    public void setVendas(List<VendaProduto> vendas) {
        this.vendas = vendas;
    }

    public void setTotalEntradaProduto(BigDecimal totalEntradaProduto) {
        this.totalEntradaProduto = totalEntradaProduto;
    }

    public void setTicketMedioVenda(BigDecimal ticketMedioVenda) {
        this.ticketMedioVenda = ticketMedioVenda;
    }

    public void setTicketMedioProduto(BigDecimal ticketMedioProduto) {
        this.ticketMedioProduto = ticketMedioProduto;
    }

    public void setQuantidadeProdutos(BigDecimal quantidadeProdutos) {
        this.quantidadeProdutos = quantidadeProdutos;
    }

    public void setQuantidadeVendas(BigDecimal quantidadeVendas) {
        this.quantidadeVendas = quantidadeVendas;
    }

    /**
     * Assembles the closing report top to bottom: company header, opening and closing dates,
     * balance lines, one line per payment-method bean, fixed movement lines, sales statistics,
     * cancellations, returns, coupons, then the optional sections switched on by conf. Of the
     * three lists passed in, only recebimentos is iterated without a null check; categorias and
     * itens may be null.
     */
    public void imprimeFechamentoCaixa(MovimentoCaixa caixa, List<MovimentoCaixaRecebimentoBean> recebimentos, List<CategoriaProduto> categorias, List<MovimentoCaixaItemVendidoBean> itens, Configuracao conf)
            throws MaximaValidacaoException {
        // Other receipts are rendered and summed before the report text starts, because the sum is
        // needed for the summary line even when conf turns the itemized block off.
        String txtOutrosRecebimentos = "";
        BigDecimal totalOutrosRecebimentos = BigDecimal.ZERO;
        if (outrosRecebimentos != null && outrosRecebimentos.size() > 0) {
            txtOutrosRecebimentos += ESCPrinter.negrita("OUTROS RECEBIMENTOS") + "\n";
            for (MovimentacaoEntrada rec : outrosRecebimentos) {
                txtOutrosRecebimentos += MaximaDate.getData(rec.getDataMovimento()) + "  ";
                txtOutrosRecebimentos += MaximaUtils.completaDireita(rec.getFormaPagamento().getDescricao(), " ", 17) + "  ";
                txtOutrosRecebimentos += MaximaUtils.completaEsquerda(MaximaNumber.formataNumero(rec.getTotal()), " ", 17) + "\n";
                // Running total; for example, entries of 50.00 and 30.00 give 80.00 on the OUTROS
                // RECEBIMENTOS summary line.
                totalOutrosRecebimentos = totalOutrosRecebimentos.add(rec.getTotal());
            }
            txtOutrosRecebimentos += MaximaUtils.completaDireita("", "-", 48) + "\n";
        }
        String txt = "" + ESCPrinter.iniciaImpressao();
        // The header is cut to the 48-column width used by every separator in the report.
        txt += MaximaUtils.limitaTexto(conf.getCnpjEmpresa() + " | " + conf.getNomeEmpresa(), 48) + "\n";
        txt += MaximaUtils.completaDireita("", "=", 48) + "\n";
        txt += MaximaUtils.centraliza("RELATÓRIO - MOVIMENTO DE CAIXA", 48) + "\n";
        txt += MaximaUtils.completaDireita("", "=", 48) + "\n";
        txt += "DATA DE ABERTURA...: " + caixa.getDataAbertura().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")) + "\n";
        // An open session has no closing date, so the field is left blank instead of formatting
        // null.
        txt += "DATA DE FECHAMENTO.: " + (caixa.getDataFechamento() == null ? "" : caixa.getDataFechamento().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"))) + "\n";
        txt += MaximaUtils.completaDireita("", "-", 48) + "\n";
        txt += "VALOR ABERTURA.............:" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(caixa.getSaldoAbertura(), 2), " ", 20) + "\n";
        txt += ESCPrinter.negrita("TOTAL EM CAIXA.............:" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(caixa.getValorEmCaixa(), 2), " ", 20)) + "\n\n";
        for (MovimentoCaixaRecebimentoBean rec : recebimentos) {
            // A name column of 19, plus ':', plus 28 for the value fills the 48-column line; the
            // fixed lines below use the same 19/1/28 split.
            txt += MaximaUtils.completaDireita(rec.getNome(), ".", 19) + ":" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(rec.getValor(), 2), " ", 28) + "\n";
        }
        txt += MaximaUtils.completaDireita("OUTROS RECEBIMENTOS", ".", 19) + ":" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(totalOutrosRecebimentos, 2), " ", 28) + "\n";
        txt += "SUPRIMENTO.........:" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(caixa.getSuprimento(), 2), " ", 28) + "\n";
        // Pagamentos and sangria are outflows, so a minus sign is prepended to the formatted text;
        // the value itself is not negated.
        txt += "PAGAMENTOS.........:" + MaximaUtils.completaEsquerda("-" + MaximaNumber.bigDecimalToString(caixa.getPagamentos(), 2), " ", 28) + "\n";
        txt += "SANGRIA............:" + MaximaUtils.completaEsquerda("-" + MaximaNumber.bigDecimalToString(caixa.getSangria(), 2), " ", 28) + "\n";
        txt += "\n";
        txt += ESCPrinter.negrita("TOTAL VENDIDO..............:" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(caixa.getTotalVendas(), 2), " ", 20)) + "\n";
        // Counts are formatted with 0 decimals and money with 2.
        txt += ESCPrinter.negrita("QUANTIDADE DE VENDAS.......:" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(quantidadeVendas, 0), " ", 20)) + "\n";
        txt += ESCPrinter.negrita("VALOR MEDIO DE CADA VENDA..:" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(ticketMedioVenda, 2), " ", 20)) + "\n";
        txt += ESCPrinter.negrita("QUANTIDADE ITENS VENDIDOS..:" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(quantidadeProdutos, 0), " ", 20)) + "\n";
        txt += ESCPrinter.negrita("VALOR MEDIO DE CADA ITEM...:" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(ticketMedioProduto, 2), " ", 20)) + "\n";
        // The purchases line appears only for a positive total; null or zero omits it.
        if (totalEntradaProduto != null && totalEntradaProduto.compareTo(BigDecimal.ZERO) > 0) {
            txt += ESCPrinter.negrita("TOTAL COMPRAS...............:" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(totalEntradaProduto, 2), " ", 20)) + "\n";
        }
        // Food mode prints only the two cancellation counters. Otherwise each cancelled order is
        // listed with its time and total, and each cancelled item with its deletion time, quantity
        // and description; an empty list prints nothing.
        if (MaximaConfig.menuFood()) {
            txt += ESCPrinter.negrita("\nCOMANDAS CANCELADAS........:" + MaximaUtils.completaEsquerda(comandasCanceladas.toString(), " ", 20)) + "\n";
            txt += ESCPrinter.negrita("COMANDAS ITENS CANCELADOS..:" + MaximaUtils.completaEsquerda(comandaItensCancelados.toString(), " ", 20)) + "\n";
        } else {
            if (!pedidosCancelados.isEmpty()) {
                txt += ESCPrinter.negrita("\n-------------- PEDIDOS CANCELADOS --------------") + "\n";
                for (Pedido pedido : pedidosCancelados) {
                    txt += MaximaDate.getDataHora(pedido.getHora()) + " " + MaximaUtils.completaEsquerda(MaximaNumber.formataNumero(pedido.getTotal()), " ", 28) + "\n";
                }
            }
            if (!itensCancelados.isEmpty()) {
                txt += ESCPrinter.negrita("\n-------------- ITENS CANCELADOS --------------") + "\n";
                for (PedidoItem pedidoItem : itensCancelados) {
                    txt += MaximaDate.getDataHora(pedidoItem.getDataExclusao()) + " - " + MaximaNumber.quantidadeToString(pedidoItem.getQuantidade()) + " x " + pedidoItem.getDescricao() + "\n";
                }
            }
        }
        txt += MaximaUtils.completaDireita("", "-", 48) + "\n";
        // The returns section is printed for any non-zero value, so a negative amount also shows;
        // zero skips it.
        if (caixa.getDevolucoes().compareTo(BigDecimal.ZERO) != 0) {
            txt += "\n";
            txt += "DEVOLUÇÕES.........:" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(caixa.getDevolucoes(), 2), " ", 28) + "\n";
            txt += MaximaUtils.completaDireita("", "-", 48) + "\n";
        }
        txt += MaximaUtils.completaDireita("", "-", 48) + "\n";
        txt += "\n";
        txt += "CUPONS.............:" + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(valorCupons, 2), " ", 28) + "\n";
        txt += MaximaUtils.completaDireita("", "-", 48) + "\n";
        // The OUTROS RECEBIMENTOS summary line above is always printed; this flag controls only
        // the itemized block.
        if (conf.getMovimentoCaixaImprimeOutrosRecebimentos()) {
            txt += txtOutrosRecebimentos;
        }
        if (conf.getMovimentoCaixaImprimeVendas() && vendas != null && vendas.size() > 0) {
            txt += ESCPrinter.negrita("VENDAS") + "\n";
            for (VendaProduto venda : vendas) {
                // Sale ids are zero-padded to 8 digits, so 123 becomes 00000123.
                txt += MaximaUtils.completaZeroEsquerda(venda.getId().toString(), 8) + "  ";
                txt += venda.getDataHora() + " ";
                txt += MaximaUtils.completaEsquerda(MaximaNumber.formataNumero(venda.getTotal()), " ", 18) + "\n";
            }
            txt += MaximaUtils.completaDireita("", "-", 48) + "\n";
        }
        if (conf.getMovimentoCaixaImprimeProdutos() && categorias != null) {
            // Each category is built in its own buffer and appended afterwards, so it can be
            // dropped once its items have been scanned. Items whose categoria matches no listed
            // category id are never printed.
            for (CategoriaProduto cp : categorias) {
                String txtProdutos = "";
                txtProdutos += ESCPrinter.negrita(cp.getNome().toUpperCase()) + "\n";
                BigDecimal totalCategoria = BigDecimal.ZERO;
                if (itens != null) {
                    for (MovimentoCaixaItemVendidoBean obj : itens) {
                        if (obj.getCategoria().equals(cp.getId())) {
                            // Item line layout: 7 columns of quantity with 3 decimals, 2 spaces,
                            // 29 columns of description and 10 of total, making 48.
                            txtProdutos += MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(obj.getQuantidade(), 3), " ", 7) + "  " + MaximaUtils.completaDireita(obj.getDescricao(), " ", 29) + MaximaUtils.completaEsquerda(MaximaNumber.bigDecimalToString(obj.getValorTotal(), 2), " ", 10) + "\n";
                            totalCategoria = totalCategoria.add(obj.getValorTotal());
                        }
                    }
                }
                txtProdutos += ESCPrinter.negrita(MaximaUtils.completaEsquerda("TOTAL: R$ " + MaximaNumber.bigDecimalToString(totalCategoria, 2), " ", 48)) + "\n";
                txtProdutos += "\n";
                // categorias sem vendas não são impressas
                if (totalCategoria.compareTo(BigDecimal.ZERO) > 0) {
                    txt += txtProdutos;
                }
            }
        }
        txt += ESCPrinter.bravoVan();
        txt += ESCPrinter.FINAL_IMPRESSAO;
        // Accents are stripped after the end sequence is appended, so the whole buffer goes out
        // without them, including headings such as RELATÓRIO and DEVOLUÇÕES.
        txt = MaximaUtils.removeAcentos(txt);

        try {
            // A print failure is logged with its cause and replaced by a MaximaValidacaoException
            // that carries only a user-facing message. The cause is not attached, so it can be
            // seen only in the log.
            MaximaImpressao impressao = new MaximaImpressao(conf);
            impressao.printText(txt);
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(MovimentoCaixaPrinter.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaValidacaoException("Ocorreu um erro ao imprimir fechamento de caixa.");
        }
    }

    /**
     * Prints the opening slip from the session's opening date and balance. Unlike the closing
     * report, it does not use the instance fields or strip accents.
     */
    public void imprimeAberturaCaixa(MovimentoCaixa movimentoCaixa, Configuracao conf) 
            throws PrintException, MaximaValidacaoException {
        String texto = "";
        texto += "" + ESCPrinter.iniciaImpressao();
        texto += MaximaUtils.repete("-", 48) + "\n";
        texto += MaximaUtils.centraliza(ESCPrinter.negrita("ABERTURA DE CAIXA"), 48) + "\n";
        texto += MaximaUtils.repete("-", 48) + "\n";
        texto += "DATA ABERTURA.....: " + movimentoCaixa.getDataAbertura().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")) + "\n";
        texto += "SALDO ABERTURA....: R$ " + ESCPrinter.negrita(MaximaNumber.bigDecimalToString(movimentoCaixa.getSaldoAbertura(), 2)) + "\n";
        texto += MaximaUtils.repete("-", 48) + "\n";
        texto += ESCPrinter.FINAL_IMPRESSAO;

        try {
            MaximaImpressao impressao = new MaximaImpressao(conf);
            impressao.printText(texto);
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(MovimentoCaixaPrinter.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaValidacaoException("Ocorreu um erro ao imprimir comprovante de abertura do caixa.");
        }
    }
    
    /**
     * Prints a withdrawal slip dated at the moment of printing, not from the sangria. The
     * description line is added, uppercased, only when present, and three blank lines follow the
     * last separator before the end sequence.
     */
    public void imprimeSangriaCaixa(MovimentoCaixaSangria sangria, Configuracao conf) 
            throws PrintException, MaximaValidacaoException {
        String texto = "";
        texto += "" + ESCPrinter.iniciaImpressao();
        texto += MaximaUtils.repete("-", 48) + "\n";
        texto += MaximaUtils.centraliza(ESCPrinter.negrita("SANGRIA DE CAIXA"), 48) + "\n";
        texto += MaximaUtils.repete("-", 48) + "\n";
        texto += "DATA.....: " + LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss")) + "\n";
        texto += "VALOR....: R$ " + ESCPrinter.negrita(MaximaNumber.bigDecimalToString(sangria.getValor(), 2)) + "\n";
        if (sangria.getDescricao() != null) {
            texto += sangria.getDescricao().toUpperCase() + "\n";
        }
        texto += MaximaUtils.repete("-", 48) + "\n\n\n";
        texto += ESCPrinter.FINAL_IMPRESSAO;

        try {
            MaximaImpressao impressao = new MaximaImpressao(conf);
            impressao.printText(texto);
        } catch (MaximaValidacaoException ex) {
            Logger.getLogger(MovimentoCaixaPrinter.class.getName()).log(Level.SEVERE, null, ex);
            throw new MaximaValidacaoException("Ocorreu um erro ao imprimir comprovante de sangria do caixa.");
        }
    }
    

}
