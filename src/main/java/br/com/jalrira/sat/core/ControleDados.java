package br.com.jalrira.sat.core;

import java.util.regex.Pattern;

/**
 * Tratamento das respostas do equipamento SAT (campos separados por "|").
 */
public class ControleDados {

    /**
     * Separa o texto pelo separador literal, mantendo os campos vazios (a posição de cada campo
     * da resposta do SAT é fixa).
     */
    public static String[] quebrarString(String texto, String separador) {
        if (texto == null) {
            return new String[0];
        }
        return texto.split(Pattern.quote(separador), -1);
    }
}
