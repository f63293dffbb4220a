/*
 * Reads a fixed text file line by line and prints to standard output each line whose length is not
 * exactly 240 characters. Missing-file and read errors are logged at SEVERE instead of being
 * thrown, and the stream is closed in the finally block.
 */
package br.com.caelum.stella.boleto.bancos;

import java.io.BufferedReader;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStreamReader;
import java.util.logging.Level;
import java.util.logging.Logger;

public class RemessaLer {

    public static void main(String[] args) {
        FileInputStream file1 = null;
        try {
            String urlarq = "C:/Maxima/remessa.rem";
            file1 = new FileInputStream(urlarq);
            // The reader decodes with the platform default charset, so the length test counts
            // decoded chars, not bytes.
            InputStreamReader leitor = new InputStreamReader(file1);
            BufferedReader br = new BufferedReader(leitor);
            String linha = br.readLine();
            while (linha != null) {
                // exibe as linhas que não possuem 240 caracteres
                if (linha.length() != 240) {
                    System.out.println(linha);
                }
                linha = br.readLine();
            }

        } catch (FileNotFoundException ex) {
            Logger.getLogger(RemessaLer.class.getName()).log(Level.SEVERE, null, ex);
        } catch (IOException ex) {
            Logger.getLogger(RemessaLer.class.getName()).log(Level.SEVERE, null, ex);
        } finally {
            try {
                // The null check covers the case where the FileInputStream constructor threw and
                // no stream was opened.
                if (file1 != null) {
                    file1.close();
                }
            } catch (IOException ex) {
                Logger.getLogger(RemessaLer.class.getName()).log(Level.SEVERE, null, ex);
            }

        }

    }

}
