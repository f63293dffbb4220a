/*
 * Checks Brazilian CPF and CNPJ numbers by their two check digits. isValid strips every non-digit,
 * then dispatches by length: 11 digits go to the CPF check, 14 to the CNPJ check, and any other
 * length fails. Each check computes both digits from the preceding ones and compares them with the
 * last two characters.
 */
package br.com.jalrira.utils;

public class MaximaCnpjCpf {

    /**
     * Valida CPF (11 dígitos) ou CNPJ (14 dígitos) pelos dígitos verificadores; aceita o texto com ou sem máscara.
     */
    public static boolean isValid(String cnpjCpf) {
        if (cnpjCpf == null) {
            return false;
        }
        String digitos = cnpjCpf.replaceAll("\\D", "");
        if (digitos.length() == 11) {
            return isCpf(digitos);
        }
        if (digitos.length() == 14) {
            return isCnpj(digitos);
        }
        return false;
    }

    private static boolean isCpf(String cpf) {
        // Rejected explicitly because repeated digits pass the arithmetic: for 11111111111 both
        // computed digits come out as 1.
        if (cpf.chars().distinct().count() == 1) {
            return false;
        }
        int d1 = digitoCpf(cpf, 9);
        int d2 = digitoCpf(cpf, 10);
        return d1 == cpf.charAt(9) - '0' && d2 == cpf.charAt(10) - '0';
    }

    private static int digitoCpf(String cpf, int quantidade) {
        int soma = 0;
        for (int i = 0; i < quantidade; i++) {
            // Weights run from quantidade+1 down to 2. That is 10..2 over nine digits for the
            // first check digit and 11..2 over ten digits, including the first check digit, for
            // the second. A remainder of 10 of sum×10 mod 11 becomes 0.
            soma += (cpf.charAt(i) - '0') * (quantidade + 1 - i);
        }
        int resto = (soma * 10) % 11;
        return resto == 10 ? 0 : resto;
    }

    private static boolean isCnpj(String cnpj) {
        if (cnpj.chars().distinct().count() == 1) {
            return false;
        }
        int d1 = digitoCnpj(cnpj, 12);
        int d2 = digitoCnpj(cnpj, 13);
        return d1 == cnpj.charAt(12) - '0' && d2 == cnpj.charAt(13) - '0';
    }

    private static int digitoCnpj(String cnpj, int quantidade) {
        int soma = 0;
        int peso = 2;
        // Walks the prefix from right to left with weights 2..9, restarting at 2 after 9. A
        // remainder below 2 gives 0, otherwise the digit is 11 minus the remainder.
        for (int i = quantidade - 1; i >= 0; i--) {
            soma += (cnpj.charAt(i) - '0') * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
