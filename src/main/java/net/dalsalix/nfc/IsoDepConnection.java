package net.dalsalix.nfc;

/**
 * An ISO 14443-4 (ISO-DEP) link: transceive sends a command APDU and returns the response APDU.
 */
public interface IsoDepConnection extends DataConnection
{
    String describe();

    void setTimeout(int timeoutMs);

    int getTimeout();
}
