/*
 * Decorates an AsyncWebSocketConnection with debug logging; every call is forwarded to the wrapped
 * connection and only adds log lines on the way.
 */
package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import net.dalsalix.mc.utils.Log;

/**
 * Helpers around WebSocket connections.
 */
public class WebSocketUtils {

    private static final String TAG = WebSocketUtils.class.getSimpleName();

    /**
     * Wraps the connection so that connect, every message in and out, and the disconnect are
     * logged; results and failures pass through unchanged.
     */
    public static AsyncWebSocketConnection applyLogging(AsyncWebSocketConnection connection) {
        return new AsyncWebSocketConnection() {
            @Override
            public Promise<Void> connectAsync(CancellationToken cancellationToken) {
                Log.d(TAG, "Connecting.");
                // result.get() rethrows the inner failure, so the catch logs it and the rethrow
                // keeps the promise rejected with that same exception.
                return connection.connectAsync(cancellationToken).continueOnUiWithAsyncResult(result -> {
                    try {
                        result.get();
                        Log.d(TAG, "Connected.");
                        return null;
                    } catch (Exception e) {
                        Log.d(TAG, "Connect failed: " + e.getMessage());
                        throw e;
                    }
                });
            }

            @Override
            public Promise<String> receiveAsync(CancellationToken cancellationToken) {
                return connection.receiveAsync(cancellationToken).continueOnUiWithAsyncResult(result -> {
                    try {
                        String message = result.get();
                        // At the end of the stream the message is null and is logged as "[in]
                        // null".
                        Log.d(TAG, "[in]  " + message);
                        return message;
                    } catch (Exception e) {
                        Log.d(TAG, "Receive failed: " + e.getMessage());
                        throw e;
                    }
                });
            }

            @Override
            public Promise<Void> transmitAsync(String message, CancellationToken cancellationToken) {
                // Logged before sending, so the line appears even when the send then fails.
                Log.d(TAG, "[out] " + message);
                return connection.transmitAsync(message, cancellationToken);
            }

            @Override
            public Promise<WebSocket.CloseStatus> disconnectAsync() {
                Log.d(TAG, "Disconnecting.");
                // The close status that the returned promise yields is not logged.
                return connection.disconnectAsync();
            }
        };
    }
}
