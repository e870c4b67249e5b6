package net.dalsalix.mc.ble.remote.model;

/**
 * A discovered characteristic: its UUID and its GATT property bits.
 */
public class GattCharacteristicDsr
{
    private final String uuid;
    private final int properties;

    public GattCharacteristicDsr(String uuid, int properties)
    {
        this.uuid = uuid;
        this.properties = properties;
    }

    public String getUuid()
    {
        return uuid;
    }

    public int getProperties()
    {
        return properties;
    }
}
