/*
 * An immutable request value assembled through the nested Builder: setters fill builder fields,
 * build copies them into a new request, and fromRequest turns an existing request back into a
 * builder so that a changed copy can be made. The header list is copied and made unmodifiable on
 * build, so later builder changes never reach a built request.
 */
package net.dalsalix.mc.rest;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An immutable HTTP request, built by {@link Builder}. The method defaults to GET, which also
 * suits a WebSocket upgrade.
 */
public class HttpRequest {

    private final String method;
    private final String uri;
    private final List<HttpHeader> headers;
    private final String contentType;
    private final byte[] body;
    private final String accept;
    private final String acceptCharset;

    private HttpRequest(Builder builder) {
        this.method = builder.method;
        this.uri = builder.uri;
        this.headers = Collections.unmodifiableList(new ArrayList<>(builder.headers));
        this.contentType = builder.contentType;
        // The body array is shared by reference with the builder and with getBody callers, so
        // changing its bytes changes every request holding it.
        this.body = builder.body;
        this.accept = builder.accept;
        this.acceptCharset = builder.acceptCharset;
    }

    public String getMethod() {
        return method;
    }

    public String getUri() {
        return uri;
    }

    public List<HttpHeader> getHeaders() {
        return headers;
    }

    public String getContentType() {
        return contentType;
    }

    public byte[] getBody() {
        return body;
    }

    public String getAccept() {
        return accept;
    }

    public String getAcceptCharset() {
        return acceptCharset;
    }

    public static class Builder {

        /**
         * A builder that never calls setMethod yields a GET.
         */
        private String method = "GET";
        private String uri;
        private final List<HttpHeader> headers = new ArrayList<>();
        private String contentType;
        private byte[] body;
        private String accept;
        private String acceptCharset;

        public Builder() {
        }

        /**
         * A builder holding a copy of every part of the given request.
         */
        public static Builder fromRequest(HttpRequest request) {
            Builder builder = new Builder();
            builder.method = request.method;
            builder.uri = request.uri;
            // The headers are copied as they stand, not through addHeaders, so duplicate names in
            // the source request survive.
            builder.headers.addAll(request.headers);
            builder.contentType = request.contentType;
            builder.body = request.body;
            builder.accept = request.accept;
            builder.acceptCharset = request.acceptCharset;
            return builder;
        }

        public Builder setMethod(String method) {
            this.method = method;
            return this;
        }

        public Builder setUri(String uri) {
            this.uri = uri;
            return this;
        }

        /**
         * Merges the headers in: a header replaces those of the same name (case-insensitive)
         * already present.
         */
        public Builder addHeaders(List<HttpHeader> headersToAdd) {
            // Each incoming header first removes every present header of the same name, then is
            // appended. For example, [Accept-Language: de, X-Id: 1] plus [accept-language: en]
            // gives [X-Id: 1, accept-language: en]: the merged header moves to the end. If the
            // list passed in repeats a name, its last entry wins.
            for (HttpHeader header : headersToAdd) {
                // The loop runs backwards so that removing index i does not shift an element that
                // has not yet been checked.
                for (int i = headers.size() - 1; i >= 0; i--) {
                    if (headers.get(i).getName().equalsIgnoreCase(header.getName())) {
                        headers.remove(i);
                    }
                }
                headers.add(header);
            }
            return this;
        }

        public Builder setContentType(String contentType) {
            this.contentType = contentType;
            return this;
        }

        public Builder setBody(byte[] body) {
            this.body = body;
            return this;
        }

        public Builder setAccept(String accept) {
            this.accept = accept;
            return this;
        }

        public Builder setAcceptCharset(String acceptCharset) {
            this.acceptCharset = acceptCharset;
            return this;
        }

        public HttpRequest build() {
            return new HttpRequest(this);
        }
    }
}
