package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

/**
 * Promise-based GATT client for one device. A link loss fires {@link #getOnConnectionLost()} and
 * fails pending calls with {@link ConnectionLostException}.
 */
public interface GenericAsyncBluetoothDevice {

    enum ConnectionPriority {
        Balanced,
        High,
        LowPower
    }

    Promise<Void> connectAsync();

    Promise<Void> disconnectAsync();

    Promise<Void> discoverServicesAsync();

    Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic);

    Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged();

    Observable<Void> getOnConnectionLost();

    Observable<Integer> getOnMtuSizeChanged();

    /**
     * Returns null while not connected or if the device has no such service.
     */
    GenericBluetoothGattService getService(String uuid);

    Promise<Void> requestConnectionPriorityAsync(ConnectionPriority priority);

    /**
     * Resolves to the MTU the peer granted.
     */
    Promise<Integer> requestMtuAsync(int mtu);

    Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic);
}
