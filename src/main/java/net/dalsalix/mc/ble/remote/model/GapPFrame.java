package net.dalsalix.mc.ble.remote.model;

/**
 * A frame from the gateway, on behalf of a peripheral, to the phone.
 */
public abstract class GapPFrame extends GapFrame
{
    protected GapPFrame(String sender, String receiver, String connectionHandle)
    {
        super(sender, receiver, connectionHandle);
    }
}
