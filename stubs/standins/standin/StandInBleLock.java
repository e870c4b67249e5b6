/*
 * Stand-in for a door lock as the phone reaches it over Bluetooth LE, inside Robolectric: it advertises a V2 and a
 * V1 record (TapkeyBleAdvertisingFormatV1/V2) into the running scans of Robolectric's scanner shadows, serves the
 * lock's GATT services (C2P written by the phone, P2C notified by the lock) through the GATT shadows, speaks the
 * lock side of the TkBleTransport framing (hello reply, frame ids, acks, disconnect byte) and hands each TLCP message
 * to the stand-in lock's core, sending its answer back in a single frame. Not part of the library.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormatBuilder;
import com.zallevo.mobile.ble.TapkeyBleGattServiceConfig;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.UUID;

import net.dalsalix.mc.ble.BleUuidUtils;
import net.dalsalix.util.BitConverter;

import org.robolectric.shadows.ShadowBluetoothGatt;
import org.robolectric.shadows.ShadowBluetoothLeScanner;

public final class StandInBleLock {

    /** What the wrapper configures (TapkeySdkWrapper.init): the V1 service UUID and the V2 domain id. */
    public static final String V1_SERVICE_UUID = "6e65742e-7470-6ba0-0000-060601810057";
    public static final int V2_DOMAIN_ID = 22356;

    private static final long ADVERTISING_INTERVAL_MS = 1000;
    private static final int RSSI = -60;
    private static final UUID CCCD = UUID.fromString("00002902-0000-1000-8000-00805f9b34fb");
    /** Announced in the transport hello: an 80-byte MTU less the ATT header. */
    private static final int MAX_FRAME_SIZE = 77;

    private final String address;
    private final BluetoothAdapter adapter;
    private final BluetoothDevice device;
    private final byte[] lockData;
    private final StandInLock lock;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Runnable advertiser = this::advertiseRepeatedly;
    private boolean advertising;

    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private BluetoothGattCharacteristic notifying;
    private final StandInLockTransport transport;

    private StandInBleLock(Context context, StandInLock lock) {
        this.lock = lock;
        this.address = lock.getSettings().bluetoothAddress;
        this.adapter = context.getSystemService(BluetoothManager.class).getAdapter();
        this.device = adapter.getRemoteDevice(address);
        this.lockData = Base64.getDecoder().decode(lock.getSettings().physicalLockId);
        this.transport = new StandInLockTransport(lock, this::notifyPhone);
    }

    /**
     * Puts the lock in reach of the phone at its settings' bluetoothAddress and starts advertising. It advertises
     * its public-state id (settings' physicalLockId) as lock data; a V2 record only if that id has the form V2 can
     * carry, a little-endian u16 length followed by 1..16 id bytes.
     */
    public static StandInBleLock install(Context context, StandInLock lock) {
        StandInBleLock bleLock = new StandInBleLock(context, lock);
        shadowOf(bleLock.device).setGattConnectionInterceptor(bleLock::onConnect);
        bleLock.setAdvertising(true);
        return bleLock;
    }

    /** Advertising on: both records every second of the main looper's clock, the first at once. Off: out of sight. */
    public void setAdvertising(boolean on) {
        main.removeCallbacks(advertiser);
        advertising = on;
        if (on) {
            main.post(advertiser);
        }
    }

    private void advertiseRepeatedly() {
        if (advertising) {
            advertiseOnce();
            main.postDelayed(advertiser, ADVERTISING_INTERVAL_MS);
        }
    }

    /** Flags, then 16-bit service data fd5e: [meta: (n-1) << 4][domain LE][n id bytes]; null if the id doesn't fit V2. */
    public byte[] v2AdvertisingData() {
        int n = lockData.length - 2;
        if (n < 1 || n > 16 || lockData[0] != n || lockData[1] != 0) {
            return null;
        }
        byte[] id = Arrays.copyOfRange(lockData, 2, lockData.length);
        return ByteBuffer.allocate(3 + 2 + 6 + id.length).order(ByteOrder.LITTLE_ENDIAN)
                .put(new byte[] {2, 1, 6}).put((byte) (6 + id.length)).put((byte) 0x16).putShort((short) 0xfd5e)
                .put((byte) ((id.length - 1) << 4)).putShort((short) V2_DOMAIN_ID).put(id).array();
    }

    /** Flags, the complete list of 128-bit service UUIDs (the V1 UUID, little-endian), manufacturer data [company][01][lockData]. */
    public byte[] v1AdvertisingData() {
        byte[] uuid = BleUuidUtils.getBytes(V1_SERVICE_UUID);
        BitConverter.reverse(uuid);
        return ByteBuffer.allocate(3 + 18 + 5 + lockData.length)
                .put(new byte[] {2, 1, 6, 17, 7}).put(uuid)
                .put((byte) (4 + lockData.length)).put(new byte[] {(byte) 0xff, (byte) 0xff, (byte) 0xff, 1}).put(lockData).array();
    }

    /** One advertisement of each record into every running scan, as the radio would deliver them. */
    private void advertiseOnce() {
        ShadowBluetoothLeScanner scanner = shadowOf(adapter.getBluetoothLeScanner());
        for (byte[] raw : new byte[][] {v2AdvertisingData(), v1AdvertisingData()}) {
            if (raw == null) {
                continue;
            }
            ScanResult result = new ScanResult(device, 0x1b, 1, 0, 0xff, 127, RSSI, 0, ScanRecord.parseFromBytes(raw),
                    SystemClock.elapsedRealtimeNanos());
            for (ShadowBluetoothLeScanner.ScanParams scan : new ArrayList<>(scanner.getActiveScans())) {
                if (scan.scanCallback() != null
                        && (scan.scanFilters().isEmpty() || scan.scanFilters().stream().anyMatch(f -> f.matches(result)))) {
                    scan.scanCallback().onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
                }
            }
            for (BluetoothAdapter.LeScanCallback legacy : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks())) {
                legacy.onLeScan(device, RSSI, raw);
            }
        }
    }

    // ---------------------------------------------------------------- GATT

    /** Runs inside the phone's connectGatt: publishes the services and puts itself between the shadow and the phone. */
    private void onConnect(BluetoothGatt g) {
        ShadowBluetoothGatt shadow = shadowOf(g);
        for (TapkeyBleGattServiceConfig config : new TapkeyBleAdvertisingFormatBuilder()
                .addV1Format(V1_SERVICE_UUID).addV2Format(V2_DOMAIN_ID).build().getServiceConfigs()) {
            BluetoothGattService service = new BluetoothGattService(UUID.fromString(config.getServiceUuid()),
                    BluetoothGattService.SERVICE_TYPE_PRIMARY);
            BluetoothGattCharacteristic c2p = new BluetoothGattCharacteristic(
                    UUID.fromString(config.getCentralToPeripheralCharacteristicUuid()),
                    BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE);
            BluetoothGattCharacteristic p2c = new BluetoothGattCharacteristic(
                    UUID.fromString(config.getPeripheralToCentralCharacteristicUuid()),
                    BluetoothGattCharacteristic.PROPERTY_NOTIFY, BluetoothGattCharacteristic.PERMISSION_READ);
            p2c.addDescriptor(new BluetoothGattDescriptor(CCCD,
                    BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(c2p);
            service.addCharacteristic(p2c);
            shadow.addDiscoverableService(service);
            shadow.allowCharacteristicNotification(p2c);
        }
        gatt = g;
        app = shadow.getGattCallback();
        notifying = null;
        shadow.setGattCallback(new Interposer());
        main.post(() -> shadow.notifyConnection(address));
    }

    /** Sees what the phone does on the link and re-posts every callback to the main looper, as the real stack does. */
    private class Interposer extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int state) {
            main.post(() -> app.onConnectionStateChange(g, status, state));
        }

        @Override
        public void onMtuChanged(BluetoothGatt g, int mtu, int status) {
            main.post(() -> app.onMtuChanged(g, mtu, status));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            main.post(() -> app.onServicesDiscovered(g, status));
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(shadowOf(g).getLatestWrittenBytes(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying = d.getCharacteristic();
            }
            main.post(() -> app.onDescriptorWrite(g, d, status));
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] written = shadowOf(g).getLatestWrittenBytes().clone();
            main.post(() -> app.onCharacteristicWrite(g, c, status));
            if (c.getProperties() == BluetoothGattCharacteristic.PROPERTY_WRITE) {
                transport.onFrame(written, MAX_FRAME_SIZE);
            }
        }
    }

    private void notifyPhone(byte[] frame) {
        BluetoothGattCharacteristic p2c = notifying;
        BluetoothGatt g = gatt;
        BluetoothGattCallback callback = app;
        if (p2c != null) {
            main.post(() -> callback.onCharacteristicChanged(g, p2c, frame));
        }
    }
}
