/*
 * Adapts a callback-driven WebSocketFactory to promise-based connections. Each Connection is both
 * the async API and the socket's listener: connectAsync creates the socket and waits for onOpen,
 * onMessage feeds a queue that receiveAsync drains, and onClose or onFailure run end, which fails
 * a pending connect, appends a null end marker and resolves waiting disconnects. The socket
 * reference and flags are shared between callers and the platform's callback threads and are read
 * and written under syncObj, while promises are settled outside that lock.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokenRegistration;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncQueue;
import net.dalsalix.mc.rest.HttpRequest;

/**
 * Turns a listener-based {@link WebSocketFactory} into an {@link AsyncWebSocketFactory}: the
 * socket is created on connectAsync, which resolves when it opens; received messages are queued
 * for receiveAsync.
 */
public class AsyncWebSocketFactoryAdapter {

    /**
     * Each create call yields a fresh, unconnected Connection; nothing opens until its
     * connectAsync runs.
     */
    public static AsyncWebSocketFactory create(WebSocketFactory webSocketFactory) {
        return (request, timeoutMs) -> new Connection(webSocketFactory, request, timeoutMs);
    }

    private static class Connection implements AsyncWebSocketConnection, WebSocket.Listener {

        private final WebSocketFactory webSocketFactory;
        private final HttpRequest request;
        private final Integer timeoutMs;

        /**
         * Guards webSocket, the flags, failure, closeStatus, connectSource and closeWaiters, which
         * callers and callback threads touch alike.
         */
        private final Object syncObj = new Object();
        /** Received messages; a null item marks the end of the stream and stays at the end. */
        private final AsyncQueue<String> messages = new AsyncQueue<>();
        /**
         * Promises of disconnectAsync calls that wait for the socket to end; end resolves and
         * clears them all with the close status.
         */
        private final List<PromiseSource<WebSocket.CloseStatus>> closeWaiters = new ArrayList<>();

        /**
         * Set by the first connectAsync and never cleared, so a second call rejects even when the
         * first one failed.
         */
        private PromiseSource<Void> connectSource;
        private WebSocket webSocket;
        private boolean open;
        /**
         * ended means the first of onClose or onFailure has run; endDelivered means a receive has
         * already taken the end marker once.
         */
        private boolean ended;
        private boolean endDelivered;
        private Exception failure;
        private WebSocket.CloseStatus closeStatus;

        Connection(WebSocketFactory webSocketFactory, HttpRequest request, Integer timeoutMs) {
            this.webSocketFactory = webSocketFactory;
            this.request = request;
            this.timeoutMs = timeoutMs;
        }

        @Override
        public Promise<Void> connectAsync(CancellationToken cancellationToken) {
            final PromiseSource<Void> source = new PromiseSource<>();
            synchronized (syncObj) {
                if (connectSource != null) {
                    return Async.PromiseFromException(new IllegalStateException("Already connected."));
                }
                connectSource = source;
            }

            try {
                WebSocket created = webSocketFactory.create(request, this, timeoutMs);
                synchronized (syncObj) {
                    // onOpen may already have stored the socket from a callback thread; that one
                    // is kept rather than overwritten.
                    if (webSocket == null) {
                        webSocket = created;
                    }
                }
            } catch (Exception e) {
                // A factory failure rejects the connect at once; there is no socket to close.
                source.trySetException(e);
                return source.getPromise();
            }

            final CancellationTokenRegistration registration = cancellationToken == null ? null
                    : cancellationToken.register(() -> {
                        // The socket is closed only when cancellation wins the race against onOpen
                        // and end; a connect that has already settled is left alone.
                        if (source.trySetException(new CancellationException(cancellationToken.getMessage()))) {
                            closeSocket();
                        }
                    });

            // The registration is released once the connect settles either way, so a later cancel
            // no longer reaches this connection.
            return source.getPromise().finallyOnUi(() -> {
                if (registration != null) {
                    registration.close();
                }
            });
        }

