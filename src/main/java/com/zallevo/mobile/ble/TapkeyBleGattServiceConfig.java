package com.zallevo.mobile.ble;

/**
 * The GATT service of a lock and its two characteristics: central to peripheral (written by the
 * phone) and peripheral to central (notified by the lock).
 */
public class TapkeyBleGattServiceConfig {

    private final String serviceUuid;
    private final String centralToPeripheralCharacteristicUuid;
    private final String peripheralToCentralCharacteristicUuid;

    public TapkeyBleGattServiceConfig(String serviceUuid,
                                      String centralToPeripheralCharacteristicUuid,
                                      String peripheralToCentralCharacteristicUuid) {
        this.serviceUuid = serviceUuid;
        this.centralToPeripheralCharacteristicUuid = centralToPeripheralCharacteristicUuid;
        this.peripheralToCentralCharacteristicUuid = peripheralToCentralCharacteristicUuid;
    }

    public String getServiceUuid() {
        return serviceUuid;
    }

    public String getCentralToPeripheralCharacteristicUuid() {
        return centralToPeripheralCharacteristicUuid;
    }

    public String getPeripheralToCentralCharacteristicUuid() {
        return peripheralToCentralCharacteristicUuid;
    }
}
