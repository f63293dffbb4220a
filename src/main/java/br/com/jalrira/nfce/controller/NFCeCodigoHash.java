/*
 * Returns the SHA-1 digest of the UTF-8 bytes of the given text as lowercase hexadecimal.
 */
package br.com.jalrira.nfce.controller;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Hash do QR-Code da NFC-e (versão 2): SHA-1 dos parâmetros concatenados ao CSC, em hexadecimal.
 */
public class NFCeCodigoHash {

    public static String calcula(String texto) {
        try {
            byte[] hash = MessageDigest.getInstance("SHA-1").digest(texto.getBytes(StandardCharsets.UTF_8));
            StringBuilder hexa = new StringBuilder(hash.length * 2);
            for (byte b : hash) {
                // %02x pads each byte to two digits and prints negatives unsigned, so byte -1
                // gives ff and the result is always 40 characters.
                hexa.append(String.format("%02x", b));
            }
            return hexa.toString();
        } catch (NoSuchAlgorithmException ex) {
            throw new IllegalStateException(ex);
        }
    }
}
