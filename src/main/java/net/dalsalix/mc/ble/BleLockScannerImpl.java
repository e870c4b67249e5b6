package net.dalsalix.mc.ble;

import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.ble.TapkeyAdvertisingData;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingFormat;
import com.zallevo.mobile.ble.TapkeyBleAdvertisingParser;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.utils.Observable;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.util.Map;

import net.dalsalix.mc.utils.Base64;
import net.dalsalix.mc.utils.BleLockScannerUtils;
import net.dalsalix.mc.utils.ExpiringMap;
import net.dalsalix.mc.utils.Log;

/**
 * Scans with the stack's scanner and keeps the locks recognised by the advertising format, keyed
 * by physical lock id. The physical lock id is the Base64 of the advertised lock data
 * ([u16 LE length][id bytes]), the same bytes a lock reports as its public state id, so it is the
 * id the rest of the SDK names the lock by (Base64 of PublicState.getId()).
 */
public class BleLockScannerImpl implements BleLockScanner {

    private static final String TAG = BleLockScannerImpl.class.getSimpleName();

    /**
     * Scan results carry no "lost" event, so a lock not seen for this long drops out.
     */
    private static final long LOCK_EXPIRY_MS = 5000;

    private final BluetoothStack bluetoothStack;
    private final TapkeyBleAdvertisingFormat advertisingFormat;
    private final ExpiringMap<String, BleLock> locks = new ExpiringMap<>(LOCK_EXPIRY_MS);

    public BleLockScannerImpl(BluetoothStack bluetoothStack, TapkeyBleAdvertisingFormat advertisingFormat) {
        this.bluetoothStack = bluetoothStack;
        this.advertisingFormat = advertisingFormat;
    }

    @Override
    public ObserverRegistration startForegroundScan() {
        final BleScanner scanner = bluetoothStack.buildBleScanner(advertisingFormat.getScanFilters());
        if (scanner == null) {
            Log.w(TAG, "Bluetooth is not available; not scanning.");
            return () -> { };
        }

        final TapkeyBleAdvertisingParser parser = advertisingFormat.getAdvertisingParser();

        return scanner.scan(new BleScanner.ScanResultCallback() {
            @Override
            public void onScanResult(GenericScanResultImpl result, BleScanner.CallbackType callbackType) {
                if (result.getScanRecord() == null) {
                    return;
                }

                TapkeyAdvertisingData data = parser.parse(result.getScanRecord());
                if (data == null) {
                    return;
                }

                String physicalLockId = Base64.encodeToString(data.getLockData());
                locks.put(physicalLockId, new BleLock(physicalLockId, result.getAddress()));
            }

            @Override
            public void onDeviceLost(String address) {
                for (Map.Entry<String, BleLock> entry : locks.asMap().entrySet()) {
                    if (entry.getValue().getBluetoothAddress().equals(address)) {
                        locks.remove(entry.getKey());
                    }
                }
            }
        });
    }

    @Override
    public boolean isLockNearby(String physicalLockId) {
        return locks.get(physicalLockId) != null;
    }

    @Override
    public BleLock getLock(String physicalLockId) {
        return locks.get(physicalLockId);
    }

    @Override
    public Observable<Map<String, BleLock>> getLocksChangedObservable() {
        return locks.getObservable();
    }

    @Override
    public Promise<BleLock> discoverLockAsync(String physicalLockId, Integer timeoutMs, CancellationToken cancellationToken) {
        return BleLockScannerUtils.discoverLockAsync(this, physicalLockId, timeoutMs, cancellationToken);
    }
}
