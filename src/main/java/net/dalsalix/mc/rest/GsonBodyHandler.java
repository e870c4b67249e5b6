/*
 * Encodes request bodies as UTF-8 JSON and decodes response bodies the same way; the single
 * stateless INSTANCE serves as both the request and the response handler.
 */
package net.dalsalix.mc.rest;

import java.lang.reflect.Type;
import java.nio.charset.StandardCharsets;

/**
 * JSON request and response bodies through {@link GsonUtils}, for {@link RestHandlerImpl}. A null
 * object serializes to no body.
 */
public class GsonBodyHandler implements RestHandlerImpl.RequestBodyHandler, RestHandlerImpl.ResponseBodyHandler {

    public static final GsonBodyHandler INSTANCE = new GsonBodyHandler();

    @Override
    public String getContentType() {
        // The charset named here matches the UTF-8 bytes that serialize produces.
        return "application/json; charset=utf-8";
    }

    @Override
    public <T> byte[] serialize(T obj) {
        return obj == null ? null : GsonUtils.toJson(obj).getBytes(StandardCharsets.UTF_8);
    }

    @Override
    public String getAccept() {
        return "application/json";
    }

    @Override
    public String getAcceptCharset() {
        return "utf-8";
    }

    @Override
    public <T> T deserialize(byte[] buffer, Type type) {
        // Decodes with the full Type, so generic types such as lists keep their element type.
        return GsonUtils.getInstance().fromJson(new String(buffer, StandardCharsets.UTF_8), type);
    }
}
