/*
 * Reads and writes a master file that lists, per lock id, crypt artifact byte arrays stored
 * elsewhere in the same file. The layout is a version byte, a flags byte from version 2 on, a data
 * ref to the lock entries block, the raw artifact bytes, and then the entries block, each entry
 * holding an optional lock id and data refs with absolute offsets into the file. Serializing
 * writes a placeholder ref first and patches it once the entries block is placed; decoding reads
 * the ref, jumps to the entries block, then rereads the file from byte 0 for each artifact.
 */
package net.dalsalix.mc.tlcp.codec.card;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.AbstractMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.Codec;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.MessageReader;
import net.dalsalix.mc.tlcp.codec.MessageWriter;
import net.dalsalix.mc.tlcp.model.card.DataRef;
import net.dalsalix.mc.tlcp.model.card.LockCryptArtifacts;
import net.dalsalix.mc.tlcp.model.card.MasterFile;

public class MasterFileCodec extends Codec<MasterFile> {

    public static final int VERSION_2 = 2;
    /**
     * In the master file flags, this bit says each entry starts with its own flags byte;
     * FLAGS_MASK rejects every other master bit.
     */
    private static final int FLAG_INDEXED = 0x01;
    private static final int FLAGS_MASK = 0xFE;
    /**
     * In an entry flags byte, this bit says the lock id is omitted.
     */
    private static final int FLAG_NO_LOCK_ID = 0x01;
    private static final int FLAGS_MASK_INVERSE = 0xFE;
    private final int version;

    /**
     * Versions above 2 are rejected; the version decides whether serialize writes the flags byte
     * and indexed entries.
     */
    public MasterFileCodec(int version) {
        this.version = version;
        if (this.version > VERSION_2)
            throw new IllegalArgumentException();
    }

    private MasterFile decodeMasterFile(InputStream dataStream) throws IOException, ProtocolException {

        // Marked at byte 0 so the decoder can return there for the entries block and for each
        // artifact; the file must fit within the mark limit.
        BufferedInputStream streamAt0 = new BufferedInputStream(dataStream);
        streamAt0.mark(100000);
        MessageReader reader = new MessageReader(streamAt0);
        byte parsedVersion = reader.readSignedByte();
        int flags = 0;

        // Versions below 2 have no flags byte, so flags stay 0 and entries are read unindexed.
        if (parsedVersion > VERSION_2)
            throw new ProtocolException(0, "version mismatch");
        else if (parsedVersion >= VERSION_2) {
            flags = reader.readUnsignedByte();
            if ((flags & FLAGS_MASK) != 0)
                throw new ProtocolException(0, "unexpected flags.");
        }

        DataRef lockEntriesRef = new DataRefCodec().decode(streamAt0);

        // Only a ref with offset and length is accepted; an AID or file id, or a missing offset or
        // length, is rejected.
        if (lockEntriesRef.getAid() != null || lockEntriesRef.getFileId() != null || lockEntriesRef.getOffset() == null || lockEntriesRef.getLength() == null)
            throw new ProtocolException(0, "unsupported data ref");

        // Jump back to the start of the file and on to the lock entries block.
        streamAt0.reset();
        // The reader wraps the same buffered stream, so after the reset, reading past the offset
        // through it lands on the entries block. For example, offset 27 lands on byte 27.
        reader.readBytes(lockEntriesRef.getOffset());
        byte[] entryData = reader.readBytes(lockEntriesRef.getLength());

        // The master flags are passed on so parseEntries knows whether each entry has its own
        // flags byte.
        List<Map.Entry<byte[], List<DataRef>>> entries = parseEntries(entryData, flags);
        // toArtifacts needs the same marked stream, because every artifact ref is an offset from
        // byte 0.
        List<LockCryptArtifacts> lockCryptArtifactsList = toArtifacts(streamAt0, entries);

        return new MasterFile(lockCryptArtifactsList);
    }

    @Override
    public MasterFile decode(InputStream dataStream) throws ProtocolException {

        try {
            return decodeMasterFile(dataStream);
        } catch(IOException ioe) {
            throw new ProtocolException(0, ioe);
        }
    }

    @Override
    public void encode(OutputStream outStream, MasterFile data) throws ProtocolException {

        // The whole file is built in memory first, since the data ref at the front is only known
        // after everything behind it is written.
        final byte[] bytes = serialize(data);

        try {
            outStream.write(bytes);
        } catch(IOException ioe) {
            throw new ProtocolException(0, ioe);
        }
    }

    private byte[] serialize(MasterFile mf) throws ProtocolException {

        try {
            ByteArrayOutputStream byteStream = new ByteArrayOutputStream();
            MessageWriter writer = new MessageWriter(byteStream);
            // Placeholder with only offset and length present; its encoding takes the same five
            // bytes as the final ref, because DataRefCodec's size depends only on which fields are
            // null, which lets the later copy overwrite it in place.
            DataRef dataRef = new DataRef(null, null, 0, 0);
            int flags = 0;

            writer.writeSignedByte((byte) this.version);
            if (this.version >= VERSION_2) {
                writer.writeByte((byte) FLAG_INDEXED);
                flags |= FLAG_INDEXED;
            }

            // The ref sits at position 1 for version 1 and at 2 for version 2, since only version
            // 2 writes the flags byte.
            int dataRefOffset = byteStream.toByteArray().length;
            new DataRefCodec().encode(byteStream, dataRef);
            // Artifact bytes go straight after the ref; for version 2 the first artifact starts at
            // offset 7, two header bytes plus the five-byte ref.
            final List<Map.Entry<byte[], List<DataRef>>> entries = toEntries(byteStream, mf.getCryptArtifacts());
            // The entries block follows all artifact bytes, and its length is how much the buffer
            // grows while writeEntries runs.
            int lockEntriesOffset = byteStream.toByteArray().length;
            writeEntries(writer, entries, flags);
            int lockEntriesLength = byteStream.toByteArray().length;

            dataRef.setOffset(lockEntriesOffset);
            dataRef.setLength(lockEntriesLength - lockEntriesOffset);

            byte[] dataRefData = CodecUtils.Serialize(new DataRefCodec(), dataRef);

            byte[] dataBuffer = byteStream.toByteArray();

            // Overwrite the placeholder data ref with the final offset and length.
            System.arraycopy(dataRefData, 0, dataBuffer, dataRefOffset, dataRefData.length);

            return dataBuffer;

        } catch(IOException ioe) {
            throw new ProtocolException(0, ioe);
        }
    }

