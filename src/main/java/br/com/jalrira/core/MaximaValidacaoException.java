/*
 * Checked exception carrying only a message; the printing code rewraps MaximaException into it.
 */
package br.com.jalrira.core;

public class MaximaValidacaoException extends Exception {

    public MaximaValidacaoException(String message) {
        super(message);
    }
}
