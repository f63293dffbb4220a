/*
 * Gson deserializer that accepts several date shapes. It checks for JSON null, then an array, then
 * an object, and finally reads any other element as text, choosing the day-first or ISO pattern by
 * the presence of a slash.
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
import java.time.format.DateTimeFormatter;
import java.time.format.DateTimeParseException;

/**
 * LocalDate vindo do servidor: "yyyy-MM-dd" (também com hora, que é descartada), "dd/MM/yyyy",
 * [ano, mês, dia] ou {"year":..,"month":..,"day":..}.
 */
public class LocalDateDeserializer implements JsonDeserializer<LocalDate> {

    @Override
    public LocalDate deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
        if (json == null || json.isJsonNull()) {
            return null;
        }
        if (json.isJsonArray()) {
            JsonArray a = json.getAsJsonArray();
            // Positional: index 0 is the year, 1 the month and 2 the day. Any further elements are
            // ignored.
            return LocalDate.of(a.get(0).getAsInt(), a.get(1).getAsInt(), a.get(2).getAsInt());
        }
        if (json.isJsonObject()) {
            JsonObject o = json.getAsJsonObject();
            return LocalDate.of(o.get("year").getAsInt(), o.get("month").getAsInt(), o.get("day").getAsInt());
        }
        // Blank text maps to null, like JSON null, rather than raising an error.
        String texto = json.getAsString().trim();
        if (texto.isEmpty()) {
            return null;
        }
        try {
            if (texto.contains("/")) {
                return LocalDate.parse(texto, DateTimeFormatter.ofPattern("dd/MM/yyyy"));
            }
            // Text longer than 10 characters is cut to its first 10. A "yyyy-MM-ddTHH:mm:ss" value
            // therefore keeps only its date part, and any time or offset is discarded without
            // converting the zone.
            return LocalDate.parse(texto.length() > 10 ? texto.substring(0, 10) : texto, DateTimeFormatter.ISO_LOCAL_DATE);
        } catch (DateTimeParseException ex) {
            // Wrapping the parse error in JsonParseException makes Gson report a bad date like any
            // other malformed JSON, with the trimmed text in the message.
            throw new JsonParseException("Data inválida: " + texto, ex);
        }
    }
}
