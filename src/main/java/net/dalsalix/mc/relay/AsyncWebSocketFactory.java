package net.dalsalix.mc.relay;

import java.io.IOException;

import net.dalsalix.mc.rest.HttpRequest;

/**
 * Creates a not yet connected WebSocket session for the request. The Integer is the timeout in
 * milliseconds for opening the socket (null: the client's default).
 */
public interface AsyncWebSocketFactory {

    AsyncWebSocketConnection create(HttpRequest request, Integer timeoutMs) throws IOException;
}
