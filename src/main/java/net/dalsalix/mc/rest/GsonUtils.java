/*
 * Keeps one shared Gson whose behaviour differs from a default Gson in two ways: byte arrays
 * become Base64 strings through ByteArrayToBase64TypeAdapter, and Dates go through
 * IsoDateTypeAdapter. toJson and fromJson delegate to that instance, and getInstance returns it
 * for callers that need other Gson calls.
 */
package net.dalsalix.mc.rest;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

import net.dalsalix.mc.utils.ISODateTimeFormatParser;

/**
 * The one Gson of the SDK, for the backend, the relay and local storage. byte[] is a Base64
 * string; a Date is an ISO-8601 string in UTC ("2024-05-01T12:00:00.000+00:00").
 */
public final class GsonUtils {

    /**
     * nullSafe lets Gson write and read JSON null itself, so IsoDateTypeAdapter.write never
     * receives a null Date and read never meets a null token.
     */
    private static final Gson gson = new GsonBuilder()
        .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
        .registerTypeAdapter(Date.class, new IsoDateTypeAdapter().nullSafe())
        .create();

    private GsonUtils() {
    }

    public static Gson getInstance() {
        return gson;
    }

    public static String toJson(Object value) {
        return gson.toJson(value);
    }

    public static <T> T fromJson(String json, Class<T> type) {
        return gson.fromJson(json, type);
    }

    private static class IsoDateTypeAdapter extends TypeAdapter<Date> {
        @Override
        public void write(JsonWriter out, Date value) throws IOException {
            // Pinning the calendar to UTC makes the written string depend only on the instant, not
            // on the device's default time zone.
            GregorianCalendar calendar = new GregorianCalendar(TimeZone.getTimeZone("UTC"));
            calendar.setTime(value);
            out.value(ISODateTimeFormatParser.fromDate(calendar));
        }

        @Override
        public Date read(JsonReader in) throws IOException {
            String s = in.nextString();
            try {
                return ISODateTimeFormatParser.toDate(s);
            } catch (NumberFormatException e) {
                // A parse failure reported as NumberFormatException is rethrown as
                // JsonParseException carrying the offending text.
                throw new JsonParseException("Invalid date: " + s, e);
            }
        }
    }
}
