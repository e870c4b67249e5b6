package net.dalsalix.mc.nfc;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

import net.dalsalix.mc.tlcp.ProtocolException;

/**
 * TLCP message bytes in an NDEF message: one NDEF
 * record of TNF "unknown" (0x05, no type, no id) whose payload is the TLCP message, written in the
 * long form: header 0xC5 (MB, ME, TNF 5), type length 0, u32 big-endian payload length, payload.
 * Reading also accepts the short form (header 0xD5, one length byte) that Android writes for
 * payloads below 256 bytes, and takes the first TNF 0x05 record of the message.
 */
public final class TapkeyNdefUtils
{
    private static final int TNF_UNKNOWN = 0x05;
    private static final int FLAG_MB = 0x80;
    private static final int FLAG_ME = 0x40;
    private static final int FLAG_SR = 0x10;
    private static final int FLAG_IL = 0x08;

    /**
     * Bytes wrapping adds to a TLCP message: header, type length and 4 length bytes.
     */
    public static final int NdefMessageSizeOverhead = 6;

    private TapkeyNdefUtils()
    {
    }

    public static byte[] wrapMessageIntoNdef(byte[] message)
    {
        byte[] ndef = new byte[message.length + NdefMessageSizeOverhead];

        ndef[0] = (byte)(FLAG_MB | FLAG_ME | TNF_UNKNOWN);
        ndef[1] = 0;
        ndef[2] = (byte)(message.length >>> 24);
        ndef[3] = (byte)(message.length >>> 16);
        ndef[4] = (byte)(message.length >>> 8);
        ndef[5] = (byte)message.length;
        System.arraycopy(message, 0, ndef, NdefMessageSizeOverhead, message.length);

        return ndef;
    }

    public static byte[] unwrapMessageFromNdef(byte[] ndefMessage) throws ProtocolException
    {
        if (ndefMessage == null)
            throw new ProtocolException(0, "No NDEF message.");

        try
        {
            DataInputStream in = new DataInputStream(new ByteArrayInputStream(ndefMessage));

            while (true)
            {
                int header = in.readUnsignedByte();
                int typeLength = in.readUnsignedByte();
                long payloadLength = (header & FLAG_SR) != 0 ? in.readUnsignedByte() : (in.readInt() & 0xFFFFFFFFL);
                int idLength = (header & FLAG_IL) != 0 ? in.readUnsignedByte() : 0;

                if (payloadLength > in.available())
                    throw new ProtocolException(28, "NDEF record exceeds the message.");

                in.skipBytes(typeLength + idLength);
                byte[] payload = new byte[(int)payloadLength];
                in.readFully(payload);

                if ((header & 0x07) == TNF_UNKNOWN)
                    return payload;

                if ((header & FLAG_ME) != 0)
                    throw new ProtocolException(0, "No TLCP record in NDEF message.");
            }
        }
        catch (IOException e)
        {
            throw new ProtocolException(28, e);
        }
    }
}
