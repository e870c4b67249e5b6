package net.dalsalix.mc.nfc;

import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.nfc.NdefConnection;

public final class NfcLogger
{
    private NfcLogger()
    {
    }

    /**
     * Logs every operation on the connection; see ConnectionUtils.applyLogging.
     */
    public static NdefConnection applyLogging(NdefConnection connection)
    {
        return ConnectionUtils.applyLogging(connection);
    }
}
