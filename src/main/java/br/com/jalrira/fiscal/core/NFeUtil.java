package br.com.jalrira.fiscal.core;

public class NFeUtil {

    /**
     * Dígito verificador (módulo 11, pesos 2 a 9 da direita para a esquerda) da chave de acesso de 43 dígitos.
     */
    public static Integer modulo11(String chave) {
        int soma = 0;
        int peso = 2;
        for (int i = chave.length() - 1; i >= 0; i--) {
            soma += Character.getNumericValue(chave.charAt(i)) * peso;
            peso = peso == 9 ? 2 : peso + 1;
        }
        int resto = soma % 11;
        return resto < 2 ? 0 : 11 - resto;
    }
}
