package net.dalsalix.mc.relay;

/**
 * A platform WebSocket carrying text messages, as created by a {@link WebSocketFactory}.
 */
public interface WebSocket {

    /**
     * Queues a text message; false when the socket is closing or closed.
     */
    boolean send(String text);

    /**
     * Starts the closing handshake; false when the socket is already closing or closed.
     */
    boolean close(int code, String reason);

    /**
     * Callbacks of one socket, called on the platform's threads. After onOpen come messages, then
     * exactly one of onClose or onFailure (onFailure also when the socket never opened).
     */
    interface Listener {

        void onOpen(WebSocket webSocket);

        void onMessage(WebSocket webSocket, String text);

        void onClose(WebSocket webSocket, int code, String reason);

        void onFailure(WebSocket webSocket, Exception e);
    }

    /**
     * Close code and reason of a closed socket.
     */
    class CloseStatus {

        private final int code;
        private final String reason;

        public CloseStatus(int code, String reason) {
            this.code = code;
            this.reason = reason;
        }

        public int getCode() {
            return code;
        }

        public String getReason() {
            return reason;
        }
    }
}
