package net.dalsalix.nfc;

/**
 * APDU values of the reverse (card emulation) link, see net.dalsalix.nfc.ce.TapkeyReverseConnectionTag.
 */
public final class TapkeyApduContstants
{
    private TapkeyApduContstants()
    {
    }

    /**
     * The response that ends a reverse link: a bare 90 00, i.e. a
     * response that carries no TLCP message (every TLCP message is at least one byte).
     */
    public static final byte[] Response_UnreverseConnection = { (byte)0x90, 0x00 };
}
