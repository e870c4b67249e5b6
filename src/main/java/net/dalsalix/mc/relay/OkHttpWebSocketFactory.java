/*
 * Builds an OkHttp request from the HttpRequest's URI and headers, opens the socket and returns an
 * OkWebSocket wrapper, and the listener gets this same wrapper in every callback. OkHttp's
 * callbacks are forwarded: binary frames arrive as UTF-8 text, a peer's close is answered so that
 * onClosed follows, and a Throwable that is not an Exception is wrapped in IOException.
 */
package net.dalsalix.mc.relay;

import java.io.IOException;
import java.util.concurrent.TimeUnit;

import net.dalsalix.mc.rest.HttpHeader;
import net.dalsalix.mc.rest.HttpRequest;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.WebSocketListener;
import okio.ByteString;

/**
 * The WebSocket client: OkHttp, which takes http(s) as well as ws(s) URIs. The timeout bounds the
 * connect and the upgrade handshake; once open, the socket waits for messages without limit.
 */
public class OkHttpWebSocketFactory implements WebSocketFactory {

    private final OkHttpClient client;

    public OkHttpWebSocketFactory() {
        this.client = new OkHttpClient.Builder()
                .readTimeout(0, TimeUnit.MILLISECONDS)
                .build();
    }

    @Override
    public WebSocket create(HttpRequest request, WebSocket.Listener listener, Integer connectTimeoutMs) throws IOException {
        // With a timeout, a derived client shares the base client's pools; for example, 5000 sets
        // both the connect and the call timeout to 5000 ms, while null uses the shared client
        // unchanged.
        OkHttpClient c = connectTimeoutMs == null ? client : client.newBuilder()
                .connectTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .callTimeout(connectTimeoutMs, TimeUnit.MILLISECONDS)
                .build();

        Request.Builder builder = new Request.Builder();
        try {
            // OkHttp rejects an unparsable URI, or one with an unsupported scheme, with
            // IllegalArgumentException, which is rethrown as the declared IOException.
            builder.url(request.getUri());
        } catch (IllegalArgumentException e) {
            throw new IOException("Invalid WebSocket URI: " + request.getUri(), e);
        }
        for (HttpHeader header : request.getHeaders()) {
            // addHeader keeps repeated header names instead of replacing earlier values.
            builder.addHeader(header.getName(), header.getValue());
        }

        final OkWebSocket socket = new OkWebSocket();
        // inner is set from newWebSocket's return value and again in onOpen, so it is non-null
        // before the listener can call send or close.
        socket.inner = c.newWebSocket(builder.build(), new WebSocketListener() {
            @Override
            public void onOpen(okhttp3.WebSocket webSocket, Response response) {
                socket.inner = webSocket;
                listener.onOpen(socket);
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, String text) {
                listener.onMessage(socket, text);
            }

            @Override
            public void onMessage(okhttp3.WebSocket webSocket, ByteString bytes) {
                listener.onMessage(socket, bytes.utf8());
            }

            @Override
            public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
                // Answer the peer's close so that the socket reaches onClosed.
                webSocket.close(1000, null);
            }

            @Override
            public void onClosed(okhttp3.WebSocket webSocket, int code, String reason) {
                listener.onClose(socket, code, reason);
            }

            @Override
            public void onFailure(okhttp3.WebSocket webSocket, Throwable t, Response response) {
                listener.onFailure(socket, t instanceof Exception ? (Exception) t : new IOException(t));
            }
        });
        return socket;
    }

    private static class OkWebSocket implements WebSocket {

        /**
         * volatile because OkHttp's threads write it while callers read it.
         */
        volatile okhttp3.WebSocket inner;

        @Override
        public boolean send(String text) {
            return inner.send(text);
        }

        @Override
        public boolean close(int code, String reason) {
            return inner.close(code, reason);
        }
    }
}
