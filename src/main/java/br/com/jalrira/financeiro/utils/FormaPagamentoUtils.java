package br.com.jalrira.financeiro.utils;

import br.com.jalrira.financeiro.modelo.FormaPagamento;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

public class FormaPagamentoUtils {

    private FormaPagamentoUtils() {
    }

    /* Formas de pagamento oferecidas nos ComboBox das telas financeiras. */
    public static List<FormaPagamento> listCombo() {
        return new ArrayList<>(Arrays.asList(FormaPagamento.values()));
    }
}
