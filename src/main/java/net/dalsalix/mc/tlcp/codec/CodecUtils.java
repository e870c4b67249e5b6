/*
 * Static helpers that run a Codec against in-memory bytes: Serialize encodes into a
 * ByteArrayOutputStream, deserialize decodes from a ByteArrayInputStream, and the message and
 * record helpers use TapkeyMessageCodec. buildMessageFromRecords wraps records that are already
 * serialized, so a message can be assembled from raw bytes.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.nfc.Utils;

public final class CodecUtils
{
    private CodecUtils()
    {
    }

    public static <T> byte[] Serialize(Codec<T> codec, T entity) throws ProtocolException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        codec.encode(out, entity);
        return out.toByteArray();
    }

    public static <T> T deserialize(byte[] data, Codec<T> codec) throws ProtocolException
    {
        // Decoding stops where the codec stops, and any trailing bytes in data are not checked
        // here.
        return codec.decode(new ByteArrayInputStream(data));
    }

    public static byte[] SerializeMessage(TapkeyMessage message) throws ProtocolException
    {
        return Serialize(new TapkeyMessageCodec(), message);
    }

    public static byte[] SerializeRecord(TapkeyRecord record) throws ProtocolException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();

        try
        {
            // writeRecord is called directly rather than through Codec.encode, so its IOException
            // is wrapped here into code 28, as Codec.encode would do.
            TapkeyMessageCodec.writeRecord(new MessageWriter(out), record);
        }
        catch (IOException e)
        {
            throw new ProtocolException(28, e);
        }

        return out.toByteArray();
    }

    /**
     * A message of already serialized records: each becomes a record without type, which
     * TapkeyMessageCodec writes unchanged.
     */
    public static TapkeyMessage buildMessageFromRecords(List<byte[]> records)
    {
        // The list is presized to hold one entry per input record.
        List<TapkeyRecord> result = new ArrayList<>(records.size());

        for (byte[] record : records)
            result.add(new TapkeyRecord(null, record));

        return new TapkeyMessage(result);
    }

    /**
     * Upper-case hex; null gives null.
     */
    public static String toHex(byte[] bytes)
    {
        return Utils.bytesToHexString(bytes);
    }
}
