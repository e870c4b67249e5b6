package net.dalsalix.mc.nfc;

import android.nfc.FormatException;
import android.nfc.NdefMessage;
import android.nfc.NdefRecord;
import android.nfc.tech.Ndef;

import java.io.IOException;

import net.dalsalix.nfc.NdefConnection;
import net.dalsalix.nfc.Utils;

/**
 * An NdefConnection over Android's {@link Ndef} technology of a discovered tag. Messages are
 * handed over as raw NDEF message bytes; the cached message is the one Android read at discovery.
 */
public class AndroidNdefConnection implements NdefConnection
{
    private final Ndef ndef;

    public AndroidNdefConnection(Ndef ndef)
    {
        this.ndef = ndef;
    }

    @Override
    public int getMaxSize()
    {
        return ndef.getMaxSize();
    }

    @Override
    public String describe()
    {
        return "ndef(" + Utils.getReadableUid(ndef.getTag().getId()) + ")";
    }

    @Override
    public byte[] getCachedNdefMessage()
    {
        NdefMessage message = ndef.getCachedNdefMessage();
        return message == null ? null : message.toByteArray();
    }

    @Override
    public void connect() throws IOException
    {
        ndef.connect();
    }

    @Override
    public byte[] getNdefMessage() throws IOException
    {
        try
        {
            NdefMessage message = ndef.getNdefMessage();
            return message == null ? null : message.toByteArray();
        }
        catch (FormatException e)
        {
            throw new IOException(e);
        }
    }

    /**
     * Null writes a message of one empty record, the smallest message NDEF allows.
     */
    @Override
    public void writeNdefMessage(byte[] message) throws IOException
    {
        try
        {
            ndef.writeNdefMessage(message == null
                    ? new NdefMessage(new NdefRecord(NdefRecord.TNF_EMPTY, null, null, null))
                    : new NdefMessage(message));
        }
        catch (FormatException e)
        {
            throw new IOException(e);
        }
    }

    @Override
    public void close() throws IOException
    {
        ndef.close();
    }
}
