/*
 * Connects to one Android Bluetooth device as a GATT client and turns the platform's callbacks
 * into calls on a GenericBluetoothDeviceDelegate. connect builds a GattConnection, hands its
 * callback field to connectGatt, and stores the returned BluetoothGatt for the request methods.
 * Each request method only starts an operation and returns whether the platform accepted it. Its
 * completion arrives later through the matching delegate callback. Characteristics are wrapped in
 * GattCharacteristic, which carries bytes and write type until writeCharacteristic passes them to
 * the platform, using the API 33 call or the older setter path depending on the SDK level.
 */
package net.dalsalix.mc.ble;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.BluetoothStatusCodes;
import android.content.Context;
import android.os.Build;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.dalsalix.mc.utils.Log;

/**
 * Android GATT client of one device, over BluetoothGatt and BluetoothGattCallback. Each connect
 * opens its own BluetoothGatt, which is closed when the link is down (on the Disconnected callback
 * or on the second disconnect() call).
 */
public class AsyncBluetoothDeviceImpl {

    private static final String TAG = AsyncBluetoothDeviceImpl.class.getSimpleName();

    /**
     * Client Characteristic Configuration Descriptor.
     */
    private static final UUID CCCD_UUID = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");

    private final BluetoothDevice device;

    private AsyncBluetoothDeviceImpl(BluetoothDevice device) {
        this.device = device;
    }

    public static AsyncBluetoothDeviceImpl create(BluetoothManager bluetoothManager, BluetoothDevice device) {
        return new AsyncBluetoothDeviceImpl(device);
    }

    /**
     * Starts connecting; the delegate learns the outcome.
     */
    GenericBluetoothDevice.GenericBluetoothDeviceConnection connect(Context context, GenericBluetoothDevice.GenericBluetoothDeviceDelegate delegate) {
        // The connection must exist before connectGatt because its callback is passed in. The gatt
        // field is set only afterwards, but the callbacks use their own BluetoothGatt argument, so
        // an early callback does not depend on that field.
        GattConnection connection = new GattConnection(delegate);
        // From API 23 the LE transport is requested explicitly. autoConnect is false, so the
        // platform makes a direct connection attempt rather than waiting for the device to appear.
        BluetoothGatt gatt = Build.VERSION.SDK_INT >= 23
                ? device.connectGatt(context, false, connection.callback, BluetoothDevice.TRANSPORT_LE)
                : device.connectGatt(context, false, connection.callback);

        // A null BluetoothGatt means no connection attempt was started, so no callback will ever
        // report an outcome; throwing makes the failure visible to the caller.
        if (gatt == null) {
            throw new IllegalStateException("connectGatt failed");
        }

        connection.gatt = gatt;
        return connection;
    }

    private static class GattConnection implements GenericBluetoothDevice.GenericBluetoothDeviceConnection {

        private final GenericBluetoothDevice.GenericBluetoothDeviceDelegate delegate;
        private BluetoothGatt gatt;
        /**
         * Set on the first disconnect() and never cleared, so every later call on this connection
         * goes straight to close().
         */
        private boolean disconnectRequested;

        GattConnection(GenericBluetoothDevice.GenericBluetoothDeviceDelegate delegate) {
            this.delegate = delegate;
        }

        private final BluetoothGattCallback callback = new BluetoothGattCallback() {
            @Override
            public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
                // Only the three handled states reach the delegate; any other newState value is
                // ignored.
                switch (newState) {
                    case BluetoothProfile.STATE_CONNECTING:
                        delegate.onConnectionStateChanged(GenericBluetoothDevice.ConnectionState.Connecting);
                        break;
                    case BluetoothProfile.STATE_CONNECTED:
                        delegate.onConnectionStateChanged(GenericBluetoothDevice.ConnectionState.Connected);
                        break;
                    case BluetoothProfile.STATE_DISCONNECTED:
                        // A failing status is only logged; the delegate sees a plain Disconnected
                        // either way.
                        if (status != BluetoothGatt.GATT_SUCCESS) {
                            Log.i(TAG, "Disconnected with status " + status + ".");
                        }
                        // Releases the client slot; a new connect opens a new BluetoothGatt.
                        g.close();
                        delegate.onConnectionStateChanged(GenericBluetoothDevice.ConnectionState.Disconnected);
                        break;
                }
            }

