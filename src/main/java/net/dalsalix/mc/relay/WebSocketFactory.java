/*
 * Creates a WebSocket for an HTTP request, a listener and a connect timeout.
 */
package net.dalsalix.mc.relay;

import java.io.IOException;

import net.dalsalix.mc.rest.HttpRequest;

public interface WebSocketFactory {

  WebSocket create(HttpRequest request, WebSocket.Listener listener, Integer connectTimeoutMs) throws IOException;

}
