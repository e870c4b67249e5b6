package net.dalsalix.mc.ble;

/**
 * A GATT characteristic: set the value, then ask the device to write it. UUIDs are lowercase
 * strings.
 */
public interface GenericBluetoothGattCharacteristic {

    String getUuid();

    byte[] getValue();

    void setValue(byte[] value);

    /**
     * @param noResponse true for write without response, false for write with response.
     */
    void setWriteType(boolean noResponse);

    int getProperties();
}
