/*
 * Helpers for the SAT flow: converting the coupon's dEmi text to a date, and appending SEFAZ
 * messages to a local text file.
 */
package br.com.jalrira.sat.util;

import br.com.jalrira.core.MaximaFile;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardOpenOption;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.util.logging.Level;
import java.util.logging.Logger;

public class SatUtils {

    /**
     * Fixed path; each salvarAviso call appends one line to this file.
     */
    public static final String ARQUIVO_AVISOS = "C:/Maxima/sat_avisos.txt";

    /**
     * Data do CF-e (dEmi, formato AAAAMMDD) para LocalDate; null se vazia ou inválida.
     */
    public static LocalDate dateStringToLocalDate(String data) {
        if (data == null || data.trim().isEmpty()) {
            return null;
        }
        try {
            // BASIC_ISO_DATE expects eight digits as yyyyMMdd; a dashed date or a wrong length
            // throws, is logged, and yields null, so callers must handle null.
            return LocalDate.parse(data.trim(), DateTimeFormatter.BASIC_ISO_DATE);
        } catch (DateTimeParseException ex) {
            Logger.getLogger(SatUtils.class.getName()).log(Level.SEVERE, null, ex);
            return null;
        }
    }

    /**
     * Registra a mensagem da SEFAZ devolvida pelo SAT no arquivo de avisos (uma linha por aviso, com data e hora).
     */
    public static void salvarAviso(String mensagem) {
        if (mensagem == null || mensagem.trim().isEmpty()) {
            return;
        }
        // Each line holds the day/month/year and time, " - ", the trimmed message and the platform
        // line separator.
        String linha = LocalDateTime.now().format(DateTimeFormatter.ofPattern("dd/MM/yyyy HH:mm:ss"))
                + " - " + mensagem.trim() + System.lineSeparator();
        try {
            File arquivo = new File(ARQUIVO_AVISOS);
            // Files.write with only APPEND does not create a missing file, so the file is first
            // created empty.
            if (!arquivo.exists()) {
                MaximaFile.escreveTexto(ARQUIVO_AVISOS, "");
            }
            Files.write(arquivo.toPath(), linha.getBytes(StandardCharsets.UTF_8), StandardOpenOption.APPEND);
        } catch (IOException ex) {
            // Failures are only logged, so a message that could not be written is lost without the
            // caller knowing.
            Logger.getLogger(SatUtils.class.getName()).log(Level.SEVERE, null, ex);
        }
    }
}
