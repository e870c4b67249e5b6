package net.dalsalix.mc.ble;

import java.io.IOException;

/**
 * The link to the peer dropped.
 */
public class ConnectionLostException extends IOException {

    public ConnectionLostException() {
    }

    public ConnectionLostException(String message) {
        super(message);
    }
}
