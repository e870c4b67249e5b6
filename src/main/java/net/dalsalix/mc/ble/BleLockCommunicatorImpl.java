package net.dalsalix.mc.ble;

import com.zallevo.mobile.ble.BleLockCommunicator;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormat;
import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;

import java.io.IOException;

import net.dalsalix.mc.nfc.AsyncDataConnection;
import net.dalsalix.mc.time.ServerClock;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.Base64;
import net.dalsalix.mc.utils.ConnectionUtils;
import net.dalsalix.mc.utils.LockConnectionUtils;
import net.dalsalix.mc.utils.Log;

/**
 * Opens a lock over BLE: GATT link ({@link TkBleIoConnectionAdapter}), framed transport
 * ({@link TkBleTransport}) with TLCP keep-alive, the lock's hello, then the caller's function on
 * the TLCP connection. The connection is closed afterwards, whatever happens.
 */
public class BleLockCommunicatorImpl implements BleLockCommunicator {

    private static final String TAG = BleLockCommunicatorImpl.class.getSimpleName();

    /**
     * Window the phone suggests to the lock's transport, in frames.
     */
    private static final int TRANSPORT_WINDOW_SIZE_NOF_FRAMES = 16;

    /**
     * Largest TLCP message sent to a lock over BLE; the transport splits it into frames.
     */
    private static final int MAX_TLCP_MESSAGE_SIZE = 1024;

    private final BluetoothStack bluetoothStack;
    private final TapkeyBleAdvertisingFormat advertisingFormat;
    private final ServerClock serverClock;

    public BleLockCommunicatorImpl(BluetoothStack bluetoothStack, TapkeyBleAdvertisingFormat advertisingFormat, ServerClock serverClock) {
        this.bluetoothStack = bluetoothStack;
        this.advertisingFormat = advertisingFormat;
        this.serverClock = serverClock;
    }

    @Override
    public <T> Promise<T> executeCommandAsync(String bluetoothAddress,
                                              String physicalLockId,
                                              Func1<TlcpConnection, Promise<T>, ? extends Exception> commandFunc,
                                              CancellationToken cancellationToken) {
        final GenericAsyncBluetoothDevice device;
        try {
            device = bluetoothStack.getBluetoothDevice(bluetoothAddress);
        } catch (Exception e) {
            return Async.PromiseFromException(e);
        }

        if (device == null) {
            return Async.PromiseFromException(new IOException("Bluetooth is not available."));
        }

        // A new transport per connection: its frame ids start afresh.
        final TkBleTransport transport = new TkBleTransport(new TkBleIoConnectionAdapter(device, advertisingFormat), TRANSPORT_WINDOW_SIZE_NOF_FRAMES);
        final AsyncDataConnection link = LockConnectionUtils.applyTlcpKeepAlive(transport);

        // This method opens and closes the link. The users of the TLCP connection (the facade,
        // the relay) connect and close it around their own work; for them these are no-ops.
        final TlcpMessageConnection messageConnection = ConnectionUtils.asTlcpMessageConnection(new AsyncDataConnection() {
            @Override
            public Promise<Void> connectAsync(CancellationToken ct) {
                return Async.first();
            }

            @Override
            public Promise<Void> transmitAsync(byte[] data, CancellationToken ct) {
                return link.transmitAsync(data, ct);
            }

            @Override
            public Promise<byte[]> receiveAsync(CancellationToken ct) {
                return link.receiveAsync(ct);
            }

            @Override
            public Promise<Void> closeAsync() {
                return Async.first();
            }
        }, MAX_TLCP_MESSAGE_SIZE);

        final TlcpConnection tlcpConnection = new TlcpConnection(serverClock, messageConnection, TransportChannel.BLE);

        return Async.firstAsync(() -> link.connectAsync(cancellationToken))

            // The lock sends its hello (public state, session nonce) unprompted once the transport
            // is up. The keep-alive starts only after the first exchange, so the hello is read from
            // the transport itself.
            .continueAsyncOnUi(v -> transport.receiveAsync(cancellationToken))

            .continueAsyncOnUi(hello -> {
                tlcpConnection.processHelloMessage(hello);

                String lockId = Base64.encodeToString(tlcpConnection.getSession().getPublicState().getId());
                if (!lockId.equals(physicalLockId)) {
                    throw new IOException("Connected to lock " + lockId + " instead of " + physicalLockId + ".");
                }

                return commandFunc.invoke(tlcpConnection);
            })

            .finallyAsyncOnUi(() -> link.closeAsync()
                .catchOnUi(e -> {
                    Log.i(TAG, "Couldn't close BLE connection.", e);
                    return null;
                }));
    }
}
