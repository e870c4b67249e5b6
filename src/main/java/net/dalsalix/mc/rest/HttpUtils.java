package net.dalsalix.mc.rest;

import com.zallevo.mobile.utils.Func1;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.dalsalix.mc.model.ClientInfo;
import net.dalsalix.mc.relay.AsyncWebSocketFactory;
import net.dalsalix.mc.relay.WebSocketFactory;

/**
 * Helpers that wrap HTTP executors and socket factories with logging, request interception or
 * default headers.
 */
public class HttpUtils {
    private static final String CLIENT_INFO_HEADER_NAME = "x-tapkey-client";

    public static AsyncHttpRequestExecutor applyLogging(AsyncHttpRequestExecutor executor) {
        return new LoggingAsyncHttpRequestExecutor(executor);
    }

    public static AsyncHttpRequestExecutor applyRequestInterceptor(AsyncHttpRequestExecutor executor, HttpRequestInterceptor requestInterceptor) {

        // A null interceptor returns the executor itself, not a wrapper, so callers can pass an
        // optional interceptor at no extra cost.
        if (requestInterceptor == null) {
            return executor;
        }

        // The interceptor runs again for every request at execution time, not once when the
        // wrapper is built.
        return (request, cancellationToken) -> {
            // Let the interceptor modify the request before executing it
            HttpRequest newRequest = requestInterceptor.intercept(request);

            return executor.executeRequestAsync(newRequest, cancellationToken);
        };
    }

    public static HttpRequestInterceptor buildDefaultHeadersRequestInterceptor(ClientInfo clientInfo) {

        // Line breaks and tabs are stripped because a header value must stay on one line; CR or LF
        // inside it would break the header.
        String clientInfoAsJson = GsonUtils.toJson(clientInfo).replaceAll("[\n\r\t]", "");

        List<HttpHeader> headersToAdd = Arrays.asList(
                new HttpHeader(CLIENT_INFO_HEADER_NAME, clientInfoAsJson),
                new HttpHeader("Accept-Language", buildLocaleStr(Locale.getDefault()))
        );

        return HttpUtils.buildRequestInterceptorFromHeaders(headersToAdd);
    }

    private static String buildLocaleStr(Locale locale){
        if (locale == null)
            return null;

        String language = locale.getLanguage();
        String country = locale.getCountry();

        // An empty country gives only the language, e.g. "de" rather than "de-"; with both set the
        // result is "de-AT".
        if (country != null && !"".equals(locale.getCountry())) {
            return language + "-" + country;
        }
        return language;
    }

    /**
     * Creates a request interceptor that will add the specified
     * list of headers to the request.
     *
     * @return A HttpRequestInterceptor.
     */
    public static HttpRequestInterceptor buildRequestInterceptorFromHeaders(List<HttpHeader> headersToAdd) {

        // The same header list is added to every request, whatever the request contains.
        return buildRequestInterceptorFromHeaders((request) -> headersToAdd);
    }

    public static AsyncWebSocketFactory applyRequestInterceptor(AsyncWebSocketFactory socketFactory, HttpRequestInterceptor requestInterceptor) {

        if (requestInterceptor == null) {
            return socketFactory;
        }

        return (request, timeoutMs) -> {

            // Let the interceptor modify the request before creating the socket
            HttpRequest newRequest = requestInterceptor.intercept(request);

            return socketFactory.create(newRequest, timeoutMs);
        };
    }

    /**
     * Creates a request interceptor that will call the specified
     * callback. If the callback returns headers, a new request
     * is built by merging the passed in headers into the original request.
     *
     * @return A HttpRequestInterceptor.
     */
    public static HttpRequestInterceptor buildRequestInterceptorFromHeaders(Func1<HttpRequest, List<HttpHeader>, RuntimeException> callback) {

        // A null callback is rejected when the interceptor is built, not later on the first
        // request.
        if (callback == null) {
            throw new IllegalArgumentException();
        }

        return (request) -> {
            List<HttpHeader> headersToAdd = callback.invoke(request);

            // A null list leaves the request untouched; an empty list still builds a copy of the
            // request.
            if (headersToAdd == null) {
                return request;
            }

            return HttpRequest.Builder
                    .fromRequest(request)
                    .addHeaders(headersToAdd)
                    .build();
        };
    }

    public static WebSocketFactory applyRequestInterceptor(WebSocketFactory socketFactory, HttpRequestInterceptor requestInterceptor) {

        if (requestInterceptor == null) {
            return socketFactory;
        }

        return (request, webSocketListener, connectTimeoutMs) -> {

            // Let the interceptor modify the request before creating the socket
            HttpRequest newRequest = requestInterceptor.intercept(request);

            return socketFactory.create(newRequest, webSocketListener, connectTimeoutMs);
        };
    }
}
