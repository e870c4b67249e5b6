/*
 * A command to write a value to the characteristic named by its UUID; the frame carries only the
 * UUID and the bytes, with no write type.
 */
package net.dalsalix.mc.ble.remote.model;

/**
 * Write a value to a characteristic.
 */
public class GattCmdWriteCharacteristic extends GattFrame
{
    private final String characteristicUuid;
    /**
     * The bytes to write.
     */
    private final byte[] value;

    public GattCmdWriteCharacteristic(String characteristicUuid, byte[] value)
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
