/*
 * Gson deserializer for date-time values. It handles JSON null, arrays, nested date/time objects
 * and text, in that order. Text is routed by shape: a slash selects the day-first patterns, and 10
 * characters means an ISO date only. Otherwise the text is ISO, and it is converted from its
 * offset when one is present. Blank text and JSON null both yield null.
 */
package br.com.jalrira.serializer;

import com.google.gson.JsonArray;
import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParseException;

import java.lang.reflect.Type;
import java.time.LocalDate;
import java.time.LocalDateTime;
import java.time.OffsetDateTime;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * LocalDateTime vindo do servidor: ISO ("yyyy-MM-ddTHH:mm:ss", com ou sem fuso, ou só a data),
 * "dd/MM/yyyy HH:mm:ss", [ano, mês, dia, hora, minuto, segundo, nano] ou {"date":{..},"time":{..}}.
 */
public class LocalDateTimeDeserializer implements JsonDeserializer<LocalDateTime> {

    @Override
    public LocalDateTime deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            JsonArray a = json.getAsJsonArray();
            // Year, month and day at indexes 0–2 are required. Hour, minute, second and nano come
            // from parte and default to 0, so a three-element array gives midnight.
            return LocalDateTime.of(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt(),
                    parte(a, 3), parte(a, 4), parte(a, 5), parte(a, 6));
        }
        if (json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            // Both nested "date" and "time" objects are expected. Only "nano" is optional and
            // defaults to 0.
            JsonObject d = o.getAsJsonObject("date");
            JsonObject t = o.getAsJsonObject("time");
            return LocalDateTime.of(d.get("year").getAsInt(), d.get("month").getAsInt(), d.get("day").getAsInt(),
                    t.get("hour").getAsInt(), t.get("minute").getAsInt(), t.get("second").getAsInt(),
                    t.has("nano") ? t.get("nano").getAsInt() : 0);
        }
        String texto = json.getAsString().trim();
        if (texto.isEmpty()) {
            return null;
        }
        try {
            if (texto.contains("/")) {
                // The length picks the pattern: "dd/MM/yyyy HH:mm" is exactly 16 characters and
                // "dd/MM/yyyy HH:mm:ss" is 19, so only texts over 16 use the seconds pattern.
                return LocalDateTime.parse(texto, DateTimeFormatter.ofPattern(texto.length() > 16 ? "dd/MM/yyyy HH:mm:ss" : "dd/MM/yyyy HH:mm"));
            }
            // A 10-character text is taken as an ISO date only and placed at the start of that
            // day.
            if (texto.length() == 10) {
                return LocalDate.parse(texto, DateTimeFormatter.ISO_LOCAL_DATE).atStartOfDay();
            }
            // Replacing a space with T lets "yyyy-MM-dd HH:mm:ss" be parsed as ISO.
            String iso = texto.replace(' ', 'T');
            // Treats the text as carrying an offset if it ends in Z or in a sign, two digits, an
            // optional colon and two more digits, such as "-03:00".
            if (iso.endsWith("Z") || iso.matches(".*[+-]\\d{2}:?\\d{2}$")) {
                // The offset value is moved to the same instant in the JVM's default zone before
                // the zone is dropped, so the result depends on the machine's zone setting.
                return OffsetDateTime.parse(iso, DateTimeFormatter.ISO_OFFSET_DATE_TIME)
                        .atZoneSameInstant(ZoneId.systemDefault()).toLocalDateTime();
            }
            return LocalDateTime.parse(iso, DateTimeFormatter.ISO_LOCAL_DATE_TIME);
        } catch (DateTimeParseException ex) {
            throw new JsonParseException("Data e hora inválida: " + texto, ex);
        }
    }

    /**
     * Returns the integer at the index, or 0 when the array is too short.
     */
    private static int parte(JsonArray a, int indice) {
        return a.size() > indice ? a.get(indice).getAsInt() : 0;
    }
}
