/*
 * Static string helpers for report and fixed-width output: null-tolerant trimming, stripping
 * non-alphanumerics and accents, cutting and padding to a width, centring, and formatting CNPJ,
 * CPF and state registration numbers. The three document formatters strip everything but ASCII
 * letters and digits first. They insert separators only when the length matches, so any other
 * length comes back stripped but unformatted. Null handling differs per method (null, "" or
 * padding), so check each one before relying on it.
 */
package br.com.jalrira.utils;

import java.text.Normalizer;

public class MaximaUtils {

    /**
     * Texto sem espaços nas pontas; nulo vira vazio.
     */
    public static String getText(String texto) {
        return texto == null ? "" : texto.trim();
    }

    /**
     * Mantém apenas letras e dígitos (tira pontos, traços, barras, parênteses, espaços...); nulo fica nulo.
     */
    public static String removeCaracteres(String texto) {
        if (texto == null) {
            return null;
        }
        // Only ASCII letters survive, so "ç" or "ã" are dropped entirely; run removeAcentos first
        // if they should remain as plain letters.
        return texto.replaceAll("[^A-Za-z0-9]", "");
    }

    public static String removeAcentos(String texto) {
        if (texto == null) {
            return "";
        }
        // NFD splits "ã" into "a" plus a combining tilde, and the regex removes the combining
        // marks, so "ação" becomes "acao"; unlike removeCaracteres, null gives "".
        return Normalizer.normalize(texto, Normalizer.Form.NFD).replaceAll("\\p{InCombiningDiacriticalMarks}+", "");
    }

    public static String limitaTexto(String texto, int tamanho) {
        if (texto == null) {
            return "";
        }
        // ("abcdef", 4) gives "abcd"; a text already within the limit is returned as is, and zero
        // gives "".
        return texto.length() > tamanho ? texto.substring(0, tamanho) : texto;
    }

    /**
     * Completa o texto com o caractere à direita até o tamanho (campo de largura fixa: corta o excesso).
     */
    public static String completaDireita(String texto, String caractere, int tamanho) {
        StringBuilder sb = new StringBuilder(texto == null ? "" : texto);
        // A multi-character filler can overshoot; the cut below trims it back, so ("ab", "xy", 5)
        // builds "abxyxy" and returns "abxyx", and a text longer than tamanho is cut too.
        while (sb.length() < tamanho) {
            sb.append(caractere);
        }
        return sb.length() > tamanho ? sb.substring(0, tamanho) : sb.toString();
    }

    /**
     * Completa o texto com o caractere à esquerda até o tamanho.
     */
    public static String completaEsquerda(String texto, String caractere, int tamanho) {
        String valor = texto == null ? "" : texto;
        StringBuilder sb = new StringBuilder();
        // Unlike completaDireita, nothing is cut: a text longer than tamanho comes back whole, and
        // a multi-character filler may overshoot; ("7", "0", 3) gives "007".
        while (sb.length() + valor.length() < tamanho) {
            sb.append(caractere);
        }
        return sb.append(valor).toString();
    }

    public static String completaZeroEsquerda(String texto, int tamanho) {
        // Trimming first means " 12 " with 5 gives "00012" instead of "0 12 ".
        return completaEsquerda(texto == null ? "" : texto.trim(), "0", tamanho);
    }

    public static String centraliza(String texto, int tamanho) {
        String valor = texto == null ? "" : texto;
        if (valor.length() >= tamanho) {
            return valor;
        }
        // The odd leftover space goes to the right: "ab" in 5 gives esquerda 1 and direita 2, so "
        // ab  ".
        int esquerda = (tamanho - valor.length()) / 2;
        int direita = tamanho - valor.length() - esquerda;
        return repete(" ", esquerda) + valor + repete(" ", direita);
    }

    public static String repete(String texto, int vezes) {
        StringBuilder sb = new StringBuilder();
        // Zero or negative vezes leaves the loop unentered and yields "".
        for (int i = 0; i < vezes; i++) {
            sb.append(texto);
        }
        return sb.toString();
    }

    public static String formatCNPJ(String cnpj) {
        // removeCaracteres keeps null and getText turns it into "", so a null document returns "".
        String valor = getText(removeCaracteres(cnpj));
        if (valor.length() != 14) {
            return valor;
        }
        // "12345678901234" becomes "12.345.678/9012-34".
        return valor.substring(0, 2) + "." + valor.substring(2, 5) + "." + valor.substring(5, 8) + "/"
                + valor.substring(8, 12) + "-" + valor.substring(12);
    }

    public static String formatCPF(String cpf) {
        String valor = getText(removeCaracteres(cpf));
        if (valor.length() != 11) {
            return valor;
        }
        // "12345678901" becomes "123.456.789-01".
        return valor.substring(0, 3) + "." + valor.substring(3, 6) + "." + valor.substring(6, 9) + "-" + valor.substring(9);
    }

    /**
     * Inscrição estadual no formato de SP (###.###.###.###); outros tamanhos ficam como vieram.
     */
    public static String formatIE(String ie) {
        String valor = getText(removeCaracteres(ie));
        if (valor.length() != 12 || !valor.matches("\\d+")) {
            return valor;
        }
        return valor.substring(0, 3) + "." + valor.substring(3, 6) + "." + valor.substring(6, 9) + "." + valor.substring(9);
    }
}
