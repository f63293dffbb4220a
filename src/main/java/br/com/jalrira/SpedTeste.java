/*
 * Defines an entry point whose main method does nothing when run.
 */
package br.com.jalrira;

public class SpedTeste {

    public static void main(String[] args) {
    }

}
