/* Stand-in for the SPED EFD ICMS/IPI library br.com.swconsultoria.efd.icms (not served by any registry here): the exception raised when the EFD file cannot be written. */
package br.com.swconsultoria.efd.icms.exception;

public class EfdException extends Exception {

    public EfdException(String message, Throwable cause) {
        super(message, cause);
    }
}
