package net.dalsalix.mc.ble.remote;

import net.dalsalix.mc.ble.GenericBluetoothGattCharacteristic;

/**
 * A characteristic of a device behind the remote gateway: holds the value to be written. The write
 * type is not forwarded to the gateway.
 */
public class RemoteGattCharacteristic implements GenericBluetoothGattCharacteristic
{
    private final String uuid;
    private byte[] value;
    private final int properties;

    public RemoteGattCharacteristic(String uuid, byte[] value, int properties)
    {
        this.uuid = uuid;
        this.value = value;
        this.properties = properties;
    }

    @Override
    public String getUuid()
    {
        return uuid;
    }

    @Override
    public byte[] getValue()
    {
        return value;
    }

    @Override
    public void setValue(byte[] value)
    {
        this.value = value;
    }

    @Override
    public void setWriteType(boolean noResponse)
    {
    }

    @Override
    public int getProperties()
    {
        return properties;
    }
}
