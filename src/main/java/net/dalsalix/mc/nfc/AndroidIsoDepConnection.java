/*
 * Forwards each IsoDepConnection call unchanged to the wrapped IsoDep, so connection state,
 * timeout and IOExceptions are IsoDep's own. Android requires connect before transceive.
 */
package net.dalsalix.mc.nfc;

import android.nfc.tech.IsoDep;

import java.io.IOException;

import net.dalsalix.nfc.IsoDepConnection;
import net.dalsalix.nfc.Utils;

/**
 * An IsoDepConnection over Android's {@link IsoDep} technology of a discovered tag (a card, or a
 * lock met again through RecoverableIsoDepConnection.replaceConnection).
 */
public class AndroidIsoDepConnection implements IsoDepConnection
{
    private final IsoDep isoDep;

    public AndroidIsoDepConnection(IsoDep isoDep)
    {
        this.isoDep = isoDep;
    }

    @Override
    public void connect() throws IOException
    {
        isoDep.connect();
    }

    @Override
    public byte[] transceive(byte[] data) throws IOException
    {
        return isoDep.transceive(data);
    }

    @Override
    public void close() throws IOException
    {
        isoDep.close();
    }

    @Override
    public String describe()
    {
        // Names the tag by its UID as made readable by Utils, which needs no open connection.
        return "isoDep(" + Utils.getReadableUid(isoDep.getTag().getId()) + ")";
    }

    @Override
    public void setTimeout(int timeoutMs)
    {
        // Timeout in milliseconds; it applies to the transceive calls that follow.
        isoDep.setTimeout(timeoutMs);
    }

    @Override
    public int getTimeout()
    {
        return isoDep.getTimeout();
    }
}
