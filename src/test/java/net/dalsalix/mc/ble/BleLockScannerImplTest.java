/*
 * Tests lock discovery over BLE with Robolectric. setUpPhoneAndLock prepares the shadow adapter,
 * the BLE feature and the permissions, and installs a lock at ADDRESS; BleLockCommunicatorImplTest
 * reuses it. The first test drives the SDK's scanner through a foreground scan: discovery, the
 * nearby map and its change notifications, loss once advertising stops, and release of the scan on
 * close. The second calls the legacy scanner directly and checks that it receives both
 * advertisement formats the lock sends.
 */
package net.dalsalix.mc.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestSupport.await;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import com.zallevo.mobile.ble.BleLockScanner;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.model.BleLock;
import com.zallevo.mobile.utils.ObserverRegistration;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBleLock;
import standin.StandInLock;
import standin.StandInSettings;
import testutil.TestSupport;

@RunWith(RobolectricTestRunner.class)
public class BleLockScannerImplTest {

    static final String ADDRESS = "0C:1A:10:00:00:01";
    /** 04 00 11 22 33 44: the 4-byte id 11223344 with its length prefix, as V1 and V2 advertise it. */
    static final String LOCK_ID = "BAARIjNE";

    private final Application app = RuntimeEnvironment.getApplication();
    private BluetoothAdapter adapter;

    /** The phone: Bluetooth on, BLE present, scan and connect permitted. The lock at ADDRESS, advertising. */
    static StandInBleLock setUpPhoneAndLock(Application app, String physicalLockId) {
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        // Both runtime permissions that scanning and connecting need at the emulated API level.
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StandInSettings.Lock settings = new StandInSettings.Lock();
        settings.physicalLockId = physicalLockId;
        settings.bluetoothAddress = ADDRESS;
        // Only the id and the address are set. The installed lock is returned so that callers can
        // switch its advertising on and off.
        return StandInBleLock.install(app, new StandInLock(settings));
    }

    /** Pumps the main looper, 100 ms of its clock a step, until the condition holds (real time passes too). */
    static void pumpUntil(BooleanSupplier condition, Duration timeout) throws InterruptedException {
        // The deadline is measured in real time, not looper time. Each step advances the looper
        // 100 ms but sleeps only 10 ms, so a 20 s timeout allows at most 2000 steps, up to 200 s
        // of looper time.
        long deadline = System.nanoTime() + timeout.toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue("not reached within " + timeout, System.nanoTime() < deadline);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(10);
        }
    }

    @Before
    public void setUp() {
        adapter = app.getSystemService(BluetoothManager.class).getAdapter();
    }

    @Test
    public void scanFindsTheLockReportsItNearbyAndDropsItWhenNoLongerSeen() throws Exception {
        StandInBleLock lock = setUpPhoneAndLock(app, LOCK_ID);
        BleLockScanner scanner = TestSupport.factoryBuilder("http://127.0.0.1:9").build().getBleLockScanner();
        List<Map<String, BleLock>> changes = new ArrayList<>();
        scanner.getLocksChangedObservable().addObserver(changes::add);

        ObserverRegistration scan = scanner.startForegroundScan();
        // Completes with the lock once it is seen; the foreground scan opened above stays active
        // until scan.close below.
        BleLock found = await(scanner.discoverLockAsync(LOCK_ID, 10000, CancellationTokens.None));

        assertEquals(ADDRESS, found.getBluetoothAddress());
        assertTrue(scanner.isLockNearby(LOCK_ID));
        assertEquals(ADDRESS, scanner.getLock(LOCK_ID).getBluetoothAddress());
        // The first change notification maps the lock id to exactly this lock.
        assertEquals(Collections.singletonMap(LOCK_ID, new BleLock(LOCK_ID, ADDRESS)), changes.get(0));
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));   // seen again by both records: no change
        assertEquals(1, changes.size());

        // With advertising stopped, the scanner drops the lock after a while. The wait is bounded
        // by 20 s of real time, and the last notification is an empty map.
        lock.setAdvertising(false);
        pumpUntil(() -> !scanner.isLockNearby(LOCK_ID), Duration.ofSeconds(20));
        assertEquals(Collections.emptyMap(), changes.get(changes.size() - 1));

        scan.close();
        shadowOf(getMainLooper()).idle();
        // Closing the registration stops the platform scan, leaving the shadow scanner with no
        // active scans.
        assertTrue(shadowOf(adapter.getBluetoothLeScanner()).getActiveScans().isEmpty());
    }

    @Test
    public void legacyScannerReportsAdvertisementsThroughStartLeScan() throws Exception {
        StandInBleLock lock = setUpPhoneAndLock(app, LOCK_ID);
        List<GenericScanResultImpl> results = new ArrayList<>();
        // The callback asserts that the legacy scanner reports only AllMatches results and never a
        // lost device.
        ObserverRegistration scan = new AndroidJellyBeanBleScanner(app, app.getSystemService(BluetoothManager.class))
                .scan(new BleScanner.ScanResultCallback() {
                    public void onScanResult(GenericScanResultImpl result, BleScanner.CallbackType type) {
                        assertEquals(BleScanner.CallbackType.AllMatches, type);
                        results.add(result);
                    }

                    public void onDeviceLost(String address) {
                        throw new AssertionError("legacy scans report no losses");
                    }
                });
        // Two results are needed because the lock advertises two formats; the assertions below
        // expect V2 first and then V1.
        pumpUntil(() -> results.size() >= 2, Duration.ofSeconds(5));

        assertEquals(ADDRESS, results.get(0).getAddress());
        assertArrayEquals(lock.v2AdvertisingData(), results.get(0).getScanRecord());
        assertArrayEquals(lock.v1AdvertisingData(), results.get(1).getScanRecord());
        scan.close();
        shadowOf(getMainLooper()).idle();
        // Closing removes the startLeScan callback from the adapter.
        assertTrue(shadowOf(adapter).getLeScanCallbacks().isEmpty());
    }
}
