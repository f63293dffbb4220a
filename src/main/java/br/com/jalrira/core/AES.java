/*
 * Encrypts text with AES and decrypts it again. encrypt turns UTF-8 text into Base64 ciphertext
 * and decrypt reverses it, with both deriving the same key from the given key text. Any failure is
 * logged and reported as a null result rather than an exception.
 */
package br.com.jalrira.core;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Arrays;
import java.util.Base64;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/**
 * Cifra e decifra textos com AES (chave de 128 bits derivada da chave informada), em Base64.
 */
public class AES {

    /**
     * SHA-256 gives 32 bytes and only the first 16 are kept, giving a 128-bit AES key; the same
     * key text yields the same key on every call.
     */
    private static SecretKeySpec chave(String chave) throws Exception {
        byte[] hash = MessageDigest.getInstance("SHA-256").digest(chave.getBytes(StandardCharsets.UTF_8));
        return new SecretKeySpec(Arrays.copyOf(hash, 16), "AES");
    }

    public static String encrypt(String texto, String chave) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, chave(chave));
            return Base64.getEncoder().encodeToString(cipher.doFinal(texto.getBytes(StandardCharsets.UTF_8)));
        } catch (Exception ex) {
            Logger.getLogger(AES.class.getName()).log(Level.SEVERE, null, ex);
            // The result is null instead of an exception, so callers must check for it.
            return null;
        }
    }

    public static String decrypt(String texto, String chave) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, chave(chave));
            // Surrounding whitespace, such as a trailing newline read from a file, is trimmed
            // before Base64 decoding. Invalid Base64, a wrong key that fails the padding check, or
            // null input all end in null.
            return new String(cipher.doFinal(Base64.getDecoder().decode(texto.trim())), StandardCharsets.UTF_8);
        } catch (Exception ex) {
            Logger.getLogger(AES.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }
}
