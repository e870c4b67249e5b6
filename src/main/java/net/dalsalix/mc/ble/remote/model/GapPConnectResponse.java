/*
 * The gateway's confirmation that the connection under its handle is up; it adds no fields.
 */
package net.dalsalix.mc.ble.remote.model;

/**
 * The connection is up.
 */
public class GapPConnectResponse extends GapPFrame
{
    public GapPConnectResponse(String sender, String receiver, String connectionHandle)
    {
        super(sender, receiver, connectionHandle);
    }
}
