/*
 * Encodes and decodes a message as a list of records: a variable-length count, then each record. A
 * record is a flag byte whose low 7 bits are the RecordType ordinal and whose top bit announces a
 * context byte, then an optional related record number, then a payload with a 16-bit length
 * prefix. The record helpers are static and work on a reader or writer directly.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Action2;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

public class TapkeyMessageCodec extends Codec<TapkeyMessage>
{
    private final static int CONTEXT_HAS_RECORD_NO = (1 << 0);

    @Override
    protected TapkeyMessage decodeBody(MessageReader r, int size) throws ProtocolException
    {
        Func1<MessageReader, TapkeyRecord, IOException> recordReader =
                new Func1<MessageReader, TapkeyRecord, IOException>()
                {
                    @Override
                    public TapkeyRecord invoke(MessageReader r) throws IOException
                    {
                        return readRecord(r);
                    }
                };

        try
        {
            return new TapkeyMessage(r.readList(TapkeyRecord.class, recordReader));
        }
        catch (IOException e)
        {
            // Unknown record types and truncated input both surface here as error 28; direct
            // callers of readRecord get the IOException itself.
            throw new ProtocolException(28, e);
        }
    }

    public static TapkeyRecord readRecord(MessageReader r) throws IOException
    {
        int flags = r.readUnsignedByte();

        RecordType[] recordTypes = RecordType.values();
        // Decoding depends on enum ordinals, so reordering or inserting RecordType constants
        // changes what existing bytes mean.
        int recordTypeIndex = flags & 0x7F;

        if (recordTypeIndex >= recordTypes.length)
            throw new IOException("Unknown record type " + recordTypeIndex);

        RecordType recordType = recordTypes[recordTypeIndex];

        Integer relatesToRecordNo = null;

        int requestedContext = 0;

        if ((flags & 0x80) != 0)
            requestedContext = r.readUnsignedByte();

        // Context bits other than 0x01 are read and ignored.
        if ((requestedContext & CONTEXT_HAS_RECORD_NO) != 0)
            relatesToRecordNo = r.readUnsignedByte();

        byte[] payload = r.readShortPrefixed();

        return new TapkeyRecord(recordType, relatesToRecordNo, payload);
    }

    @Override
    protected void encodeBody(MessageWriter w, TapkeyMessage entity, int size)
            throws ProtocolException, IOException
    {
        w.writeList(
                entity.getRecords(),
                new Action2<TapkeyRecord, MessageWriter, IOException>()
                {
                    @Override
                    public void invoke(TapkeyRecord record, MessageWriter writer)
                            throws IOException
                    {
                        writeRecord(writer, record);
                    }
                });

    }

    public static void writeRecord(MessageWriter w, TapkeyRecord record) throws IOException
    {
        if (record.getRecordType() != null)
        {
            boolean recordNoRequested = (record.getRelatesToRecordNo() != null);

            int recordType = record.getRecordType().ordinal();

            // Example: ordinal 3 with a related record number writes 0x83, then context 0x01, then
            // the number, which is cast to a byte, so only 0 to 255 reads back unchanged.
            w.writeByte((byte) (recordType | (recordNoRequested ? 0x80 : 0)));

            if (recordNoRequested)
            {
                w.writeByte((byte) CONTEXT_HAS_RECORD_NO); // context
                w.writeByte((byte) (int) record.getRelatesToRecordNo());
            }

            w.writeUInt16Prefixed(record.getPayload());
        }
        else
        {
            // A record without a type is written as its payload alone, with no flag byte or length
            // prefix.
            w.writeRaw(record.getPayload());
        }
    }
}
