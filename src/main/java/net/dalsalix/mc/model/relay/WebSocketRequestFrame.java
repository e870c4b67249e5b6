package net.dalsalix.mc.model.relay;

import com.google.gson.JsonDeserializationContext;
import com.google.gson.JsonDeserializer;
import com.google.gson.JsonElement;
import com.google.gson.JsonParseException;
import com.google.gson.annotations.JsonAdapter;

import java.lang.reflect.Type;

/**
 * A relay frame from the backend: one JSON object per WebSocket text message, with the fields
 * named as the getters. A frame holding "resultCode" is a {@link WebSocketResultFrame}, any other
 * a {@link WebSocketDataRequestFrame}; byte arrays are written as GsonUtils writes them (Base64).
 */
@JsonAdapter(WebSocketRequestFrame.Deserializer.class)
public class WebSocketRequestFrame {

    private String writeState;
    private Float progress;

    protected WebSocketRequestFrame(String writeState, Float progress) {
        this.writeState = writeState;
        this.progress = progress;
    }

    public String getWriteState() {
        return writeState;
    }

    /**
     * Progress of the backend's work, 0..1, or null.
     */
    public Float getProgress() {
        return progress;
    }

    static class Deserializer implements JsonDeserializer<WebSocketRequestFrame> {
        @Override
        public WebSocketRequestFrame deserialize(JsonElement json, Type typeOfT, JsonDeserializationContext context) throws JsonParseException {
            if (json == null || json.isJsonNull()) {
                return null;
            }
            if (!json.isJsonObject()) {
                throw new JsonParseException("Relay frame is no JSON object.");
            }
            return context.deserialize(json, json.getAsJsonObject().has("resultCode")
                    ? WebSocketResultFrame.class
                    : WebSocketDataRequestFrame.class);
        }
    }
}
