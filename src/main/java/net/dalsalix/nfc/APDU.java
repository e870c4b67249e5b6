package net.dalsalix.nfc;

import java.util.Arrays;

/**
 * An ISO 7816-4 command APDU: CLA INS P1 P2, then an optional body of Lc and data and/or Le, in
 * short (one length byte) or extended (00 and two length bytes) form.
 */
public class APDU
{
    private final int cla;
    private final int ins;
    private final int p1;
    private final int p2;
    private final byte[] data;

    private APDU(int cla, int ins, int p1, int p2, byte[] data)
    {
        this.cla = cla;
        this.ins = ins;
        this.p1 = p1;
        this.p2 = p2;
        this.data = data;
    }

    /**
     * @throws IllegalArgumentException If the bytes are no well-formed command APDU.
     */
    public static APDU parse(byte[] apdu)
    {
        if (apdu == null || apdu.length < 4)
            throw new IllegalArgumentException("APDU too short.");

        int n = apdu.length;
        byte[] data = null;

        if (n >= 7 && apdu[4] == 0)
        {
            // Extended: 00 Lc1 Lc2 data [Le1 Le2], or 00 Le1 Le2 alone.
            int lc = ((apdu[5] & 0xFF) << 8) | (apdu[6] & 0xFF);

            if (n != 7)
            {
                if (n != 7 + lc && n != 9 + lc)
                    throw new IllegalArgumentException("Bad extended APDU length.");

                data = Arrays.copyOfRange(apdu, 7, 7 + lc);
            }
        }
        else if (n > 5)
        {
            // Short: Lc data [Le].
            int lc = apdu[4] & 0xFF;

            if (n != 5 + lc && n != 6 + lc)
                throw new IllegalArgumentException("Bad APDU length.");

            data = Arrays.copyOfRange(apdu, 5, 5 + lc);
        }

        return new APDU(apdu[0] & 0xFF, apdu[1] & 0xFF, apdu[2] & 0xFF, apdu[3] & 0xFF, data);
    }

    public int getCla()
    {
        return cla;
    }

    public int getIns()
    {
        return ins;
    }

    public int getP1()
    {
        return p1;
    }

    public int getP2()
    {
        return p2;
    }

    /**
     * The command data, or null if the APDU has none.
     */
    public byte[] getData()
    {
        return data;
    }
}
