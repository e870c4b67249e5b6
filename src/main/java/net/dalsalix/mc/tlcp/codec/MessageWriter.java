/*
 * Writes the protocol's primitive fields to a stream as the counterpart of MessageReader:
 * fixed-size integers and byte runs, length-prefixed arrays, lists, timestamps and a
 * variable-length integer form. The helpers significantBits, trimmedLength and bitLength size that
 * variable-length form, treating a byte array as little-endian, with the high bytes at the end.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.utils.Action2;

import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.util.BitConverter;

public class MessageWriter
{
    private final DataOutputStream output;

    public MessageWriter(OutputStream output)
    {
        this.output = new DataOutputStream(output);
    }
    
    private static int significantBits(byte b)
    {
        int bits = 8;
        
        while (bits > 0 && (b & (1 << (bits - 1))) == 0)
            bits--;
        
        return bits;
    }
    
    private static int trimmedLength(byte[] bytes)
    {
        int len = bytes.length;
        
        while (len > 0 && bytes[len - 1] == 0)
            len--;
        
        return len;
    }
    
    /**
     * Bits needed for the little-endian value: {0x05} gives 3, {0x00, 0x01} gives 8 + 1 = 9, and
     * an empty array gives 0.
     */
    private static int bitLength(byte[] bytes)
    {
        int len = trimmedLength(bytes);
        
        if (len == 0)
            return 0;
        
        return ((len - 1) * 8) + significantBits(bytes[len - 1]);
    }

    public void writeUInt32(long value) throws IOException
    {
        writeFixedBytes(BitConverter.GetUInt32Bytes(value));
    }

    public void writeRaw(byte[] bytes) throws IOException
    {
        output.write(bytes);
    }
    
    public void writeFixedBytes(byte[] bytes) throws IOException
    {
        output.write(bytes);
    }

    public void writeBytePrefixed(byte[] data) throws IOException
    {
        if (data == null)
        {
            writeVarByte((byte)0);
            return;
        }

        // Lengths above 255 do not fit the one-byte prefix and fail; null is written as a single
        // zero byte, the same as an empty array.
        if (data.length > 255)
            throw new IOException();

        writeByte((byte)data.length);
        writeRaw(data);
    }

    public void writeUInt16(int value) throws IOException
    {
        writeFixedBytes(BitConverter.GetUInt16Bytes(value));
    }

    public void writeUInt48(long value) throws IOException
    {
        writeFixedBytes(BitConverter.GetUInt48Bytes(value));
    }

    /**
     * Writes ceil(bits / 7) bytes: (finalLength - 1) / 8 bytes of 0xFF, then a byte whose leading
     * 1 bits count the remaining following bytes, then the rest, most significant first. Example
     * {0x80}: 8 bits give finalLength 2 and firstByte 0x80 (one leading 1 bit), then 0x80 follows,
     * which MessageReader reads back as {0x80}. {0x05} becomes the single byte 0x05.
     */
    public void writeVarBytes(byte[] value) throws IOException
    {
        int bitLength = bitLength(value);

        if (bitLength == 0)
        {
            output.write((byte)0);
            return;
        }
        
        int finalLength = (bitLength + 6) / 7;

        byte[] lengthBytes = new byte[(((finalLength - 1) / 8) + 1)];

        for (int i = 0; i < lengthBytes.length - 1; i++)
            output.write((byte)0xFF);

        int remainingBits = ((finalLength - 1) % 8) + 1;

        byte firstByte = (byte)(((1 << (remainingBits - 1)) - 1) << (8 - (remainingBits - 1)));

        // When the value has a byte beyond those written after the first byte, that top byte
        // shares the first byte, below its length bits.
        if (value.length > finalLength - lengthBytes.length)
            firstByte |= value[finalLength - lengthBytes.length];

        output.write(firstByte);

        for (int i = 0; i < finalLength - lengthBytes.length; i++)
            output.write(value[finalLength - lengthBytes.length - i - 1]);
    }

    public void writeVarByte(byte value) throws IOException
    {
        writeVarBytes(new byte[] { value });
    }

    /**
     * Counterpart of MessageReader.readSignedByte: written as a variable-length value.
     */
    public void writeSignedByte(byte value) throws IOException
    {
        writeVarByte(value);
    }

    public void writeByte(byte value) throws IOException
    {
        writeFixedBytes(new byte[] { value });
    }
    
    public void writeUInt16Prefixed(byte[] data) throws IOException
    {
        // Null is written as a zero length, the same bytes as an empty array.
        if (data == null)
        {
            writeUInt16(0);
            return;
        }

        writeUInt16(data.length);
        writeRaw(data);
    }
    
    public void writeDateTime(TkDateTime dt) throws IOException
    {
        writeUInt48(dt.getMillisSince2000());
    }

    public void writeCompactDateTime(TkDateTime tkDateTime) throws IOException
    {
        writeUInt32(CompactTimestamps.toCompact(tkDateTime));
    }

    public <T> void writeList(List<T> list, Action2<T, MessageWriter, ? extends IOException> action)
            throws IOException
    {
        if (list == null)
        {
            writeVarByte((byte) 0);
            return;
        }

        // The size is cast to a byte, so list sizes must stay within 0 to 255 to read back
        // correctly.
        writeVarByte((byte) list.size());

        for (T value : list)
            action.invoke(value, this);
    }
}
