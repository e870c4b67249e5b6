package net.dalsalix.mc.ble.remote.model;

/**
 * Asks the gateway to drop the connection.
 */
public class GapCDisconnectRequest extends GapCFrame
{
    public GapCDisconnectRequest(String sender, String receiver, String connectionHandle)
    {
        super(sender, receiver, connectionHandle);
    }
}
