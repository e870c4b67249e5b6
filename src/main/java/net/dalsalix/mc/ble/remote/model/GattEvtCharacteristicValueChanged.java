/*
 * An event carrying a characteristic's new value, as notified by the connected device; the UUID
 * names which characteristic changed.
 */
package net.dalsalix.mc.ble.remote.model;

/**
 * A notification: the characteristic's new value.
 */
public class GattEvtCharacteristicValueChanged extends GattFrame
{
    private final String characteristicUuid;
    /**
     * The new value.
     */
    private final byte[] value;

    public GattEvtCharacteristicValueChanged(String characteristicUuid, byte[] value)
    {
        this.characteristicUuid = characteristicUuid;
        this.value = value;
    }

    public String getCharacteristicUuid()
    {
        return characteristicUuid;
    }

    public byte[] getValue()
    {
        return value;
    }
}
