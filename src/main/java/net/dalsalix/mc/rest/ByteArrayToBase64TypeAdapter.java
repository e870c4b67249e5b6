/*
 * Gson adapter that maps a byte[] to a Base64 JSON string and JSON null to null in both
 * directions; for example, {1, 2} is written as "AQI=" and read back as the same two bytes.
 */
package net.dalsalix.mc.rest;

import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;
import com.google.gson.stream.JsonWriter;

import java.io.IOException;

import net.dalsalix.mc.utils.Base64;

/**
 * Writes a byte[] as a standard, padded Base64 string, and reads it back.
 */
public class ByteArrayToBase64TypeAdapter extends TypeAdapter<byte[]> {

    @Override
    public void write(JsonWriter out, byte[] value) throws IOException {
        if (value == null) {
            out.nullValue();
        } else {
            out.value(Base64.encodeToString(value));
        }
    }

    @Override
    public byte[] read(JsonReader in) throws IOException {
        if (in.peek() == JsonToken.NULL) {
            // nextNull consumes the null token so that the reader moves past it.
            in.nextNull();
            return null;
        }
        return Base64.decode(in.nextString());
    }
}
