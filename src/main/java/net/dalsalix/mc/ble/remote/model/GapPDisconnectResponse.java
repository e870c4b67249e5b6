/*
 * The gateway's notice that the connection under its handle is down; it adds no fields.
 */
package net.dalsalix.mc.ble.remote.model;

/**
 * The connection is down.
 */
public class GapPDisconnectResponse extends GapPFrame
{
    public GapPDisconnectResponse(String sender, String receiver, String connectionHandle)
    {
        super(sender, receiver, connectionHandle);
    }
}
