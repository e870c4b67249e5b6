package net.dalsalix.nfc;

import java.io.IOException;

/**
 * A connection the local side can end for the peer as well.
 */
public interface Disconnectable
{
    void forceDisconnection() throws IOException;
}
