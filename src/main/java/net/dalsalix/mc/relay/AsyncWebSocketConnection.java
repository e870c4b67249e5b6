package net.dalsalix.mc.relay;

import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

/**
 * One WebSocket session of text messages. Received messages are queued and taken one per
 * receiveAsync; when the peer has closed, one receive resolves null and later ones fail.
 */
public interface AsyncWebSocketConnection {

    Promise<Void> connectAsync(CancellationToken cancellationToken);

    Promise<String> receiveAsync(CancellationToken cancellationToken);

    Promise<Void> transmitAsync(String message, CancellationToken cancellationToken);

    /**
     * Closes the socket; resolves with the close status, or null when there is none.
     */
    Promise<WebSocket.CloseStatus> disconnectAsync();
}
