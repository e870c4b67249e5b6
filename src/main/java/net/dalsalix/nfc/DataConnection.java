/*
 * A caller connects, exchanges request and response byte arrays through transceive, then closes.
 */
package net.dalsalix.nfc;

import java.io.IOException;

/**
 * A blocking request/response byte connection.
 */
public interface DataConnection
{
    void connect() throws IOException;

    byte[] transceive(byte[] data) throws IOException;

    void close() throws IOException;
}
