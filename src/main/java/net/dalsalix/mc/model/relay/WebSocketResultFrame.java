package net.dalsalix.mc.model.relay;

import com.google.gson.JsonElement;

/**
 * Backend → phone, the last frame: "resultCode" ("Ok" on success), "result" (on success a JSON
 * string or null) and "resultType" ("TkErrorDescriptor" when "result" is an error descriptor).
 */
public class WebSocketResultFrame extends WebSocketRequestFrame {

    private String resultCode;
    private JsonElement result;
    private String resultType;

    public WebSocketResultFrame(String resultCode, JsonElement result, String resultType, Float progress) {
        super(null, progress);
        this.resultCode = resultCode;
        this.result = result;
        this.resultType = resultType;
    }

    public String getResultCode() {
        return resultCode;
    }

    public JsonElement getResult() {
        return result;
    }

    public String getResultType() {
        return resultType;
    }
}