        @Override
        public Promise<String> receiveAsync(CancellationToken cancellationToken) {
            // A null value is the end marker placed by end.
            return messages.dequeueAsync(null, cancellationToken).continueOnUi(holder -> {
                String message = holder.value;
                if (message != null) {
                    return message;
                }

                // Keep the end marker for any later receive.
                messages.enqueue(null);
                Exception error;
                synchronized (syncObj) {
                    // The first receive that meets the end resolves null after a clean close, or
                    // rejects with the failure from onFailure; every later one rejects with
                    // IOException. Example: onClose, then three receives, gives null, IOException,
                    // IOException.
                    if (!endDelivered) {
                        endDelivered = true;
                        error = failure;
                        if (error == null) {
                            return null;
                        }
                    } else {
                        error = new IOException("WebSocket closed.");
                    }
                }
                throw error;
            });
        }

        @Override
        public Promise<Void> transmitAsync(String message, CancellationToken cancellationToken) {
            WebSocket socket;
            synchronized (syncObj) {
                // Sending needs a socket that has opened and not yet ended; before onOpen or after
                // end the call rejects without touching the socket.
                socket = open && !ended ? webSocket : null;
            }
            if (cancellationToken != null && cancellationToken.isCancellationRequested()) {
                return Async.PromiseFromException(new CancellationException(cancellationToken.getMessage()));
            }
            // Resolves once the platform accepts the message for sending, not when the peer has
            // received it.
            if (socket == null || !socket.send(message)) {
                return Async.PromiseFromException(new IOException("WebSocket is not open."));
            }
            return Async.PromiseFromResult(null);
        }

        @Override
        public Promise<WebSocket.CloseStatus> disconnectAsync() {
            PromiseSource<WebSocket.CloseStatus> source;
            WebSocket socket;
            synchronized (syncObj) {
                // Without a socket, or after it ended, resolves at once with the stored status,
                // which is null before any end or after onFailure.
                if (ended || webSocket == null) {
                    return Async.PromiseFromResult(closeStatus);
                }
                source = new PromiseSource<>();
                closeWaiters.add(source);
                socket = webSocket;
            }
            // Closes with code 1000; the waiter resolves only when onClose or onFailure reaches
            // end, with null after a failure.
            socket.close(1000, null);
            return source.getPromise();
        }

        private void closeSocket() {
            WebSocket socket;
            synchronized (syncObj) {
                socket = webSocket;
            }
            if (socket != null) {
                socket.close(1000, null);
            }
        }

        @Override
        public void onOpen(WebSocket webSocket) {
            PromiseSource<Void> source;
            synchronized (syncObj) {
                // Stores the socket this callback passes, so the socket is reachable even if it
                // opens before the factory call has returned.
                this.webSocket = webSocket;
                open = true;
                source = connectSource;
            }
            if (source != null && !source.trySetResult(null)) {
                // The connect was cancelled meanwhile.
                webSocket.close(1000, null);
            }
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            // A null text is dropped, because a null in the queue would read as the end marker.
            if (text != null) {
                messages.enqueue(text);
            }
        }

        @Override
        public void onClose(WebSocket webSocket, int code, String reason) {
            end(new WebSocket.CloseStatus(code, reason), null);
        }

        @Override
        public void onFailure(WebSocket webSocket, Exception e) {
            end(null, e);
        }

        private void end(WebSocket.CloseStatus status, Exception error) {
            PromiseSource<Void> source;
            List<PromiseSource<WebSocket.CloseStatus>> waiters;
            synchronized (syncObj) {
                // Only the first of onClose and onFailure counts; a repeat is ignored, and the
                // first status and failure are kept.
                if (ended) {
                    return;
                }
                ended = true;
                closeStatus = status;
                failure = error;
                source = connectSource;
                waiters = new ArrayList<>(closeWaiters);
                closeWaiters.clear();
            }
            // A connect still pending fails here, with IOException after a clean close before
            // onOpen; if it already resolved, trySetException changes nothing.
            if (source != null) {
                source.trySetException(error != null ? error : new IOException("WebSocket closed before it opened."));
            }
            // Wakes pending and later receives with the end marker.
            messages.enqueue(null);
            // The waiters were copied under the lock and are resolved outside it.
            for (PromiseSource<WebSocket.CloseStatus> waiter : waiters) {
                waiter.trySetResult(status);
            }
        }
    }
}
