package net.dalsalix.mc.tlcp;

import net.dalsalix.mc.nfc.AsyncDataConnection;

/**
 * A connection to a lock carrying whole TLCP messages: each transmit sends one message, each
 * receive returns the lock's answer.
 */
public interface TlcpMessageConnection extends AsyncDataConnection
{
    /**
     * The largest message, in bytes, the lock takes in one transmit.
     */
    int getMaxSize();
}
