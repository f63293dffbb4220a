/*
 * Installs TextFormatter filters on JavaFX TextFields so each content change replaces the whole
 * text with a reformatted version. The digit masks share aplica: it strips non-digits, caps the
 * count, fits the digits into a '#' pattern and puts the caret back after the same number of
 * digits. The monetary field uses its own filter, which always leaves the caret at the end. Each
 * installer ends with reformata so text already in the field gets masked too.
 */
package br.com.jalrira.utils;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.function.UnaryOperator;

import javafx.scene.control.TextField;
import javafx.scene.control.TextFormatter;

/**
 * Máscaras de digitação para TextField: o texto é refeito a cada alteração (digitação, colagem ou setText).
 */
public class MaximaMask {

    private static final String CPF = "###.###.###-##";
    private static final String CNPJ = "##.###.###/####-##";

    /**
     * Valor monetário digitado da direita para a esquerda (1 -> 0,01; 1234 -> 12,34), com milhar e sinal negativo.
     */
    public static void monetaryField(TextField textField) {
        textField.setTextFormatter(new TextFormatter<String>(change -> {
            // Selection or caret-only changes, and the setText(null) case, pass through untouched.
            if (!change.isContentChange() || textoNulo(change)) {
                return change;
            }
            String formatado = formataMonetario(change.getControlNewText());
            // Widening the range to the whole old text turns any edit into a full replacement by
            // the formatted text.
            change.setRange(0, change.getControlText().length());
            change.setText(formatado);
            // The value grows from the right, so the caret is kept at the end.
            change.setCaretPosition(formatado.length());
            change.setAnchor(formatado.length());
            return change;
        }));
        reformata(textField);
    }

    public static void dateField(TextField textField) {
        aplica(textField, digitos -> mascara(limita(digitos, 8), "##/##/####"));
    }

    public static void horaField(TextField textField) {
        aplica(textField, digitos -> mascara(limita(digitos, 6), "##:##:##"));
    }

    public static void cpfField(TextField textField) {
        aplica(textField, digitos -> mascara(limita(digitos, 11), CPF));
    }

    /**
     * CNPJ; enquanto tiver até 11 dígitos fica no formato de CPF (campo de CPF/CNPJ).
     */
    public static void cnpjField(TextField textField) {
        aplica(textField, digitos -> {
            String valor = limita(digitos, 14);
            // Up to 11 digits the CPF pattern is used; the 12th digit switches the whole value to
            // the CNPJ pattern.
            return mascara(valor, valor.length() <= 11 ? CPF : CNPJ);
        });
    }

    public static void cepField(TextField textField) {
        aplica(textField, digitos -> mascara(limita(digitos, 8), "#####-###"));
    }

    public static void numericField(TextField textField) {
        aplica(textField, digitos -> digitos);
    }

    private static void aplica(TextField textField, UnaryOperator<String> formata) {
        textField.setTextFormatter(new TextFormatter<String>(change -> {
            if (!change.isContentChange() || textoNulo(change)) {
                return change;
            }
            String novo = change.getControlNewText();
            int caret = Math.min(change.getCaretPosition(), novo.length());
            // Counting digits before the caret lets it be restored by position among the digits
            // rather than among the characters. For a date field, new text "1234" with the caret
            // at 4 counts 4 digits and becomes "12/34"; posicaoAposDigitos then puts the caret at
            // 5.
            int digitosAntesCaret = novo.substring(0, caret).replaceAll("\\D", "").length();
            String formatado = formata.apply(novo.replaceAll("\\D", ""));
            change.setRange(0, change.getControlText().length());
            change.setText(formatado);
            int posicao = posicaoAposDigitos(formatado, digitosAntesCaret);
            change.setCaretPosition(posicao);
            change.setAnchor(posicao);
            return change;
        }));
        reformata(textField);
    }

    /**
     * setText(null): o JavaFX não consegue montar o texto novo da alteração; o campo fica vazio, que vale para toda máscara.
     */
    private static boolean textoNulo(TextFormatter.Change change) {
        try {
            change.getControlNewText();
            return false;
        } catch (IllegalArgumentException ex) {
            return true;
        }
    }

    private static void reformata(TextField textField) {
        String texto = textField.getText();
        if (texto != null && !texto.isEmpty()) {
            // Setting the same text again sends it through the newly installed filter; null or
            // empty text needs no masking.
            textField.setText(texto);
        }
    }

    private static String formataMonetario(String texto) {
        // A '-' anywhere marks the value as negative: "12-34" gives digits 1234, so the result is
        // "-12,34".
        boolean negativo = texto.indexOf('-') >= 0;
        String digitos = texto.replaceAll("\\D", "");
        if (digitos.isEmpty()) {
            return negativo ? "-" : "";
        }
        // The digits are read as a whole number with scale 2, so "1234" is 12.34, shown as
        // "12,34". Leading zeros vanish: "0005" becomes "0,05".
        BigDecimal valor = new BigDecimal(new BigInteger(digitos), 2);
        return (negativo ? "-" : "") + MaximaNumber.bigDecimalToString(valor, 2);
    }

    private static String limita(String digitos, int tamanho) {
        return digitos.length() > tamanho ? digitos.substring(0, tamanho) : digitos;
    }

    /**
     * Encaixa os dígitos no padrão ('#' = dígito); o separador só entra quando há dígito depois dele.
     */
    private static String mascara(String digitos, String padrao) {
        StringBuilder sb = new StringBuilder();
        int d = 0;
        // The loop stops when the digits run out, so no trailing separator appears: "123" with
        // "##/##/####" gives "12/3". Digits beyond the pattern's '#' count are dropped.
        for (int i = 0; i < padrao.length() && d < digitos.length(); i++) {
            char c = padrao.charAt(i);
            if (c == '#') {
                sb.append(digitos.charAt(d++));
            } else {
                sb.append(c);
            }
        }
        return sb.toString();
    }

    /**
     * Returns the index just after the n-th digit. Zero digits gives the start of the text, and
     * fewer digits than asked gives its end.
     */
    private static int posicaoAposDigitos(String texto, int digitos) {
        if (digitos <= 0) {
            return 0;
        }
        int contados = 0;
        for (int i = 0; i < texto.length(); i++) {
            if (Character.isDigit(texto.charAt(i)) && ++contados == digitos) {
                return i + 1;
            }
        }
        return texto.length();
    }
}
