/*
 * Reads and writes a data reference as a flags byte followed by up to four optional fields. Each
 * flag bit marks a field as absent, and present fields appear in the order offset, length, file
 * id, then short-prefixed AID, the same order in both directions.
 */
package net.dalsalix.mc.tlcp.codec.card;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.Codec;
import net.dalsalix.mc.tlcp.codec.MessageReader;
import net.dalsalix.mc.tlcp.codec.MessageWriter;
import net.dalsalix.mc.tlcp.model.card.DataRef;

public class DataRefCodec extends Codec<DataRef> {

    /**
     * Bits are set for missing fields, so a flags byte of 0 means every field is present.
     */
    private static final int FLAG_AID_ABSENT = 0x01;
    private static final int FLAG_FILE_ID_ABSENT = 0x02;
    private static final int FLAG_OFFSET_ABSENT = 0x04;
    private static final int FLAG_LENGTH_ABSENT = 0x08;

    @Override
    public DataRef decode(InputStream dataStream) throws ProtocolException {

        try {
            MessageReader reader = new MessageReader(dataStream);
            int flags = reader.readUnsignedByte();

            // Wire order differs from the DataRef constructor order of aid, file id, offset,
            // length.
            Integer offset = (flags & FLAG_OFFSET_ABSENT) == 0 ? reader.readUInt16() : null;
            Integer length = (flags & FLAG_LENGTH_ABSENT) == 0 ? reader.readUInt16() : null;
            Integer fileId = (flags & FLAG_FILE_ID_ABSENT) == 0 ? reader.readUInt16() : null;
            byte[] aid = (flags & FLAG_AID_ABSENT) == 0 ? reader.readShortPrefixed() : null;

            return new DataRef(aid, fileId, offset, length);
        } catch (IOException ioe) {
            // Any I/O failure surfaces as a ProtocolException with code 0.
            throw new ProtocolException(0, ioe);
        }
    }

    @Override
    public void encode(OutputStream outStream, DataRef dataRef) throws ProtocolException {
        MessageWriter writer = new MessageWriter(outStream);

        // Compute flags.
        byte flags = (byte)(
                (dataRef.getAid() != null ? 0 : FLAG_AID_ABSENT)
                | (dataRef.getFileId() != null ? 0 : FLAG_FILE_ID_ABSENT)
                | (dataRef.getOffset() != null ? 0 : FLAG_OFFSET_ABSENT)
                | (dataRef.getLength() != null ? 0 : FLAG_LENGTH_ABSENT));

        try {
            // For example a ref with only offset and length set writes flags 0x03 followed by two
            // 16-bit values, five bytes in all.
            writer.writeByte(flags);

            if (dataRef.getOffset() != null) {
                writer.writeUInt16(dataRef.getOffset());
            }

            if (dataRef.getLength() != null) {
                writer.writeUInt16(dataRef.getLength());
            }

            if (dataRef.getFileId() != null) {
                writer.writeUInt16(dataRef.getFileId());
            }

            if (dataRef.getAid() != null) {
                writer.writeUInt16Prefixed(dataRef.getAid());
            }
        } catch (IOException ioe) {
            throw new ProtocolException(0, ioe);
        }
    }
}
