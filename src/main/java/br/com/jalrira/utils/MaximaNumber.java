package br.com.jalrira.utils;

import java.math.BigDecimal;
import java.math.RoundingMode;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Locale;

public class MaximaNumber {

    private static final Locale PT_BR = new Locale("pt", "BR");
    private static final BigDecimal CEM = new BigDecimal("100");

    private static DecimalFormat formato(String padrao, boolean agrupa) {
        DecimalFormatSymbols simbolos = new DecimalFormatSymbols(PT_BR);
        simbolos.setDecimalSeparator(',');
        simbolos.setGroupingSeparator('.');
        simbolos.setMinusSign('-');
        DecimalFormat df = new DecimalFormat(padrao, simbolos);
        df.setGroupingUsed(agrupa);
        df.setRoundingMode(RoundingMode.HALF_EVEN);
        return df;
    }

    private static String padrao(int casas) {
        StringBuilder sb = new StringBuilder("#,##0");
        if (casas > 0) {
            sb.append('.');
            for (int i = 0; i < casas; i++) {
                sb.append('0');
            }
        }
        return sb.toString();
    }

    /**
     * Número no formato brasileiro (1.234,56) com o número de casas pedido; nulo vira vazio.
     */
    public static String bigDecimalToString(BigDecimal valor, int casas) {
        if (valor == null) {
            return "";
        }
        return formato(padrao(casas), true).format(valor);
    }

    /**
     * Valor monetário no formato brasileiro (1.234,56); nulo vira 0,00.
     */
    public static String formataNumero(BigDecimal valor) {
        return bigDecimalToString(valor == null ? BigDecimal.ZERO : valor, 2);
    }

    /**
     * Quantidade no formato brasileiro com até 3 casas, sem zeros à direita (1,5 / 2 / 0,125).
     */
    public static String quantidadeToString(BigDecimal valor) {
        return formato("#,##0.###", true).format(valor == null ? BigDecimal.ZERO : valor);
    }

    /**
     * Número no formato do arquivo SPED: sem separador de milhar, vírgula decimal, 2 casas (1234,56).
     */
    public static String formataNumeroSped(BigDecimal valor) {
        return formato("0.00", false).format(valor == null ? BigDecimal.ZERO : valor);
    }

    /**
     * Texto digitado (1.234,56 / 1234,56 / 10 / R$ 5,00) em valor com 2 casas; vazio ou inválido devolve null.
     */
    public static BigDecimal moneyToBigDecimal(String texto) {
        BigDecimal valor = parse(texto);
        return valor == null ? null : valor.setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * Texto digitado (1,500 / 2 / 1.234,567) em quantidade; vazio ou inválido devolve null.
     */
    public static BigDecimal quantidadeToBigDecimal(String texto) {
        return parse(texto);
    }

    private static BigDecimal parse(String texto) {
        if (texto == null) {
            return null;
        }
        String valor = texto.replace("R$", "").replace("%", "").replaceAll("\\s", "");
        if (valor.isEmpty()) {
            return null;
        }
        if (valor.contains(",")) {
            valor = valor.replace(".", "").replace(',', '.');
        } else if (valor.indexOf('.') >= 0) {
            int pontos = valor.length() - valor.replace(".", "").length();
            int casas = valor.length() - valor.lastIndexOf('.') - 1;
            // ponto como separador de milhar (1.234 / 1.234.567); senão, ponto decimal (0.5)
            if (pontos > 1 || casas == 3) {
                valor = valor.replace(".", "");
            }
        }
        try {
            return new BigDecimal(valor);
        } catch (NumberFormatException ex) {
            return null;
        }
    }

    public static BigDecimal negativa(BigDecimal valor) {
        return valor == null ? null : valor.negate();
    }

    /**
     * Texto em inteiro; vazio ou inválido devolve 0.
     */
    public static int toInt(String texto) {
        BigDecimal valor = parse(texto);
        if (valor == null) {
            return 0;
        }
        try {
            return valor.setScale(0, RoundingMode.DOWN).intValueExact();
        } catch (ArithmeticException ex) {
            return 0;
        }
    }

    /**
     * Percentual (0 a 100) aplicado ao valor, com 2 casas.
     */
    public static BigDecimal calculaPercentual(BigDecimal valor, BigDecimal percentual) {
        if (valor == null || percentual == null) {
            return BigDecimal.ZERO.setScale(2);
        }
        return valor.multiply(percentual).divide(CEM, 2, RoundingMode.HALF_EVEN);
    }

    /**
     * Diferença de arredondamento entre o total e a soma das parcelas (total / parcelas, 2 casas).
     * Somada a uma das parcelas, fecha o total.
     */
    public static BigDecimal diferencaSomatoriaParcleas(BigDecimal total, BigDecimal parcelas) {
        if (total == null || parcelas == null || parcelas.signum() == 0) {
            return BigDecimal.ZERO;
        }
        BigDecimal valorParcela = total.divide(parcelas, 2, RoundingMode.HALF_EVEN);
        return total.subtract(valorParcela.multiply(parcelas)).setScale(2, RoundingMode.HALF_EVEN);
    }

    /**
     * Peso lido da balança Toledo: texto com separador (01,250 / 1.250) ou só dígitos em gramas (01250), em kg com 3 casas.
     */
    public static BigDecimal convertStringToNumberToledo(String peso) {
        if (peso == null) {
            return BigDecimal.ZERO.setScale(3);
        }
        String valor = peso.replaceAll("[^0-9,.]", "");
        if (valor.isEmpty()) {
            return BigDecimal.ZERO.setScale(3);
        }
        try {
            if (valor.contains(",") || valor.contains(".")) {
                return new BigDecimal(valor.replace(',', '.')).setScale(3, RoundingMode.HALF_EVEN);
            }
            return new BigDecimal(valor).movePointLeft(3).setScale(3, RoundingMode.HALF_EVEN);
        } catch (NumberFormatException ex) {
            return BigDecimal.ZERO.setScale(3);
        }
    }
}
