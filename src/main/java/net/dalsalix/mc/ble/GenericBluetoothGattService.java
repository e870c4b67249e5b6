package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Promise;

import java.util.Map;

/**
 * A discovered GATT service.
 */
public interface GenericBluetoothGattService {

    /**
     * Resolves to null if the service has no such characteristic.
     */
    Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String uuid);

    /**
     * Resolves to the found characteristics, keyed by the requested UUID strings.
     */
    Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(String[] uuids);
}
