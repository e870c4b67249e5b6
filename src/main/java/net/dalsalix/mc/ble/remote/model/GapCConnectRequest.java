package net.dalsalix.mc.ble.remote.model;

/**
 * Asks the gateway to connect to the receiver device under the connection handle.
 */
public class GapCConnectRequest extends GapCFrame
{
    public GapCConnectRequest(String sender, String receiver, String connectionHandle)
    {
        super(sender, receiver, connectionHandle);
    }
}
