/*
 * Prints to standard output what AES.encrypt returns for a fixed string and key.
 */
package br.com.jalrira;

import br.com.jalrira.core.AES;

public class BDSenha {

    public static void main(String[] args) {
        String senha = "<SENHA>";
        System.out.println(AES.encrypt(senha, "<AES_KEY>"));
    }

}
