/*
 * Turns a callback-driven Bluetooth device into a promise-based one. Each asynchronous operation
 * kind owns one slot holding its pending promise source. A public method fills the slot and starts
 * the synchronous call on the connection; the delegate later posts the outcome onto the scheduler,
 * which takes the slot, clears it and settles the promise. Readiness depends on the connection
 * object, the last reported state and the connect and disconnect slots together. A disconnect,
 * requested or reported, fails every other pending call with ConnectionLostException, and
 * connectAsync waits for a pending disconnect to settle before connecting.
 */
package net.dalsalix.mc.ble;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.AsyncScheduler;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.concurrent.PromiseSource;
import com.zallevo.mobile.utils.Func1;
import com.zallevo.mobile.utils.Observable;

import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CancellationException;

import net.dalsalix.mc.concurrent.AsyncSchedulers;
import net.dalsalix.mc.utils.Log;
import net.dalsalix.mc.utils.ObserverSubject;

/**
 * <p>Adapts synchronous {@link GenericBluetoothDevice} methods
 * to unified {@link GenericAsyncBluetoothDevice} implementations. </p>
 *
 * <p>Callbacks are posted to the {@link AsyncScheduler} that is current at construction
 * and at each connect.</p>
 */
public class GenericSyncAsyncBluetoothDeviceAdapter
        implements GenericAsyncBluetoothDevice {

    private static final String TAG = GenericSyncAsyncBluetoothDeviceAdapter.class.getSimpleName();
    /**
     * Static, so enableDebugLogging switches verbose logging for every adapter instance at once.
     */
    private static boolean DEBUG;
    /**
     * After 10 * 1000 = 10000 ms without a Disconnected callback, a requested disconnect fails
     * with CancellationException, and the connection is still released through the finally step in
     * disconnectAsync.
     */
    private static final int DISCONNECTION_TIMEOUT_MS = 10 * 1000;

    private final GenericBluetoothDevice inner;
    /**
     * Set by a successful inner.connect and set back to null only by disconnectAsync; non-null
     * alone does not mean connected, since lastState may hold any state.
     */
    private GenericBluetoothDevice.GenericBluetoothDeviceConnection connection;
    /**
     * Replaced at each connect, so callbacks for a connection are posted to the scheduler that was
     * current when that connection was started.
     */
    private AsyncScheduler scheduler;
    /**
     * Last state delivered through the delegate; null until the first state callback, and
     * disconnectAsync treats null like Disconnected.
     */
    private GenericBluetoothDevice.ConnectionState lastState;

    /**
     * One slot per operation kind; a non-null entry means a call of that kind is in flight, so at
     * most one call of each kind can be pending.
     */
    private final PromiseSourceAccessor<Void> connectionPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> disconnectPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Integer> requestMtuPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> discoverServicesPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> writeCharacteristicPromiseSource = new PromiseSourceAccessor<>();
    private final PromiseSourceAccessor<Void> enableCharacteristicNotificationPromiseSource = new PromiseSourceAccessor<>();

    /**
     * Fixed list of every slot, used to fail or drop all pending calls in one pass, connect and
     * disconnect included.
     */
    private final List<PromiseSourceAccessor<?>> allPendingCalls = Arrays.<PromiseSourceAccessor<?>>asList(
            connectionPromiseSource,
            disconnectPromiseSource,
            requestMtuPromiseSource,
            discoverServicesPromiseSource,
            writeCharacteristicPromiseSource,
            enableCharacteristicNotificationPromiseSource
    );

    /**
     * Subjects invoked only from work posted to the scheduler and exposed as observables through
     * the matching getters.
     */
    private final ObserverSubject<GenericBluetoothGattCharacteristic> characteristicChangedObserverSubject = new ObserverSubject<>();
    private final ObserverSubject<Void> connectionLostObserverSubject = new ObserverSubject<>();
    private final ObserverSubject<Integer> mtuSizeChangedObserverSubject = new ObserverSubject<>();

    public GenericSyncAsyncBluetoothDeviceAdapter(GenericBluetoothDevice inner) {
        this.inner = inner;
        // Default scheduler; connectAsyncInner replaces it with the one current when connecting.
        this.scheduler = AsyncSchedulers.current();
    }

    public static GenericAsyncBluetoothDevice create(GenericBluetoothDevice wrapped) {
        return new GenericSyncAsyncBluetoothDeviceAdapter(wrapped);
    }

    public static void enableDebugLogging(boolean debug) {
        DEBUG = debug;
    }

    /**
     * Mutable holder for one pending promise source, where null means idle; set and clear do no
     * checking, so callers compare identity with get before clearing a source they may no longer
     * own.
     */
    private static class PromiseSourceAccessor<T> {
        private PromiseSource<T> promiseSource;

        public void clear() {
            promiseSource = null;
        }

        public PromiseSource<T> get() {
            return promiseSource;
        }

        public void set(PromiseSource<T> promiseSource) {
            this.promiseSource = promiseSource;
        }
    }

    /**
     * Handed to inner.connect; each callback does its work through scheduler.post, so the slots,
     * lastState and the subjects change on the scheduler rather than on the thread that reports
     * the event.
     */
    private final GenericBluetoothDevice.GenericBluetoothDeviceDelegate deviceDelegate =
            new GenericBluetoothDevice.GenericBluetoothDeviceDelegate() {

                private <T> void handleRegularCallback(T data, PromiseSourceAccessor<T> acc) {
                    scheduler.post(() -> handleRegularCallbackInt(data, acc));
                }

                // Takes and clears the slot before completing the promise, so a continuation may
                // start the next call of the same kind at once; a callback with no pending call,
                // such as an unrequested MTU change, is logged and dropped.
                private <T> void handleRegularCallbackInt(T data, PromiseSourceAccessor<T> acc) {
                    PromiseSource<T> source = acc.get();
                    acc.clear();
                    if (source == null) {
                        Log.e(TAG, "Unexpected callback.");
                        return;
                    }
                    source.trySetResult(data);
                }

                @Override
                public void onConnectionStateChanged(GenericBluetoothDevice.ConnectionState newState) {
                    // lastState is updated for every state, but only Connected and Disconnected
                    // act on the slots; any other state is just recorded.
                    scheduler.post(() -> {
                        lastState = newState;
                        switch (newState) {
                            case Connected: {
                                // Completes a pending connect; with no connect pending, for
                                // example after disconnectAsync failed it, the state is only
                                // recorded.
                                PromiseSource<Void> promise = connectionPromiseSource.get();
                                connectionPromiseSource.clear();
                                if (promise != null) {
                                    promise.setResult(null);
                                }
                                break;
                            }

                            case Disconnected: {
                                // The disconnect slot is taken before clearAllPendingCalls so a
                                // requested disconnect succeeds instead of failing with
                                // ConnectionLostException, while every other pending call, a
                                // pending connect included, fails.
                                PromiseSource<Void> promise = disconnectPromiseSource.get();
                                disconnectPromiseSource.clear();
                                clearAllPendingCalls("new state disconnected");

                                if (promise != null) {
                                    promise.trySetResult(null);
                                }
                                // Fires for every Disconnected report, whether or not
                                // disconnectAsync asked for it.
                                connectionLostObserverSubject.invoke(null);
                                break;
                            }
                        }
                    });
                }

                @Override
                public void onCharacteristicChanged(GenericBluetoothGattCharacteristic characteristic) {
                    scheduler.post(() -> characteristicChangedObserverSubject.invoke(characteristic));
                }

                @Override
                public void onMtuSizeChanged(int mtuSize) {
                    // Settles a pending requestMtuAsync with the reported size and also notifies
                    // subscribers, so a requested change reaches both.
                    handleRegularCallback(mtuSize, requestMtuPromiseSource);
                    scheduler.post(() -> mtuSizeChangedObserverSubject.invoke(mtuSize));
                }

                @Override
                public void onServicesDiscovered() {
                    handleRegularCallback(null, discoverServicesPromiseSource);
                }

                @Override
                public void onWriteCharacteristicCompleted() {
                    handleRegularCallback(null, writeCharacteristicPromiseSource);
                }

                @Override
                public void onEnableCharacteristicNotificationCompleted() {
                    handleRegularCallback(null, enableCharacteristicNotificationPromiseSource);
                }
            };

    /**
     * Rejects with IOException when not ready and with IllegalStateException when a call of the
     * same kind is pending; otherwise stores a fresh source in the slot before starting, so a
     * completion reported right after the start finds it. The returned promise settles later from
     * the delegate callback.
     */
    private <T> Promise<T> executeRegularOperationAsync(
            Func1<GenericBluetoothDevice.GenericBluetoothDeviceConnection, Boolean, RuntimeException> startOperation,
            PromiseSourceAccessor<T> acc)
    {
        if (!isReady()) {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        if (acc.get() != null) {
            return Async.PromiseFromException(new IllegalStateException("another call is pending"));
        }

        PromiseSource<T> source = new PromiseSource<>();
        acc.set(source);

        boolean couldStart;
        try {
            couldStart = startOperation.invoke(connection).booleanValue();
        } catch (Exception ex) {
            // Clear only while the slot still holds this call's source; a callback or
            // clearAllPendingCalls may already have taken it, and clearing blindly could drop a
            // newer call.
            if (acc.get() == source) {
                acc.clear();
            }
            return Async.PromiseFromException(ex);
        }

        // A false return from the start call frees the slot and fails the promise with a plain
        // Exception.
        if (!couldStart) {
            // still same call?
            if (acc.get() == source) {
                acc.clear();
            }
            return Async.PromiseFromException(new Exception("Couldn't start operation."));
        }

        return source.getPromise();
    }

    /**
     * Example: while disconnectAsync waits for the Disconnected callback its slot is set, so every
     * operation is rejected with IOException even though lastState is still Connected.
     */
    private boolean isReady() {
        return connection != null
                && lastState == GenericBluetoothDevice.ConnectionState.Connected
                && connectionPromiseSource.get() == null
                && disconnectPromiseSource.get() == null;
    }

    private void clearAllPendingCalls(String reason) {
        // Each slot is cleared before its promise fails, so continuations of that failure already
        // see the slot free.
        for (PromiseSourceAccessor<?> pendingCall : allPendingCalls) {
            PromiseSource<?> source = pendingCall.get();
            if (source != null) {
                pendingCall.clear();
                source.trySetException(new ConnectionLostException("Cancelled by different operation (" + reason + ")."));
            }
        }
    }

    /**
     * Rejects a second connect while a connection object exists or a connect is pending, and
     * clears leftover slots without settling them. The promise completes on the Connected callback
     * or fails when a disconnect clears the slot.
     */
    private Promise<Void> connectAsyncInner() {
        PromiseSource<Void> promiseSource = connectionPromiseSource.get();
        if (connection != null || promiseSource != null) {
            if (promiseSource == null) {
                return Async.PromiseFromException(new IllegalStateException("Already connected."));
            } else {
                return Async.PromiseFromException(new IllegalStateException("Connection pending."));
            }
        }

        for (PromiseSourceAccessor<?> pendingCall : allPendingCalls) {
            if (pendingCall.get() != null) {
                Log.w(TAG, "Unexpected pending call when connecting.");
                pendingCall.clear();
            }
        }

        PromiseSource<Void> connectPromiseSource = new PromiseSource<>();
        // Stored before inner.connect so the Connected callback can find it.
        connectionPromiseSource.set(connectPromiseSource);

        Promise<Void> promise = connectPromiseSource.getPromise();
        scheduler = AsyncSchedulers.current();

        try {
            if (DEBUG) Log.d(TAG, "bleDevice.connectGatt");
            connection = inner.connect(deviceDelegate);
        } catch (Exception ex) {
            // On a synchronous failure the slot is freed and connection stays null, so connecting
            // can be retried.
            connectionPromiseSource.clear();
            return Async.PromiseFromException(ex);
        }
        return promise;
    }

    @Override
    public Promise<Void> connectAsync() {
        // Prevent an overlap of connect() and disconnect() on the same connection
        PromiseSource<Void> disconnectSource = disconnectPromiseSource.get();
        // A failed or timed-out disconnect is mapped to null, so its error does not stop the
        // reconnect; with nothing pending the chain starts from Async.first().
        Promise<Void> disconnectPromise = disconnectSource == null
                ? Async.first()
                : disconnectSource.getPromise().catchOnUi(x -> null);  // Don't propagate the error

        return disconnectPromise.continueAsyncOnUi(x -> connectAsyncInner());
    }

    @Override
    public Promise<Void> disconnectAsync() {
        // A disconnect already in progress is failed here too, since its slot is in
        // allPendingCalls.
        clearAllPendingCalls("user disconnects");

        GenericBluetoothDevice.GenericBluetoothDeviceConnection theConn = connection;
        if (theConn == null)
        {
            return Async.first();
        }

        // With no state reported yet, or already Disconnected, no callback is awaited: the
        // connection is shut down directly and forgotten in the finally block even if disconnect
        // throws.
        if (lastState == GenericBluetoothDevice.ConnectionState.Disconnected
                || lastState == null)
        {
            return Async.first(() -> {
                try {
                    if (DEBUG) Log.d(TAG, "gatt.disconnect()");
                    theConn.disconnect();
                } finally {
                    if (DEBUG) Log.d(TAG, "gatt.close()");
                    theConn.disconnect();

                    connection = null;
                }
            });
        }

        // Settled by the Disconnected callback, by a thrown disconnect, or by the timeout below.
        PromiseSource<Void> tmpDisconnectPromiseSource = new PromiseSource<>();

        Async.delayAsync(DISCONNECTION_TIMEOUT_MS)
             .continueOnUi(x ->
                     {
                         // Logged only when the timeout is what settled the promise.
                         if (tmpDisconnectPromiseSource.trySetException(new CancellationException("disconnection timeout"))) {
                             Log.w(TAG, "disconnection attempt timed out after " + DISCONNECTION_TIMEOUT_MS + " ms.");
                         }
                         return null;
                     }).conclude();

        // Once stored, isReady turns false and a later connectAsync waits for this promise.
        disconnectPromiseSource.set(tmpDisconnectPromiseSource);

        if (DEBUG) Log.d(TAG, "gatt.disconnect()");
        try {
            theConn.disconnect();
        } catch (Exception ex) {
            tmpDisconnectPromiseSource.trySetException(ex);
        }

        // Runs on success, timeout or error alike, so the connection is released and reset to null
        // once the disconnect settles.
        return tmpDisconnectPromiseSource.getPromise()
                                         .finallyOnUi(() ->
                                         {
                                             if (DEBUG) Log.d(TAG, "gatt.close()");
                                             theConn.disconnect();
                                             connection = null;
                                         });
    }

    @Override
    public Promise<Void> discoverServicesAsync() {
        return executeRegularOperationAsync(x -> x.discoverServices(), discoverServicesPromiseSource);
    }

    @Override
    public Promise<Void> enableCharacteristicNotificationAsync(GenericBluetoothGattCharacteristic characteristic) {
        return executeRegularOperationAsync(
                x -> x.enableCharacteristicNotification(characteristic),
                enableCharacteristicNotificationPromiseSource);
    }

    @Override
    public Observable<GenericBluetoothGattCharacteristic> getOnCharacteristicChanged() {
        return characteristicChangedObserverSubject.getObservable();
    }

    @Override
    public Observable<Void> getOnConnectionLost() {
        return connectionLostObserverSubject.getObservable();
    }

    @Override
    public Observable<Integer> getOnMtuSizeChanged() {
        return mtuSizeChangedObserverSubject.getObservable();
    }

    @Override
    public GenericBluetoothGattService getService(String uuid) {
        // Reads the field once; returns null with no connection object but does not check
        // readiness, so a service may be returned while connecting or disconnecting.
        GenericBluetoothDevice.GenericBluetoothDeviceConnection theConn = connection;
        if (theConn == null) {
            return null;
        }

        return theConn.getService(uuid);
    }

    @Override
    public Promise<Void> requestConnectionPriorityAsync(ConnectionPriority priority) {
        // Uses no slot and no callback: the promise reflects only whether the synchronous call
        // threw, and several priority requests may overlap.
        if (!isReady()) {
            return Async.PromiseFromException(new IOException("not connected"));
        }

        return Async.first(() -> {
            connection.requestConnectionPriority(priority);
        });
    }

    @Override
    public Promise<Integer> requestMtuAsync(int mtuSize) {
        // Resolves with the size reported by onMtuSizeChanged, not with the requested value.
        return executeRegularOperationAsync(x -> x.requestMtu(mtuSize), requestMtuPromiseSource);
    }

    @Override
    public Promise<Void> writeCharacteristicAsync(GenericBluetoothGattCharacteristic characteristic) {
        // A second write before the completion callback is rejected with IllegalStateException.
        return executeRegularOperationAsync(x -> x.writeCharacteristic(characteristic), writeCharacteristicPromiseSource);
    }
}
