/*
 * An event giving the MTU now in force, in answer to GattCmdRequestMtuChange.
 */
package net.dalsalix.mc.ble.remote.model;

/**
 * The MTU now in force.
 */
public class GattEvtMtuChanged extends GattFrame
{
    private final int mtuSize;

    public GattEvtMtuChanged(int mtuSize)
    {
        this.mtuSize = mtuSize;
    }

    public int getMtuSize()
    {
        return mtuSize;
    }
}
