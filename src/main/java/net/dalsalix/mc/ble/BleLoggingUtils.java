/*
 * Wraps a GenericAsyncBluetoothDevice in a decorator that forwards every call to it and logs each
 * step at debug level. Each line is prefixed with a number that identifies the wrapper.
 * Promise-returning operations run through execAsync, which logs the start and then either the
 * failure, which is rethrown, or the completion with any non-null result. Event getters map the
 * wrapped device's observables through a logging step that returns each value unchanged.
 * getService logs at once whether the service was found. The numbering counter is static, so all
 * wrappers share it.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Func;
import com.zallevo.mobile.utils.Observable;

import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.utils.Log;

/**
 * Logging decorators for BLE objects.
 */
public class BleLoggingUtils {

    private static final String TAG = BleLoggingUtils.class.getSimpleName();

    /**
     * Next wrapper number; it starts at 0 and grows by one for each wrapped non-null device.
     */
    private static int loggedDeviceCount = 0;

    private BleLoggingUtils() {
    }

    /**
     * Logs the start and the outcome of every operation performed on the device.
     */
    public static GenericAsyncBluetoothDevice applyLogging(GenericAsyncBluetoothDevice d) {
        // A null device yields null and uses up no number.
        if (d == null) {
            return null;
        }

        // Post-increment: the first wrapper gets 0 and leaves the counter at 1, so its lines read
        // "GenericAsyncBluetoothDevice 0: ...".
        final int deviceNumber = loggedDeviceCount++;

        return new GenericAsyncBluetoothDevice() {

            private void log(String str) {
                Log.d(TAG, "GenericAsyncBluetoothDevice " + deviceNumber + ": " + str);
            }

            // The start line is logged before the operation is handed to Async.firstAsync, so it
            // comes before anything the operation itself does; name carries the arguments shown in
            // every line for this call.
            private <T> Promise<T> execAsync(Func<Promise<T>, RuntimeException> op, String name) {
                log(name + " start");
                return Async.firstAsync(op::invoke)
                        .catchOnUi(ex -> {
                            log(name + " failed. " + ex);
                            // Rethrowing keeps the returned promise failed with the same
                            // exception, so callers still see the error.
                            throw ex;
                        })
                        .continueOnUi(result -> {
                            // Void operations resolve to null and log just "completed"; a
                            // requestMtuAsync(247) that resolves to 185 logs "requestMtuAsync 247
                            // completed: 185".
                            log(name + " completed" + (result != null ? ": " + result : ""));
                            return result;
                        });
            }

            @Override
            public Promise<Void> connectAsync() {
                return execAsync(d::connectAsync, "connectAsync");
            }

            @Override
            public Promise<Void> disconnectAsync() {
                return execAsync(d::disconnectAsync, "disconnectAsync");
            }

            @Override
            public Promise<Void> discoverServicesAsync() {
                return execAsync(d::discoverServicesAsync, "discoverServicesAsync");
            }

            @Override
            public Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic) {
                // getUuid is called while the name is built, before the device is called, so a
                // null characteristic throws here.
                return execAsync(() -> d.enableCharacteristicNotificationAsync(characteristic),
                        "enableCharacteristicNotificationAsync " + characteristic.getUuid());
            }

            @Override
            public Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged() {
                return d.getOnCharacteristicChanged().map(c -> {
                    // Null values pass through without a log line.
                    if (c != null) {
                        log("characteristic changed " + c.getUuid() + ": " + CodecUtils.toHex(c.getValue()));
                    }
                    return c;
                });
            }

            @Override
            public Observable<Void> getOnConnectionLost() {
                return d.getOnConnectionLost().map(v -> {
                    log("connection lost");
                    return v;
                });
            }

            @Override
            public Observable<Integer> getOnMtuSizeChanged() {
                return d.getOnMtuSizeChanged().map(mtu -> {
                    log("MTU changed: " + mtu);
                    return mtu;
                });
            }

            @Override
            public GenericBluetoothGattService getService(String uuid) {
                GenericBluetoothGattService service = d.getService(uuid);
                log("getService " + uuid + (service != null ? " found" : " not found"));
                return service;
            }

            @Override
            public Promise<Void> requestConnectionPriorityAsync(ConnectionPriority priority) {
                return execAsync(() -> d.requestConnectionPriorityAsync(priority), "requestConnectionPriorityAsync " + priority);
            }

            @Override
            public Promise<Integer> requestMtuAsync(int mtu) {
                return execAsync(() -> d.requestMtuAsync(mtu), "requestMtuAsync " + mtu);
            }

            @Override
            public Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic) {
                // The hex dump reads the value at call time, which is the set of bytes handed to
                // the write.
                return execAsync(() -> d.writeCharacteristicAsync(characteristic),
                        "writeCharacteristicAsync " + characteristic.getUuid() + ": " + CodecUtils.toHex(characteristic.getValue()));
            }
        };
    }
}
