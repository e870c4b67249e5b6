/*
 * The public methods fix the width: 2, 4 or 6 bytes, least significant byte at index 0. Both
 * private helpers work on a long, so the 32- and 48-bit values stay unsigned.
 */
package net.dalsalix.util;

/**
 * Conversions between unsigned integers and their little-endian byte form, as the protocol puts
 * them on the wire: 0x0134 is {0x34, 0x01}.
 */
public final class BitConverter
{
    private BitConverter()
    {
    }

    public static int ToUInt16(byte[] bytes)
    {
        // Sixteen bits always fit in an int, so the cast loses nothing.
        return (int)toUInt(bytes, 2);
    }

    public static long ToUInt32(byte[] bytes)
    {
        return toUInt(bytes, 4);
    }

    public static long ToUInt48(byte[] bytes)
    {
        return toUInt(bytes, 6);
    }

    public static byte[] GetUInt16Bytes(int value)
    {
        return getBytes(value, 2);
    }

    public static byte[] GetUInt32Bytes(long value)
    {
        return getBytes(value, 4);
    }

    public static byte[] GetUInt48Bytes(long value)
    {
        return getBytes(value, 6);
    }

    /**
     * Reverses the array in place.
     */
    public static void reverse(byte[] bytes)
    {
        for (int i = 0, j = bytes.length - 1; i < j; i++, j--)
        {
            byte b = bytes[i];
            bytes[i] = bytes[j];
            bytes[j] = b;
        }
    }

    private static long toUInt(byte[] bytes, int count)
    {
        long value = 0;

        // Starts at the highest index so the first byte ends up lowest: {0x34, 0x01} gives 0x0134.
        // Only the first count bytes are read, and a shorter array throws
        // ArrayIndexOutOfBoundsException.
        for (int i = count - 1; i >= 0; i--)
            value = (value << 8) | (bytes[i] & 0xFF);

        return value;
    }

    private static byte[] getBytes(long value, int count)
    {
        byte[] bytes = new byte[count];

        // Higher bits are dropped, e.g. a 16-bit call with 0x12345 gives {0x45, 0x23}.
        for (int i = 0; i < count; i++)
            bytes[i] = (byte)(value >>> (8 * i));

        return bytes;
    }
}
