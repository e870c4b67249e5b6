/*
 * One discovered service: its UUID and the characteristics found in it, each with its own UUID and
 * property bits.
 */
package net.dalsalix.mc.ble.remote.model;

/**
 * A discovered service and its characteristics.
 */
public class GattServiceDsr
{
    private final String uuid;
    private final GattCharacteristicDsr[] characteristics;

    public GattServiceDsr(String uuid, GattCharacteristicDsr[] characteristics)
    {
        this.uuid = uuid;
        this.characteristics = characteristics;
    }

    public String getUuid()
    {
        return uuid;
    }

    public GattCharacteristicDsr[] getCharacteristics()
    {
        return characteristics;
    }
}
