/*
 * Checked exception carrying only a message; callers must catch or declare it.
 */
package br.com.jalrira.core;

public class MaximaDescontoException extends Exception {

    public MaximaDescontoException(String message) {
        super(message);
    }
}