            @Override
            public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
                // The negotiated MTU is passed on whatever the status, so the delegate always
                // learns a size after a requestMtu that the platform accepted.
                delegate.onMtuSizeChanged(mtu);
            }

            @Override
            public void onServicesDiscovered(BluetoothGatt g, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "Service discovery finished with status " + status + ".");
                }
                // The delegate is notified even when discovery failed, so it must expect
                // getService to return null for services that were not found.
                delegate.onServicesDiscovered();
            }

            @Override
            public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor descriptor, int status) {
                // Only writes to the notification descriptor are reported; completions of any
                // other descriptor write are dropped here.
                if (CCCD_UUID.equals(descriptor.getUuid())) {
                    if (status != BluetoothGatt.GATT_SUCCESS) {
                        Log.w(TAG, "Enabling notifications finished with status " + status + ".");
                    }
                    delegate.onEnableCharacteristicNotificationCompleted();
                }
            }

            @Override
            public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic characteristic, int status) {
                if (status != BluetoothGatt.GATT_SUCCESS) {
                    Log.w(TAG, "Characteristic write finished with status " + status + ".");
                }
                // Completion is reported regardless of status, so it means the write has finished,
                // not that it succeeded.
                delegate.onWriteCharacteristicCompleted();
            }

            // Called below API 33.
            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic) {
                byte[] value = characteristic.getValue();
                // The platform characteristic object is shared, so its bytes are cloned to keep
                // the delivered value fixed if a later notification changes that object.
                delegate.onCharacteristicChanged(new GattCharacteristic(characteristic, value != null ? value.clone() : null));
            }

            // Called from API 33 on.
            @Override
            public void onCharacteristicChanged(BluetoothGatt g, BluetoothGattCharacteristic characteristic, byte[] value) {
                delegate.onCharacteristicChanged(new GattCharacteristic(characteristic, value));
            }
        };

        @Override
        public void disconnect() {
            // The first call asks for the link to go down; a later one (the caller's "close")
            // releases the BluetoothGatt at once.
            if (!disconnectRequested) {
                disconnectRequested = true;
                // Asks the peer link to go down; the BluetoothGatt is closed later by the
                // Disconnected callback.
                gatt.disconnect();
            } else {
                gatt.close();
            }
        }

        @Override
        public boolean requestMtu(int mtu) {
            // The resulting size arrives through onMtuChanged and then delegate.onMtuSizeChanged.
            return gatt.requestMtu(mtu);
        }

        @Override
        public boolean discoverServices() {
            return gatt.discoverServices();
        }

        @Override
        public boolean enableCharacteristicNotification(GenericBluetoothGattCharacteristic characteristic) {
            // The cast accepts only wrappers created by this class; any other implementation
            // throws ClassCastException.
            BluetoothGattCharacteristic c = ((GattCharacteristic) characteristic).characteristic;

            // Notifications are enabled locally first; if the platform refuses, nothing is written
            // to the peer.
            if (!gatt.setCharacteristicNotification(c, true)) {
                return false;
            }

            BluetoothGattDescriptor cccd = c.getDescriptor(CCCD_UUID);
            if (cccd == null) {
                // Nothing to write on the peer; notifications are on.
                delegate.onEnableCharacteristicNotificationCompleted();
                return true;
            }

            byte[] value = BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE;
            if (Build.VERSION.SDK_INT >= 33) {
                // From API 33 the value is passed with the write and a status code comes back;
                // before that it is set on the descriptor and a boolean is returned. In both cases
                // completion arrives through onDescriptorWrite.
                return gatt.writeDescriptor(cccd, value) == BluetoothStatusCodes.SUCCESS;
            }
            cccd.setValue(value);
            return gatt.writeDescriptor(cccd);
        }

        @Override
        public boolean writeCharacteristic(GenericBluetoothGattCharacteristic characteristic) {
            GattCharacteristic gc = (GattCharacteristic) characteristic;
            // noResponse comes from setWriteType and is false until that is called, which selects
            // WRITE_TYPE_DEFAULT.
            int writeType = gc.noResponse
                    ? BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE
                    : BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT;

            if (Build.VERSION.SDK_INT >= 33) {
                return gatt.writeCharacteristic(gc.characteristic, gc.value, writeType) == BluetoothStatusCodes.SUCCESS;
            }
            // Below API 33 the wrapper's bytes and write type are copied onto the shared platform
            // characteristic, which is what writeCharacteristic sends.
            gc.characteristic.setValue(gc.value);
            gc.characteristic.setWriteType(writeType);
            return gatt.writeCharacteristic(gc.characteristic);
        }

        @Override
        public GenericBluetoothGattService getService(String uuid) {
            // UUID.fromString throws IllegalArgumentException for a malformed string; a service
            // that is not among those discovered yields null.
            final BluetoothGattService service = gatt.getService(UUID.fromString(uuid));
            if (service == null) {
                return null;
            }

            return new GenericBluetoothGattService() {
                @Override
                public Promise<GenericBluetoothGattCharacteristic> getCharacteristicAsync(String characteristicUuid) {
                    BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(characteristicUuid));
                    // The lookup is synchronous on the discovered service, so the promise is
                    // already resolved; the wrapper's value starts null because nothing has been
                    // read.
                    return Async.PromiseFromResult(c == null ? null : new GattCharacteristic(c, null));
                }

                @Override
                public Promise<Map<String, GenericBluetoothGattCharacteristic>> getCharacteristicsAsync(String[] uuids) {
                    // Keys are the caller's UUID strings as given; a UUID the service does not
                    // have is simply left out of the map.
                    Map<String, GenericBluetoothGattCharacteristic> result = new HashMap<>();
                    for (String characteristicUuid : uuids) {
                        BluetoothGattCharacteristic c = service.getCharacteristic(UUID.fromString(characteristicUuid));
                        if (c != null) {
                            result.put(characteristicUuid, new GattCharacteristic(c, null));
                        }
                    }
                    return Async.PromiseFromResult(result);
                }
            };
        }

        @Override
        public void requestConnectionPriority(GenericAsyncBluetoothDevice.ConnectionPriority priority) {
            int p;
            switch (priority) {
                case High:
                    p = BluetoothGatt.CONNECTION_PRIORITY_HIGH;
                    break;
                case LowPower:
                    p = BluetoothGatt.CONNECTION_PRIORITY_LOW_POWER;
                    break;
                // Balanced is also used for any priority not named above.
                default:
                    p = BluetoothGatt.CONNECTION_PRIORITY_BALANCED;
                    break;
            }
            // The platform's boolean result is ignored, so a rejected request goes unreported.
            gatt.requestConnectionPriority(p);
        }
    }

    /**
     * Keeps its own value and write type; they are handed to the platform on write.
     */
    private static class GattCharacteristic implements GenericBluetoothGattCharacteristic {

        private final BluetoothGattCharacteristic characteristic;
        /**
         * Holds the wrapper's own bytes, set either from a notification or through setValue, and
         * written out only in writeCharacteristic.
         */
        private byte[] value;
        private boolean noResponse;

        GattCharacteristic(BluetoothGattCharacteristic characteristic, byte[] value) {
            this.characteristic = characteristic;
            this.value = value;
        }

        @Override
        public String getUuid() {
            // Returns the lower-case canonical form produced by UUID.toString, which may differ in
            // case from a string the caller looked it up with.
            return characteristic.getUuid().toString();
        }

        @Override
        public byte[] getValue() {
            return value;
        }

        @Override
        public void setValue(byte[] value) {
            this.value = value;
        }

        @Override
        public void setWriteType(boolean noResponse) {
            this.noResponse = noResponse;
        }

        @Override
        public int getProperties() {
            return characteristic.getProperties();
        }
    }
}
