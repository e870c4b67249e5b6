/*
 * Turns an HttpRequest into an OkHttp call, enqueues it on OkHttp's asynchronous dispatcher and
 * reports the outcome through a PromiseSource. A conversion error fails the promise at once,
 * without making a call. A cancellation token, when given, cancels the call, and its registration
 * is closed in a finallyOnUi step. A success copies the headers into a case-insensitive map and
 * reads the whole body into memory.
 */
package net.dalsalix.mc.rest;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CancellationException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The HTTP transport: runs each request on OkHttp's dispatcher and completes the promise on the
 * caller's scheduler. Response headers come in a case-insensitive map.
 */
public class OkHttpAsyncHttpRequestExecutor implements AsyncHttpRequestExecutor {

    /** OkHttp refuses these methods without a body; they get an empty one. */
    private static final List<String> METHODS_WITH_BODY = Arrays.asList("POST", "PUT", "PATCH");

    /**
     * One client is created per executor and is shared by every call it makes.
     */
    private final OkHttpClient client;

    public OkHttpAsyncHttpRequestExecutor() {
        this.client = new OkHttpClient();
    }

    @Override
    public Promise<HttpResponse> executeRequestAsync(HttpRequest request, CancellationToken cancellationToken) {
        final PromiseSource<HttpResponse> promiseSource = new PromiseSource<>();
        final Call call;
        try {
            // Conversion can throw, for instance when OkHttp rejects the URI, so the failure is
            // caught and goes into the promise rather than to the caller.
            call = client.newCall(toOkHttpRequest(request));
        } catch (Exception e) {
            promiseSource.setException(e);
            return promiseSource.getPromise();
        }

        // Registration happens before enqueue, so a cancellation requested at any later point
        // reaches call.cancel.
        final CancellationTokenRegistration registration = cancellationToken == null ? null
                : cancellationToken.register(call::cancel);

        call.enqueue(new Callback() {
            @Override
            public void onFailure(Call c, IOException e) {
                // OkHttp reports a cancelled call as an IOException; checking the token turns that
                // into a CancellationException carrying the token's message.
                if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                    promiseSource.trySetException(new CancellationException(cancellationToken.getMessage()));
                } else {
                    promiseSource.trySetException(e);
                }
            }

            @Override
            public void onResponse(Call c, Response response) {
                try (ResponseBody body = response.body()) {
                    // The map is case-insensitive, so get("Date") finds the header whatever case
                    // the server used.
                    Map<String, List<String>> headers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
                    for (String name : response.headers().names()) {
                        headers.put(name, new ArrayList<>(response.headers(name)));
                    }
                    // A missing body yields an empty array, never null; try-with-resources closes
                    // the body once it has been read.
                    byte[] content = body == null ? new byte[0] : body.bytes();
                    promiseSource.trySetResult(new HttpResponse(response.code(), headers, content));
                } catch (IOException e) {
                    // A failed body read goes through onFailure, so a cancellation during the read
                    // is also reported as a CancellationException.
                    onFailure(c, e);
                }
            }
        });

        // The promise returned is the one produced by finallyOnUi, which closes the token
        // registration.
        return promiseSource.getPromise().finallyOnUi(() -> {
            if (registration != null) {
                registration.close();
            }
        });
    }

    private static Request toOkHttpRequest(HttpRequest request) {
        Request.Builder builder = new Request.Builder().url(request.getUri());
        for (HttpHeader header : request.getHeaders()) {
            builder.addHeader(header.getName(), header.getValue());
        }
        if (request.getAccept() != null) {
            // header replaces any header of the same name taken from the list, so the accept field
            // overrides an "Accept" header that was added through addHeaders.
            builder.header("Accept", request.getAccept());
        }
        if (request.getAcceptCharset() != null) {
            builder.header("Accept-Charset", request.getAcceptCharset());
        }

        RequestBody body = null;
        MediaType mediaType = request.getContentType() == null ? null : MediaType.parse(request.getContentType());
        if (request.getBody() != null) {
            body = RequestBody.create(request.getBody(), mediaType);
        } else if (METHODS_WITH_BODY.contains(request.getMethod())) {
            body = RequestBody.create(new byte[0], mediaType);
        }
        return builder.method(request.getMethod(), body).build();
    }
}
