package net.dalsalix.nfc;

import java.io.IOException;

/**
 * An NFC tag read and written as whole NDEF messages (raw NDEF message bytes).
 */
public interface NdefConnection
{
    /**
     * The largest NDEF message the tag holds, in bytes.
     */
    int getMaxSize();

    String describe();

    /**
     * The NDEF message read when the tag was discovered, or null.
     */
    byte[] getCachedNdefMessage();

    void connect() throws IOException;

    byte[] getNdefMessage() throws IOException;

    /**
     * @param message The message to write; null writes an empty message.
     */
    void writeNdefMessage(byte[] message) throws IOException;

    void close() throws IOException;
}
