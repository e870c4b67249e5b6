/*
 * Wraps one GattFrame command for the connected device, routed by the inherited sender, receiver
 * and connection handle.
 */
package net.dalsalix.mc.ble.remote.model;

/**
 * A GATT command for the connected device.
 */
public class GapCGattFrame extends GapCFrame
{
    /**
     * The command itself.
     */
    private final GattFrame gattFrame;

    public GapCGattFrame(String sender, String receiver, String connectionHandle, GattFrame gattFrame)
    {
        super(sender, receiver, connectionHandle);
        this.gattFrame = gattFrame;
    }

    public GattFrame getGattFrame()
    {
        return gattFrame;
    }
}
