package net.dalsalix.mc.manager;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestSupport.await;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.events.MobileLibEvent;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;


import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;
import standin.StandInBleLock;
import standin.StandInLock;
import standin.StandInSettings;
import testutil.TestSupport;

/**
 * Commands through the factory's facade, over BLE to the stand-in lock, with keys from the stand-in backend,
 * logged in as alice. The lock keeps its state in {@link #settings}, shared with the backend.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class LockCommandTestBase {

    static final String ALICE = "user-alice";

    final Application app = RuntimeEnvironment.getApplication();
    StandInBackend backend;
    StandInSettings.Lock settings;
    StandInLock lock;
    TapkeyServiceFactory factory;
    CommandExecutionFacade facade;
    /** What the factory's event bus published. */
    final List<MobileLibEvent> events = new ArrayList<>();

    @Before
    public void setUpLockAndBackend() throws Exception {
        backend = new StandInBackend(StandInSettings.load()).start();
        settings = backend.getSettings().locks.get(0);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        lock = new StandInLock(settings);
        StandInBleLock.install(app, lock).setAdvertising(false);

        factory = TestSupport.factoryBuilder(backend.getBaseUri()).setTokenRefreshHandler(new TestSupport.TokenRefresher()).build();
        await(factory.getUserManager().logInAsync("alice-token-1", CancellationTokens.None));
        facade = factory.getCommandExecutionFacade();
        factory.getMobileLibEventObservable().addObserver(events::add);
    }

    @After
    public void closeBackend() throws Exception {
        backend.close();
    }

    /** Opens the lock over BLE, runs the job on its TLCP connection and returns what the job resolves with. */
    <T> T onLock(Func1<TlcpConnection, Promise<T>, Exception> job) throws Exception {
        return await(factory.getBleLockCommunicator().executeCommandAsync(settings.bluetoothAddress, settings.physicalLockId,
                job, CancellationTokens.None));
    }

    /** Pumps the main looper until the condition holds (background work such as uploads to the backend). */
    static void pumpUntil(BooleanSupplier condition) throws InterruptedException {
        long deadline = System.nanoTime() + Duration.ofSeconds(10).toNanos();
        while (!condition.getAsBoolean()) {
            assertTrue("not reached in time", System.nanoTime() < deadline);
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
    }
}
