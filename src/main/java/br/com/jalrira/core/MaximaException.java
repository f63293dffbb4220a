/*
 * Checked exception built from either a message or a wrapped cause.
 */
package br.com.jalrira.core;

public class MaximaException extends Exception {

    public MaximaException(String message) {
        super(message);
    }

    public MaximaException(Throwable cause) {
        super(cause);
    }
}
