/*
 * Status words as two-byte arrays, SW1 first, as they end a response APDU.
 */
package net.dalsalix.nfc.ce;

/**
 * ISO 7816-4 status words.
 */
public final class ISO7816Constants
{
    private ISO7816Constants()
    {
    }

    public static final byte[] SW_NO_ERROR = { (byte)0x90, 0x00 };

    public static final byte[] SW_FILE_NOT_FOUND = { 0x6A, (byte)0x82 };

    public static final byte[] SW_FUNC_NOT_SUPPORTED = { 0x6A, (byte)0x81 };
}
