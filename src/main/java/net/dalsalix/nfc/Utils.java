package net.dalsalix.nfc;

public final class Utils
{
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private Utils()
    {
    }

    /**
     * The arrays joined in order.
     */
    public static byte[] concatBytes(byte[]... arrays)
    {
        int length = 0;

        for (byte[] a : arrays)
            length += a.length;

        byte[] result = new byte[length];
        int offset = 0;

        for (byte[] a : arrays)
        {
            System.arraycopy(a, 0, result, offset, a.length);
            offset += a.length;
        }

        return result;
    }

    /**
     * Upper-case hex, e.g. {0x0A, 0xFF} gives "0AFF"; null gives null.
     */
    public static String bytesToHexString(byte[] bytes)
    {
        if (bytes == null)
            return null;

        StringBuilder sb = new StringBuilder(bytes.length * 2);

        for (byte b : bytes)
            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);

        return sb.toString();
    }

    /**
     * An id as colon-separated upper-case hex bytes, e.g. "04:A2:FF"; null gives null.
     */
    public static String getReadableUid(byte[] uid)
    {
        if (uid == null)
            return null;

        StringBuilder sb = new StringBuilder();

        for (byte b : uid)
        {
            if (sb.length() > 0)
                sb.append(':');

            sb.append(HEX[(b >> 4) & 0x0F]).append(HEX[b & 0x0F]);
        }

        return sb.toString();
    }
}
