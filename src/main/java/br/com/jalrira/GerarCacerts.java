/*
 * Builds a production certificate chain through DFCadeiaCertificados using a fixed string argument
 * and prints its length in bytes; any exception is printed as a stack trace.
 */
package br.com.jalrira;

import com.fincatto.documentofiscal.DFAmbiente;
import com.fincatto.documentofiscal.utils.DFCadeiaCertificados;

public class GerarCacerts {

    public static void main(String[] args) {

        try {
            byte[] bytes = DFCadeiaCertificados.geraCadeiaCertificados(DFAmbiente.PRODUCAO, "12345678");
            System.out.println("-- bytes: " + bytes.length);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

}
