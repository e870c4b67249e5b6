/*
 * Stands in for the remote Bluetooth gateway that RemoteBluetoothStack connects to: a WebSocket server on 127.0.0.1
 * (okhttp3 MockWebServer) speaking the JSON GAP/GATT frames of net.dalsalix.mc.ble.remote.model through the
 * library's own RemoteBluetoothStackTypeAdapters, with one lock behind it. To each phone (the listenerBluetoothAddress
 * of its socket) it sends the lock's V2 advertising record twice a second, answers connect, MTU, service discovery
 * (the services of the wrapper's advertising format) and disconnect, takes C2P writes through the lock side of the
 * TkBleTransport framing (hello reply with window 63, frame ids, acks, disconnect byte), hands each TLCP message to
 * the lock and notifies its answer on P2C in a single frame. It records every frame it receives. Not part of the
 * library.
 */
package standin;

import android.bluetooth.BluetoothGattCharacteristic;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormatBuilder;
import com.zallevo.mobile.ble.TapkeyBleGattServiceConfig;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

import net.dalsalix.mc.ble.remote.model.GapCConnectRequest;
import net.dalsalix.mc.ble.remote.model.GapCDisconnectRequest;
import net.dalsalix.mc.ble.remote.model.GapCFrame;
import net.dalsalix.mc.ble.remote.model.GapCGattFrame;
import net.dalsalix.mc.ble.remote.model.GapFrame;
import net.dalsalix.mc.ble.remote.model.GapPAdvertisingFrame;
import net.dalsalix.mc.ble.remote.model.GapPConnectResponse;
import net.dalsalix.mc.ble.remote.model.GapPDisconnectResponse;
import net.dalsalix.mc.ble.remote.model.GapPGattFrame;
import net.dalsalix.mc.ble.remote.model.GattCharacteristicDsr;
import net.dalsalix.mc.ble.remote.model.GattCmdDiscoverServices;
import net.dalsalix.mc.ble.remote.model.GattCmdRequestMtuChange;
import net.dalsalix.mc.ble.remote.model.GattCmdWriteCharacteristic;
import net.dalsalix.mc.ble.remote.model.GattEvtCharacteristicValueChanged;
import net.dalsalix.mc.ble.remote.model.GattEvtDiscoveredServices;
import net.dalsalix.mc.ble.remote.model.GattEvtMtuChanged;
import net.dalsalix.mc.ble.remote.model.GattFrame;
import net.dalsalix.mc.ble.remote.model.GattServiceDsr;
import net.dalsalix.mc.ble.remote.model.gson.RemoteBluetoothStackTypeAdapters;
import net.dalsalix.mc.rest.ByteArrayToBase64TypeAdapter;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

public final class StandInGateway implements Closeable {

    /** The services the wrapper's advertising format expects (TapkeySdkWrapper.init). */
    private static final List<TapkeyBleGattServiceConfig> SERVICES = new TapkeyBleAdvertisingFormatBuilder()
            .addV1Format(StandInBleLock.V1_SERVICE_UUID).addV2Format(StandInBleLock.V2_DOMAIN_ID).build().getServiceConfigs();
    private static final long ADVERTISING_INTERVAL_MS = 500;
    private static final int RSSI = -60;

    /** The same JSON as RemoteBluetoothStack's. */
    private final Gson gson = new GsonBuilder()
            .registerTypeHierarchyAdapter(byte[].class, new ByteArrayToBase64TypeAdapter())
            .registerTypeAdapterFactory(RemoteBluetoothStackTypeAdapters.GapFrameTypeAdapterFactory)
            .registerTypeAdapterFactory(RemoteBluetoothStackTypeAdapters.GattFrameTypeAdapterFactory)
            .create();
    private final MockWebServer server = new MockWebServer();
    private final ScheduledExecutorService advertiser = Executors.newSingleThreadScheduledExecutor();
    private final List<GapCFrame> received = new CopyOnWriteArrayList<>();
    private final String lockAddress;
    private final byte[] lockData;
    private final StandInLock lock;

    /** Starts the gateway with the lock in reach, at the Bluetooth address its settings name. */
    public StandInGateway(StandInLock lock) throws IOException {
        this.lockAddress = lock.getSettings().bluetoothAddress;
        this.lockData = Base64.getDecoder().decode(lock.getSettings().physicalLockId);
        this.lock = lock;
        server.setDispatcher(new Dispatcher() {
            @Override
            public MockResponse dispatch(RecordedRequest request) {
                return new MockResponse().withWebSocketUpgrade(
                        new Session(request.getRequestUrl().queryParameter("listenerBluetoothAddress")));
            }
        });
        server.start(InetAddress.getByName("127.0.0.1"), 0);
    }

    /** The WebSocket endpoint to give RemoteBluetoothStack. */
    public String getEndpoint() {
        return "ws://127.0.0.1:" + server.getPort() + "/ble";
    }

