package net.dalsalix.mc.ble.remote.model;

/**
 * An advertisement the gateway received: the sender is the advertising device, the data are the
 * raw AD structures.
 */
public class GapPAdvertisingFrame extends GapPFrame
{
    private final int rssi;
    private final byte[] advertisingData;

    public GapPAdvertisingFrame(String sender, String receiver, int rssi, byte[] advertisingData)
    {
        super(sender, receiver, null);
        this.rssi = rssi;
        this.advertisingData = advertisingData;
    }

    public int getRssi()
    {
        return rssi;
    }

    public byte[] getAdvertisingData()
    {
        return advertisingData;
    }
}
