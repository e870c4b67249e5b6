/*
 * Adapts a generic async Bluetooth LE device into an AsyncIoConnection by finding one of the
 * provider's GATT service configurations on the device and using its two characteristics as a byte
 * channel. connectAsync chains connect, MTU request, service discovery, characteristic lookup and
 * notification enabling on the UI thread. Along the way it fills in the service config, TX
 * characteristic and MTU that transmitAsync, getMaxFrameSize and the received-data stream later
 * read. Incoming data comes from notifications on the peripheral-to-central characteristic, and
 * outgoing frames are written to the central-to-peripheral one. If any connect step fails, the
 * device is closed and the original error is rethrown.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.ble.TapkeyBleGattServiceConfig;
import com.zallevo.mobile.ble.TapkeyBleGattServiceConfigProvider;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncException;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;
import com.zallevo.mobile.utils.Tuple;

import java.io.IOException;
import java.util.Map;

import net.dalsalix.mc.utils.Log;

/**
 * Eats an AsyncBluetoothDevice and converts it to an IoConnection.
 *
 * And for that, must assume that the device wants to use a particular GATT Service.
 */
public class TkBleIoConnectionAdapter implements AsyncIoConnection {
    private static final String TAG = TkBleIoConnectionAdapter.class.getSimpleName();

    /**
     * Subtracted from the negotiated MTU to get the usable frame size; for example, an MTU of 80
     * leaves 77 bytes per frame.
     */
    private static final int ATTRIBUTE_HEADER_SIZE = 3;

    private final GenericAsyncBluetoothDevice bleDevice;
    private final TapkeyBleGattServiceConfigProvider serviceConfigProvider;

    /**
     * Cleared at the start of each connect and on connect failure, and set once a matching service
     * is found. The data-received mapping reads it, so notifications that arrive while it is null
     * are dropped.
     */
    private TapkeyBleGattServiceConfig serviceConfig;
    private ObserverRegistration mtuSizeChangedRegistration = null;
    private boolean isConnected = false;
    /**
     * Stays 0 until the MTU step of connectAsync, so getMaxFrameSize returns -3 before that.
     */
    private int mtuSize = 0;

    private final Observable<Void> connectionLost;
    private final Observable<byte[]> dataReceived;
    /**
     * Assigned during connect before isConnected becomes true; transmitAsync only uses it after
     * that isConnected check passes.
     */
    GenericBluetoothGattCharacteristic txCharacteristic;

    public TkBleIoConnectionAdapter(final GenericAsyncBluetoothDevice bleDevice,
                                    final TapkeyBleGattServiceConfigProvider serviceConfigProvider) {
        this.bleDevice = bleDevice;
        this.serviceConfigProvider = serviceConfigProvider;

        connectionLost = bleDevice.getOnConnectionLost();
        // Each changed characteristic becomes its value only if a config is known and the UUID is
        // the peripheral-to-central one. Every other case maps to null, and the filter below
        // removes those nulls.
        dataReceived = this.bleDevice.getOnCharacteristicChanged()
            .map(c -> {
                if (c == null) {
                    return null;
                }

                // Copied to a local so the null check and the UUID comparison see the same config
                // even if connect or its failure path replaces the field meanwhile.
                final TapkeyBleGattServiceConfig serviceConfig = this.serviceConfig;
                if (serviceConfig == null) {
                    return null;
                }

                if (!serviceConfig.getPeripheralToCentralCharacteristicUuid().equals(c.getUuid())) {
                    return null;
                }

                return c.getValue();
            })
            .filter(x -> x != null);
    }

    /**
     * Tries configs in the provider's order and returns the first whose service UUID the device
     * exposes. Returns null if none match, which connectAsync turns into an IOException.
     */
    private Tuple<GenericBluetoothGattService, TapkeyBleGattServiceConfig> findService() {
        final Iterable<TapkeyBleGattServiceConfig> serviceConfigs = serviceConfigProvider.getServiceConfigs();
        for (final TapkeyBleGattServiceConfig serviceConfig : serviceConfigs) {
            final GenericBluetoothGattService service = this.bleDevice.getService(serviceConfig.getServiceUuid());
            if (service != null) {
                return new Tuple<>(service, serviceConfig);
            }
        }
        return null;
    }

    @Override
    public Promise<Void> closeAsync() {
        // Detaching the MTU observer here keeps a later connect from stacking observers.
        // isConnected is cleared in the finally step whether the disconnect succeeds or fails.
        if (this.mtuSizeChangedRegistration != null) {
            this.mtuSizeChangedRegistration.close();
            this.mtuSizeChangedRegistration = null;
        }
        return this.bleDevice.disconnectAsync().finallyOnUi(() -> isConnected = false);
    }