    /** The frames phones sent, in order of arrival. */
    public List<GapCFrame> getReceivedFrames() {
        return new ArrayList<>(received);
    }

    @Override
    public void close() throws IOException {
        advertiser.shutdownNow();
        server.shutdown();
    }

    /** Flags, then 16-bit service data fd5e: [meta: (n-1) << 4][domain LE][n id bytes] (TapkeyBleAdvertisingFormatV2). */
    private byte[] advertisingData() {
        int n = lockData.length - 2;
        byte[] ad = Arrays.copyOf(new byte[] {2, 1, 6, (byte) (6 + n), 0x16, 0x5e, (byte) 0xfd, (byte) ((n - 1) << 4),
                (byte) StandInBleLock.V2_DOMAIN_ID, (byte) (StandInBleLock.V2_DOMAIN_ID >> 8)}, 10 + n);
        System.arraycopy(lockData, 2, ad, 10, n);
        return ad;
    }

    /** One phone's socket: the lock's advertising and at most one connection to the lock. */
    private class Session extends WebSocketListener {
        private final String phone;
        private WebSocket socket;
        private ScheduledFuture<?> advertising;
        private String handle;
        private TapkeyBleGattServiceConfig service;
        private int mtu = 23;
        private final StandInLockTransport transport = new StandInLockTransport(lock, this::notifyPhone);

        Session(String phone) {
            this.phone = phone;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            advertising = advertiser.scheduleAtFixedRate(() -> send(new GapPAdvertisingFrame(lockAddress, phone, RSSI, advertisingData())),
                    0, ADVERTISING_INTERVAL_MS, TimeUnit.MILLISECONDS);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
        }

        @Override
        public void onClosed(WebSocket webSocket, int code, String reason) {
            advertising.cancel(false);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            if (advertising != null) {
                advertising.cancel(false);
            }
        }

        /** Frames of one socket arrive one at a time on its reader thread; the lock serves one at a time. */
        @Override
        public void onMessage(WebSocket webSocket, String text) {
            GapCFrame frame = (GapCFrame) gson.fromJson(text, GapFrame.class);
            received.add(frame);
            synchronized (StandInGateway.this) {
                if (frame instanceof GapCConnectRequest) {
                    if (lockAddress.equals(frame.getReceiver()) && handle == null) {
                        handle = frame.getConnectionHandle();
                        service = null;
                        send(new GapPConnectResponse(lockAddress, phone, handle));
                    } else {
                        send(new GapPDisconnectResponse(frame.getReceiver(), phone, frame.getConnectionHandle()));
                    }
                } else if (frame.getConnectionHandle() == null || !frame.getConnectionHandle().equals(handle)) {
                    return;
                } else if (frame instanceof GapCDisconnectRequest) {
                    handle = null;
                    send(new GapPDisconnectResponse(lockAddress, phone, frame.getConnectionHandle()));
                } else if (frame instanceof GapCGattFrame) {
                    onGatt(((GapCGattFrame) frame).getGattFrame());
                }
            }
        }

        private void onGatt(GattFrame gatt) {
            if (gatt instanceof GattCmdRequestMtuChange) {
                mtu = ((GattCmdRequestMtuChange) gatt).getMtu();
                sendGatt(new GattEvtMtuChanged(mtu));
            } else if (gatt instanceof GattCmdDiscoverServices) {
                List<GattServiceDsr> services = new ArrayList<>();
                for (TapkeyBleGattServiceConfig config : SERVICES) {
                    services.add(new GattServiceDsr(config.getServiceUuid(), new GattCharacteristicDsr[] {
                            new GattCharacteristicDsr(config.getCentralToPeripheralCharacteristicUuid(),
                                    BluetoothGattCharacteristic.PROPERTY_WRITE),
                            new GattCharacteristicDsr(config.getPeripheralToCentralCharacteristicUuid(),
                                    BluetoothGattCharacteristic.PROPERTY_NOTIFY)}));
                }
                sendGatt(new GattEvtDiscoveredServices(services.toArray(new GattServiceDsr[0])));
            } else if (gatt instanceof GattCmdWriteCharacteristic) {
                GattCmdWriteCharacteristic write = (GattCmdWriteCharacteristic) gatt;
                for (TapkeyBleGattServiceConfig config : SERVICES) {
                    if (config.getCentralToPeripheralCharacteristicUuid().equalsIgnoreCase(write.getCharacteristicUuid())) {
                        service = config;
                        transport.onFrame(write.getValue(), mtu - 3);
                    }
                }
            }
        }

        private void notifyPhone(byte[] frame) {
            sendGatt(new GattEvtCharacteristicValueChanged(service.getPeripheralToCentralCharacteristicUuid(), frame));
        }

        private void sendGatt(GattFrame gatt) {
            send(new GapPGattFrame(lockAddress, phone, handle, gatt));
        }

        private void send(GapFrame frame) {
            socket.send(gson.toJson(frame, GapFrame.class));
        }
    }
}
