/*
 * Reads the protocol's primitive fields from a stream: fixed-size byte runs and integers,
 * length-prefixed arrays, lists, timestamps and a variable-length integer form. Fixed reads go
 * through readBytes, which blocks until all the requested bytes arrive and throws EOFException on
 * a short stream. The reader holds no state besides the wrapped stream, so calls must follow the
 * field order of the message.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Func1;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.util.BitConverter;

public class MessageReader
{
    private final DataInputStream input;

    public MessageReader(InputStream input)
    {
        this.input = new DataInputStream(input);
    }
    
    /**
     * Read a byte array from the current position.
     * @param count The number of bytes to read.
     * @return The bytes read.
     * @throws IOException If the stream ends before all bytes are read.
     */
    public byte[] readBytes(int count) throws IOException
    {
        byte[] bytes = new byte[count];
        
        input.readFully(bytes);
        
        return bytes;
    }

    /**
     * Decodes a variable-length value into a little-endian array of maxSizeInBytes bytes. Each
     * leading 0xFF byte adds 7 to the number of bytes that follow. In the first other byte, each 1
     * bit in the run from the top adds one more, and the bits below the terminating 0 form the
     * most significant byte. The following bytes arrive most significant first. Example: 0x05
     * gives {5}, and 0x80 0xC8 has one leading 1 bit, so one byte follows and the result is
     * {0xC8}.
     */
    public byte[] readVarBytes(int maxSizeInBytes) throws IOException
    {
        int count = 0;

        while (true)
        {
            byte b = input.readByte();

            if (b != (byte)0xFF)
            {
                int remainingBits = 0;

                for (int i = 1; i < 8; i++)
                {
                    if ((b & (1 << (8 - i))) != 0)
                    {
                        remainingBits++;
                        continue;
                    }

                    break;
                }

                // This simplifies to count * 7 + remainingBits.
                int finalCount = (count * 8) + remainingBits + 1 - count - 1;

                byte valueMask = (byte)((byte)((1 << (8 - (remainingBits + 1))) - 1) & b);

                int totalCount = finalCount;

                if (valueMask != 0)
                    totalCount++;

                // Example: 0x81 with a maximum of 1 has one following byte plus a nonzero top
                // value of 1, so 2 bytes are needed and it throws.
                if (totalCount > maxSizeInBytes)
                    throw new IOException("Primitive doesn't fit in expected size (" + totalCount + "/" + maxSizeInBytes + ").");
                
                byte[] bytes = new byte[maxSizeInBytes];
                
                if (valueMask != 0)
                    bytes[totalCount - 1] = valueMask;
                
                for (int i = 0; i < finalCount; i++)
                {
                    byte nextByte = input.readByte();
                    bytes[finalCount - i - 1] = nextByte;
                }
                
                return bytes;
            }
            
            count++;
        }
    }

    public byte[] readFixedBytes(int size) throws IOException
    {
        return readBytes(size);
    }

    public TkDateTime readDateTime() throws IOException
    {
        return new TkDateTime(readUInt48());
    }

    public byte[] readBytePrefixed() throws IOException
    {
        return readBytes(readUnsignedByte());
    }

    public int readUnsignedByte() throws IOException
    {
        return readFixedBytes(1)[0] & 0xFF;
    }

    public int readUInt16() throws IOException
    {
        return BitConverter.ToUInt16(readFixedBytes(2));
    }

    public long readUInt32() throws IOException
    {
        return BitConverter.ToUInt32(readFixedBytes(4));
    }

    public long readUInt48() throws IOException
    {
        return BitConverter.ToUInt48(readFixedBytes(6));
    }
    
    /**
     * Returns DataInputStream.available, an estimate of the bytes readable without blocking, not
     * the bytes left in the message.
     */
    public int bytesAvailable() throws IOException
    {
        return input.available();
    }

    public TkDateTime readCompactDateTime() throws IOException
    {
        long compactTimestamp = readUInt32();
        return CompactTimestamps.toDateTime(compactTimestamp);
    }

    /**
     * A single byte in variable-length form, not a sign-extended value; values from 0x80 up take
     * two bytes on the wire.
     */
    public byte readSignedByte() throws IOException
    {
        return readVarBytes(1)[0];
    }

    public <T> List<T> readList(Class<T> elementType, Func1<MessageReader, T, ? extends IOException> action) throws IOException
    {
        // The count is 0 to 255, and action reads the elements one after another from this same
        // reader.
        int count = readSignedByte() & 0xFF;

        List<T> records = new ArrayList<T>(count);

        for (int i = 0; i < count; i++)
            records.add(action.invoke(this));

        return records;
    }

    public byte[] readShortPrefixed() throws IOException
    {
        return readBytes(readUInt16());
    }
}
