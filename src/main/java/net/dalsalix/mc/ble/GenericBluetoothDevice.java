package net.dalsalix.mc.ble;

/**
 * Callback-style GATT client for one device. {@link GenericSyncAsyncBluetoothDeviceAdapter} turns
 * it into a {@link GenericAsyncBluetoothDevice}.
 */
public interface GenericBluetoothDevice {

    enum ConnectionState {
        Connecting,
        Connected,
        Disconnected
    }

    /**
     * One connection. Each operation returns false if it could not be started; then no callback
     * follows. Otherwise its completion arrives at the delegate.
     */
    interface GenericBluetoothDeviceConnection {
        void disconnect();

        boolean requestMtu(int mtu);

        boolean discoverServices();

        boolean enableCharacteristicNotification(GenericBluetoothGattCharacteristic characteristic);

        boolean writeCharacteristic(GenericBluetoothGattCharacteristic characteristic);

        GenericBluetoothGattService getService(String uuid);

        void requestConnectionPriority(GenericAsyncBluetoothDevice.ConnectionPriority priority);
    }

    /**
     * Receives the connection's events; may be called from any thread.
     */
    interface GenericBluetoothDeviceDelegate {
        void onConnectionStateChanged(ConnectionState newState);

        void onCharacteristicChanged(GenericBluetoothGattCharacteristic characteristic);

        void onMtuSizeChanged(int mtuSize);

        void onServicesDiscovered();

        void onWriteCharacteristicCompleted();

        void onEnableCharacteristicNotificationCompleted();
    }

    /**
     * Starts connecting; the outcome arrives as a state change at the delegate.
     */
    GenericBluetoothDeviceConnection connect(GenericBluetoothDeviceDelegate delegate);
}
