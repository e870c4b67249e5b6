package net.dalsalix.mc.rest;

import java.util.List;
import java.util.Map;

/**
 * Status code, headers and body of an HTTP response. The header map is looked up by header name
 * as the server sent it, e.g. "Retry-After"; executors hand in a case-insensitive map.
 */
public class HttpResponse {

    private final int statusCode;
    private final Map<String, List<String>> responseHeader;
    private final byte[] content;

    public HttpResponse(int statusCode, Map<String, List<String>> responseHeader, byte[] content) {
        this.statusCode = statusCode;
        this.responseHeader = responseHeader;
        this.content = content;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public Map<String, List<String>> getResponseHeader() {
        return responseHeader;
    }

    public byte[] getContent() {
        return content;
    }
}
