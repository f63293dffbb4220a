package br.com.jalrira.utils;

public class MaximaFormat {

    /**
     * Chave de acesso da NF-e/NFC-e em grupos de 4 dígitos, como no DANFE.
     */
    public static String formataChaveNfe(String chave) {
        if (chave == null) {
            return "";
        }
        String digitos = chave.replaceAll("\\D", "");
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < digitos.length(); i += 4) {
            if (sb.length() > 0) {
                sb.append(' ');
            }
            sb.append(digitos, i, Math.min(i + 4, digitos.length()));
        }
        return sb.toString();
    }
}
