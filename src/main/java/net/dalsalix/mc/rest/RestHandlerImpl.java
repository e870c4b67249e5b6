/*
 * Gives AbstractRestHandler its body format through two pluggable handlers. The request handler
 * sets the content type and serializes the outgoing body. The response handler sets the Accept and
 * Accept-Charset headers and turns response bytes back into objects. Either handler may be null,
 * and then the matching steps are skipped.
 */
package net.dalsalix.mc.rest;

import java.lang.reflect.Type;

public class RestHandlerImpl extends AbstractRestHandler {

    /**
     * A null content type leaves whatever the builder already holds in place.
     */
    public interface RequestBodyHandler {
        String getContentType();
        <T> byte[] serialize(T obj);
    }

    public interface ResponseBodyHandler {
        String getAccept();

        String getAcceptCharset();
        <T> T deserialize(byte[] buffer, Type type);
    }

    private final RequestBodyHandler requestBodyHandler;

    private final ResponseBodyHandler responseBodyHandler;

    public RestHandlerImpl(RequestBodyHandler requestBodyHandler,
                           ResponseBodyHandler responseBodyHandler) {

        this.requestBodyHandler = requestBodyHandler;
        this.responseBodyHandler = responseBodyHandler;
    }

    @Override
    protected <TIn> void addSpecificRequestData(HttpRequest.Builder builder,
                                                TIn body) {

        // With no request handler, the builder gets neither a body nor a content type from this
        // method.
        if (requestBodyHandler != null) {

            if (requestBodyHandler.getContentType() != null) {
                builder.setContentType(requestBodyHandler.getContentType());
            }

            builder.setBody(requestBodyHandler.serialize(body));
        }

        // Each Accept header is set only when the handler returns a non-null value.
        if (responseBodyHandler != null) {

            if (responseBodyHandler.getAccept() != null) {
                builder.setAccept(responseBodyHandler.getAccept());
            }

            if (responseBodyHandler.getAcceptCharset() != null) {
                builder.setAcceptCharset(responseBodyHandler.getAcceptCharset());
            }
        }
    }

    @Override
    protected <TOut> TOut parseContent(byte[] content, Type contentType) {

        // Without a response handler, every parsed result is null and no exception is raised.
        return responseBodyHandler != null
                ? responseBodyHandler.deserialize(content, contentType)
                : null;
    }
}
