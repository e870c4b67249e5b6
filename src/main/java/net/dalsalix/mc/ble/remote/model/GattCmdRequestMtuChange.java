package net.dalsalix.mc.ble.remote.model;

/**
 * Request an MTU; answered by GattEvtMtuChanged.
 */
public class GattCmdRequestMtuChange extends GattFrame
{
    private final int mtu;

    public GattCmdRequestMtuChange(int mtu)
    {
        this.mtu = mtu;
    }

    public int getMtu()
    {
        return mtu;
    }
}
