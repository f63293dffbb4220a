/*
 * Builds a new, unsaved ContaExtrato statement entry stamped with the current time. It does not
 * persist the entry or change the Conta's balance.
 */
package br.com.jalrira.financeiro.utils;

import br.com.jalrira.financeiro.modelo.Conta;
import br.com.jalrira.financeiro.modelo.ContaExtrato;
import br.com.jalrira.financeiro.modelo.ContaExtratoTipo;

import java.math.BigDecimal;
import java.time.LocalDateTime;

public class ContaExtratoUtils {

    private ContaExtratoUtils() {
    }

    /* Lançamento do extrato da conta: valor movimentado (negativo nas saídas) e saldo da conta após o movimento. */
    public static ContaExtrato create(Conta conta, BigDecimal valor, BigDecimal saldo, Long documentoId, ContaExtratoTipo tipo) {
        ContaExtrato extrato = new ContaExtrato();
        extrato.setConta(conta);
        extrato.setDataMovimento(LocalDateTime.now());
        // A null valor or saldo becomes zero, so the entry never carries null amounts. saldo is
        // taken as given and not computed from the account.
        extrato.setValor(valor == null ? BigDecimal.ZERO : valor);
        extrato.setSaldo(saldo == null ? BigDecimal.ZERO : saldo);
        extrato.setDocumentoId(documentoId);
        extrato.setTipo(tipo);
        return extrato;
    }
}
