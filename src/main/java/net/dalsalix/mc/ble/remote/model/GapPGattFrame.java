/*
 * Wraps one GattFrame event from the connected device, such as a notification or a discovery
 * result, tagged with its connection handle.
 */
package net.dalsalix.mc.ble.remote.model;

/**
 * A GATT event of the connected device.
 */
public class GapPGattFrame extends GapPFrame
{
    private final GattFrame gattFrame;

    public GapPGattFrame(String sender, String receiver, String connectionHandle, GattFrame gattFrame)
    {
        super(sender, receiver, connectionHandle);
        this.gattFrame = gattFrame;
    }

    public GattFrame getGattFrame()
    {
        return gattFrame;
    }
}