    @Override
    public Promise<Void> connectAsync(final CancellationToken cancellationToken) {
        if (this.isConnected) {
            return Async.PromiseFromException(new IllegalStateException("already connected"));
        }

        // Resets state left over from an earlier failed or closed connection before the new
        // attempt.
        this.serviceConfig = null;
        this.txCharacteristic = null;

        if (this.mtuSizeChangedRegistration != null) {
            this.mtuSizeChangedRegistration.close();
            this.mtuSizeChangedRegistration = null;
        }

        // Only logs an MTU increase seen while connected. The stored mtuSize is never updated
        // here, so the frame size stays at the value negotiated during connect.
        this.mtuSizeChangedRegistration = this.bleDevice.getOnMtuSizeChanged().addObserver(mtuSize -> {
            if (isConnected) {
                if (mtuSize >= TkBleIoConnectionAdapter.this.mtuSize) {
                    if (mtuSize > TkBleIoConnectionAdapter.this.mtuSize) {
                        Log.i(TAG, "MTU unexpectedly increased from " + TkBleIoConnectionAdapter.this.mtuSize + " to " + mtuSize + ". Ignoring.");
                    }
                }
            }
        });

        return Async.firstAsync(() -> this.bleDevice.connectAsync())

            .continueAsyncOnUi(result -> {
                // connected
                return this.bleDevice.requestMtuAsync(80);
            })

            .continueAsyncOnUi(mtuSize -> {
                // Stores the MTU the device reports back, which need not equal the 80 that was
                // requested.
                this.mtuSize = mtuSize;
                return this.bleDevice.discoverServicesAsync();
            })

            .continueAsyncOnUi(result -> {
                final Tuple<GenericBluetoothGattService, TapkeyBleGattServiceConfig> tuple = findService();
                if (tuple == null) {
                    return Async.PromiseFromException(new IOException("Couldn't find BT service."));
                }

                // Stored before the characteristics are fetched so the next step and the
                // data-received mapping can use its UUIDs.
                this.serviceConfig = tuple.getValue2();

                return tuple.getValue1().getCharacteristicsAsync(new String[] {
                    this.serviceConfig.getCentralToPeripheralCharacteristicUuid(),
                    this.serviceConfig.getPeripheralToCentralCharacteristicUuid()
                });
            })

            .continueAsyncOnUi((Map<String, GenericBluetoothGattCharacteristic> characteristicMap) -> {
                // Named from the phone's side: it writes (TX) to the central-to-peripheral
                // characteristic and reads (RX) the peripheral-to-central one through
                // notifications.
                final String rxUuid = this.serviceConfig.getPeripheralToCentralCharacteristicUuid();
                final String txUuid = this.serviceConfig.getCentralToPeripheralCharacteristicUuid();
                // TX is checked first, so when both characteristics are missing the TX error is
                // the one reported.
                if (!characteristicMap.containsKey(txUuid)) {
                    return Async.PromiseFromException(new IOException("Couldn't find TX characteristic."));
                } else if (!characteristicMap.containsKey(rxUuid)) {
                    return Async.PromiseFromException(new IOException("Couldn't find RX characteristic."));
                }
                final GenericBluetoothGattCharacteristic rxCharacteristic = characteristicMap.get(rxUuid);
                this.txCharacteristic = characteristicMap.get(txUuid);

                // Turning on notifications for RX is what makes characteristic-changed events
                // reach dataReceived.
                return this.bleDevice.enableCharacteristicNotificationAsync(rxCharacteristic);
            })

            .<Void>continueOnUi(result -> {
                // Set only after every earlier step succeeds; transmitAsync refuses to write until
                // then.
                TkBleIoConnectionAdapter.this.isConnected = true;
                return null;
            })

            .cancelable(cancellationToken, true)

            .catchAsyncOnUi((AsyncException e) -> {
                // Cancellation and any step's failure both end up here. Errors from closing are
                // logged and swallowed, and the finally step rethrows e so the caller sees the
                // cause of the connect failure.
                this.serviceConfig = null;
                return this.closeAsync()
                    .catchOnUi(e2 -> {
                        Log.i(TAG, "Couldn't close BLE connection.");
                        return null;
                    })
                    .finallyOnUi(() -> {
                        // Throw the original exception out again.
                        throw e;
                    });
            });
    }

    GenericAsyncBluetoothDevice getBluetoothDevice() {
        return this.bleDevice;
    }

    @Override
    public int getMaxFrameSize() {
        // Uses the MTU stored during connect, so the result reflects the negotiated MTU rather
        // than any later change.
        return this.mtuSize - ATTRIBUTE_HEADER_SIZE;
    }

    @Override
    public Observable<Void> getOnConnectionLost() {
        return connectionLost;
    }

    @Override
    public Observable<byte[]> getOnDataReceived() {
        return dataReceived;
    }

    TapkeyBleGattServiceConfig getServiceConfig() {
        return this.serviceConfig;
    }

    @Override
    public Promise<Void> transmitAsync(final byte[] frame, final CancellationToken cancellationToken) {
        if (!isConnected) {
            return Async.PromiseFromException(new ConnectionLostException("not connected"));
        }

        // The frame is placed on the characteristic object set during connect and then written.
        // The returned write promise can be cancelled through the caller's token.
        final GenericBluetoothGattCharacteristic txCharacteristic = this.txCharacteristic;

        txCharacteristic.setValue(frame);
        txCharacteristic.setWriteType(false);
        return this.bleDevice.writeCharacteristicAsync(txCharacteristic).cancelable(cancellationToken, true);
    }
}