    private List<LockCryptArtifacts> toArtifacts(BufferedInputStream input, List<Map.Entry<byte[], List<DataRef>>> entries) throws IOException {

        List<LockCryptArtifacts> artifacts = new ArrayList<LockCryptArtifacts>();

        for (Map.Entry<byte[], List<DataRef>> entry : entries) {
            List<byte[]> artifactData = new ArrayList<byte[]>();

            // Each ref is an absolute offset and length, read from the start of the file.
            for (DataRef ref : entry.getValue()) {
                // Example: a ref with offset 12 and length 40 resets to byte 0, skips 12 bytes and
                // returns the next 40.
                input.reset();
                MessageReader reader = new MessageReader(input);
                reader.readBytes(ref.getOffset());
                artifactData.add(reader.readBytes(ref.getLength()));
            }

            LockCryptArtifacts artifact = new LockCryptArtifacts(entry.getKey(), artifactData);
            artifacts.add(artifact);
        }

        return artifacts;
    }

    private List<Map.Entry<byte[], List<DataRef>>> toEntries(ByteArrayOutputStream data, List<LockCryptArtifacts> cryptArtifacts) {
        List<Map.Entry<byte[], List<DataRef>>> entries = new ArrayList<Map.Entry<byte[], List<DataRef>>>();

        // A null artifact list gives no entries, so the file holds only the header, the ref and an
        // empty entries block; a lock with null artifacts gets an empty ref list.
        if(cryptArtifacts == null)
            return entries;

        for (LockCryptArtifacts artifact : cryptArtifacts) {
            List<DataRef> dataRefs = new ArrayList<DataRef>();

            if (artifact.getCryptArtifacts() != null) {
                for (byte[] artifactData : artifact.getCryptArtifacts()) {
                    final int artifactOffset = data.toByteArray().length;
                    data.write(artifactData, 0, artifactData.length);
                    DataRef dataRef = new DataRef(null, null, artifactOffset, artifactData.length);
                    dataRefs.add(dataRef);
                }
            }

            Map.Entry<byte[], List<DataRef>> entry = new AbstractMap.SimpleEntry<byte[], List<DataRef>>(artifact.getLockId(), dataRefs);
            entries.add(entry);
        }

        return entries;
    }

    // Entry Block Parsing
    private List<Map.Entry<byte[], List<DataRef>>> parseEntries(byte[] rawEntriesBlock, int masterFileFlags) throws IOException {

        List<Map.Entry<byte[], List<DataRef>>> entries = new ArrayList<Map.Entry<byte[], List<DataRef>>>();
        ByteArrayInputStream inputStream = new ByteArrayInputStream(rawEntriesBlock);
        MessageReader reader = new MessageReader(inputStream);

        // Entries are read until the block is used up; the block carries no entry count.
        while (inputStream.available() > 0) {
            int flags = 0;

            if ((masterFileFlags & FLAG_INDEXED) != 0) {
                flags = reader.readUnsignedByte();

                if ((flags & FLAGS_MASK) != 0)
                    throw new IOException(new ProtocolException(0, "unexpected flags."));
            }

            // Without indexing, flags stay 0, so every entry carries a lock id.
            byte[] lockId = (flags & FLAG_NO_LOCK_ID) != 0 ? null : reader.readShortPrefixed();
            // Refs are decoded straight from the block stream, with a ProtocolException rewrapped
            // as IOException.
            List<DataRef> refs = reader.readList(DataRef.class, r -> {
                try {
                    return new DataRefCodec().decode(inputStream);
                } catch (final ProtocolException pe) {
                    throw new IOException(pe);
                }
            });

            entries.add(new AbstractMap.SimpleEntry<byte[], List<DataRef>>(lockId, refs));
        }

        return entries;
    }

    private void writeEntries(final MessageWriter writer, List<Map.Entry<byte[], List<DataRef>>> entries, final int flags) throws IOException {
        for (Map.Entry<byte[], List<DataRef>> entry : entries) {
            int entryFlags = 0;

            if ((flags & FLAG_INDEXED) != 0) {
                // entryFlags stays 0 without indexing, so the key is always written; only an
                // indexed file can mark a null lock id as absent.
                entryFlags = entry.getKey() == null ? FLAG_NO_LOCK_ID : 0;

                writer.writeByte((byte) entryFlags);
            }

            if ((entryFlags & FLAG_NO_LOCK_ID) == 0)
                writer.writeUInt16Prefixed(entry.getKey());

            // Each ref is serialized through DataRefCodec and written raw, matching what
            // parseEntries decodes.
            writer.writeList(entry.getValue(), (ref, w) -> {
                try {
                    w.writeRaw(CodecUtils.Serialize(new DataRefCodec(), ref));
                } catch (final ProtocolException pe) {
                    throw new IOException(pe);
                }
            });
        }
    }
}
