package net.dalsalix.mc.ble.remote.model;

/**
 * A frame from the phone (central) to the gateway.
 */
public abstract class GapCFrame extends GapFrame
{
    protected GapCFrame(String sender, String receiver, String connectionHandle)
    {
        super(sender, receiver, connectionHandle);
    }
}
