/*
 * Date helpers for Brazilian day-first text. Parsing trims the input and returns null for blank or
 * unparseable text; formatting returns an empty string for null. Conversions to Date and
 * ZonedDateTime, and the current-time helpers, use the JVM's default zone and clock, so their
 * results vary with the machine's settings.
 */
package br.com.jalrira.utils;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.LocalTime;
import java.time.ZoneId;
import java.time.ZonedDateTime;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;
import java.time.format.ResolverStyle;
import java.time.temporal.TemporalAdjusters;
import java.util.Date;

public class MaximaDate {

    /**
     * STRICT resolving rejects impossible dates such as 31/02 instead of adjusting them. The
     * pattern uses uuuu, the proleptic year, because in STRICT mode yyyy would also need an era to
     * resolve.
     */
    private static final DateTimeFormatter DATA = DateTimeFormatter.ofPattern("dd/MM/uuuu").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter DATA_HORA = DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm:ss").withResolverStyle(ResolverStyle.STRICT);
    private static final DateTimeFormatter HORA = DateTimeFormatter.ofPattern("HH:mm:ss");
    private static final DateTimeFormatter DATA_HORA_MINUTO = DateTimeFormatter.ofPattern("dd/MM/uuuu HH:mm").withResolverStyle(ResolverStyle.STRICT);

    /**
     * Texto dd/MM/yyyy em data; vazio ou inválido devolve null.
     */
    public static LocalDate convertToLocalDate(String data) {
        if (data == null || data.trim().isEmpty()) {
            return null;
        }
        try {
            return LocalDate.parse(data.trim(), DATA);
        } catch (DateTimeParseException ex) {
            return null;
        }
    }

    /**
     * Texto dd/MM/yyyy HH:mm:ss (ou HH:mm) em data e hora; vazio ou inválido devolve null.
     */
    public static LocalDateTime convertToLocalDateTime(String dataHora) {
        if (dataHora == null || dataHora.trim().isEmpty()) {
            return null;
        }
        String valor = dataHora.trim();
        try {
            // The seconds pattern is tried first and the minutes pattern only if it fails. Each
            // must match the whole trimmed text, otherwise the result is null.
            return LocalDateTime.parse(valor, DATA_HORA);
        } catch (DateTimeParseException ex) {
            try {
                return LocalDateTime.parse(valor, DATA_HORA_MINUTO);
            } catch (DateTimeParseException ex2) {
                return null;
            }
        }
    }

    public static String getData(LocalDate data) {
        return data == null ? "" : data.format(DATA);
    }

    public static String getData(LocalDateTime data) {
        // Only the date part is formatted; the time is dropped.
        return data == null ? "" : data.format(DATA);
    }

    public static String getDataHora(LocalDateTime dataHora) {
        return dataHora == null ? "" : dataHora.format(DATA_HORA);
    }

    public static Date getDate(LocalDate data) {
        // Midnight in the default zone becomes the instant, so the same LocalDate can map to
        // different Date values on machines set to different zones.
        return data == null ? null : Date.from(data.atStartOfDay(ZoneId.systemDefault()).toInstant());
    }

    public static ZonedDateTime convert(LocalDateTime dataHora) {
        // Nanoseconds are cleared first, so the zoned value has whole seconds only.
        return dataHora == null ? null : dataHora.withNano(0).atZone(ZoneId.systemDefault());
    }

    /**
     * Data (sem hora) com a hora atual, no fuso da máquina.
     */
    public static ZonedDateTime convert(LocalDate data) {
        // Each call takes the current clock time, so two calls on the same date give different
        // results.
        return data == null ? null : data.atTime(LocalTime.now().withNano(0)).atZone(ZoneId.systemDefault());
    }

    /**
     * Hora atual no formato HH:mm:ss.
     */
    public static String getHoraAtual() {
        return LocalTime.now().format(HORA);
    }

    public static LocalDate getPrimeiroDiaMes() {
        // Based on today's date from the system clock; the result's day of month is always 1.
        return LocalDate.now().with(TemporalAdjusters.firstDayOfMonth());
    }

    /**
     * lastDayOfMonth accounts for month length and leap years, for example day 29 for February in
     * a leap year.
     */
    public static LocalDate getUltimoDiaMes() {
        return LocalDate.now().with(TemporalAdjusters.lastDayOfMonth());
    }
}
