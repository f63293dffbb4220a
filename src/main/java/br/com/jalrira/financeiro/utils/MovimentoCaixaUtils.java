/*
 * Updates the running totals of a MovimentoCaixa in place and builds statement entries for it. The
 * four add and delete methods hand off to two private helpers. Each delete passes the negated
 * amount, so it exactly undoes the matching add. Every method changes and returns the same
 * instance without persisting it, and null amounts or null totals are read as zero throughout.
 */
package br.com.jalrira.financeiro.utils;

import br.com.jalrira.financeiro.modelo.FormaPagamento;
import br.com.jalrira.financeiro.modelo.MovimentoCaixa;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaExtrato;
import br.com.jalrira.financeiro.modelo.MovimentoCaixaExtratoTipo;

import java.math.BigDecimal;
import java.time.LocalDateTime;

/*
 * Totais do movimento de caixa. Vendas somam em totalVendas, os demais recebimentos em recebimentos;
 * o valor só entra no dinheiro em caixa (valorEmCaixa) quando adicionarValorCaixa é verdadeiro.
 * Pagamentos somam em pagamentos e saem do dinheiro em caixa quando feitos em dinheiro.
 */
public class MovimentoCaixaUtils {

    private MovimentoCaixaUtils() {
    }

    /**
     * venda chooses between totalVendas and recebimentos, and adicionarValorCaixa decides whether
     * cash on hand grows. Example: 50 with venda true and the flag true adds 50 to both
     * totalVendas and valorEmCaixa.
     */
    public static MovimentoCaixa addRecebimento(MovimentoCaixa movimentoCaixa, FormaPagamento formaPagamento,
            BigDecimal valor, boolean venda, Boolean adicionarValorCaixa) {
        return movimentaRecebimento(movimentoCaixa, valor(valor), venda, adicionarValorCaixa);
    }

    public static MovimentoCaixa deleteRecebimento(MovimentoCaixa movimentoCaixa, FormaPagamento formaPagamento,
            BigDecimal valor, boolean venda, Boolean adicionarValorCaixa) {
        // To undo a receipt exactly, pass the same venda and adicionarValorCaixa as the add did.
        // Otherwise a different total is reduced, for example recebimentos instead of totalVendas.
        return movimentaRecebimento(movimentoCaixa, valor(valor).negate(), venda, adicionarValorCaixa);
    }

    public static MovimentoCaixa addPagamento(MovimentoCaixa movimentoCaixa, FormaPagamento formaPagamento, BigDecimal valor) {
        return movimentaPagamento(movimentoCaixa, formaPagamento, valor(valor));
    }

    public static MovimentoCaixa deletePagamento(MovimentoCaixa movimentoCaixa, FormaPagamento formaPagamento, BigDecimal valor) {
        return movimentaPagamento(movimentoCaixa, formaPagamento, valor(valor).negate());
    }

    /* Pagamento em dinheiro exige dinheiro suficiente em caixa; nas demais formas não sai dinheiro do caixa. */
    public static boolean temSaldo(MovimentoCaixa movimentoCaixa, FormaPagamento formaPagamento, BigDecimal valor) {
        // Non-cash forms always pass, even when valorEmCaixa is zero or negative.
        if (!saiDoCaixa(formaPagamento)) {
            return true;
        }
        // An equal amount is enough: cash of 100 covers a payment of 100 but not 100.01. A null
        // amount counts as zero and passes unless the cash on hand is negative.
        return valor(movimentoCaixa.getValorEmCaixa()).compareTo(valor(valor)) >= 0;
    }

    /**
     * Builds the entry only. saldo is stored as passed and not computed from movimentoCaixa.
     */
    public static MovimentoCaixaExtrato getExtrato(MovimentoCaixa movimentoCaixa, Long documentoId, BigDecimal valor,
            BigDecimal saldo, MovimentoCaixaExtratoTipo tipo, FormaPagamento formaPagamento) {
        MovimentoCaixaExtrato extrato = new MovimentoCaixaExtrato();
        extrato.setMovimentoCaixa(movimentoCaixa);
        extrato.setDataMovimento(LocalDateTime.now());
        extrato.setValor(valor(valor));
        extrato.setSaldo(valor(saldo));
        extrato.setDocumentoId(documentoId);
        extrato.setTipo(tipo);
        extrato.setFormaPagamento(formaPagamento);
        return extrato;
    }

    private static MovimentoCaixa movimentaRecebimento(MovimentoCaixa movimentoCaixa, BigDecimal valor, boolean venda,
            Boolean adicionarValorCaixa) {
        if (venda) {
            movimentoCaixa.setTotalVendas(valor(movimentoCaixa.getTotalVendas()).add(valor));
        } else {
            movimentoCaixa.setRecebimentos(valor(movimentoCaixa.getRecebimentos()).add(valor));
        }
        // Boolean.TRUE.equals treats null as false, so with a null flag the receipt is counted in
        // the totals but cash on hand stays unchanged.
        if (Boolean.TRUE.equals(adicionarValorCaixa)) {
            movimentoCaixa.setValorEmCaixa(valor(movimentoCaixa.getValorEmCaixa()).add(valor));
        }
        return movimentoCaixa;
    }

    private static MovimentoCaixa movimentaPagamento(MovimentoCaixa movimentoCaixa, FormaPagamento formaPagamento, BigDecimal valor) {
        movimentoCaixa.setPagamentos(valor(movimentoCaixa.getPagamentos()).add(valor));
        if (saiDoCaixa(formaPagamento)) {
            // Subtracting the negated amount from deletePagamento adds it back. Example: cash 200
            // and the deletion of a 30 payment in DINHEIRO give 230.
            movimentoCaixa.setValorEmCaixa(valor(movimentoCaixa.getValorEmCaixa()).subtract(valor));
        }
        return movimentoCaixa;
    }

    private static boolean saiDoCaixa(FormaPagamento formaPagamento) {
        // A null form counts as cash, so temSaldo and the payment helper both treat an unspecified
        // form like DINHEIRO.
        return formaPagamento == null || formaPagamento == FormaPagamento.DINHEIRO;
    }

    private static BigDecimal valor(BigDecimal valor) {
        return valor == null ? BigDecimal.ZERO : valor;
    }
}
