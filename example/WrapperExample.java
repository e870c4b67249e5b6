/*
 * Plays the Xamarin host app's part: it creates TapkeySdkWrapper, calls its jobs the way the app does and prints what
 * each returns. Android is Robolectric; the backend and the lock are the stand-ins of stubs/standins (the backend on
 * 127.0.0.1, the lock over Robolectric's BLE shadows). Not a test (surefire runs only *Test classes); run it with
 *   mvn -B test -Dtest=WrapperExample -Dsurefire.failIfNoSpecifiedTests=false
 */
import static android.os.Looper.getMainLooper;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import com.briritra.tapkeywrapperlib.Action;
import com.briritra.tapkeywrapperlib.CommandResult;
import com.briritra.tapkeywrapperlib.FirmwarePackage;
import com.briritra.tapkeywrapperlib.Func;
import com.briritra.tapkeywrapperlib.KeyInformation;
import com.briritra.tapkeywrapperlib.LockState;
import com.briritra.tapkeywrapperlib.Logger;
import com.briritra.tapkeywrapperlib.Status;
import com.briritra.tapkeywrapperlib.TapkeySdkWrapper;
import com.briritra.tapkeywrapperlib.UserIdentity;
import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;

import java.time.Duration;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;
import standin.StandInBleLock;
import standin.StandInLock;
import standin.StandInSettings;

/**
 * Runs under Robolectric, so the Android calls below work on the JVM and shadowOf can reach the
 * application, the Bluetooth adapter and the main looper.
 */
@RunWith(RobolectricTestRunner.class)
public class WrapperExample {

    /** One call's callbacks, as the app passes them: the result or exception is printed, onFinally ends the wait. */
    static class Call<T> {
        /**
         * Prefixes every line the callbacks print, so output from consecutive calls can be told
         * apart.
         */
        final String name;
        /**
         * Set only by the action onFinally returns and polled by await. If that action never runs,
         * await simply runs to its bound.
         */
        boolean finished;

        Call(String name) {
            this.name = name;
        }

        /**
         * Prints the result through its toString. It returns null because Func's result type here
         * is Void.
         */
        Func<T, Void, Exception> onFinish() {
            return result -> {
                System.out.println(name + " -> " + result);
                return null;
            };
        }

        /**
         * Prints only the exception's message, so its type and cause do not appear, and a null
         * message prints as "null".
         */
        Func<Exception, Void, Exception> onException() {
            return e -> {
                System.out.println(name + " -> exception: " + e.getMessage());
                return null;
            };
        }

        Action<RuntimeException> onFinally() {
            return () -> finished = true;
        }

        /** The app's UI thread is Robolectric's main looper: run it until onFinally has come. */
        void await() throws InterruptedException {
            // At most 3000 rounds. Each round advances the main looper by 10 ms and sleeps 2 ms of
            // real time, so the wait gives up after 30 s of looper time, roughly 6 s or more of
            // wall time. It does not throw, so a timeout shows only as a missing result line.
            for (int i = 0; i < 3000 && !finished; i++) {
                shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
                // The real sleep gives work running on other threads time to progress between
                // looper rounds.
                Thread.sleep(2);
            }
        }
    }

    /** The app's log sink: prints warnings and errors. */
    static final Logger LOGGER = new Logger() {
        // Verbose, debug and info messages are dropped, so only warnings and errors reach the
        // output.
        public void verbose(String context, String message) { }
        public void debug(String context, String message) { }
        public void info(String context, String message) { }
        public void warning(String context, String message) { System.out.println("  [log W] " + context + ": " + message); }
        public void error(String context, String message) { System.out.println("  [log E] " + context + ": " + message); }
        // Folds the throwable's toString into the message and reuses the two-argument error, so
        // both forms print alike.
        public void error(String context, String message, Throwable t) { error(context, message + " (" + t + ")"); }
    };

    @Test
    public void run() throws Exception {
        StandInBackend backend = new StandInBackend(StandInSettings.load()).start();
        // TapkeyEnvironmentConfigBuilder.build reads this property and throws
        // IllegalStateException if it is unset or empty, so it has to be set before anything
        // builds a config.
        System.setProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY, backend.getBaseUri());
        Application app = RuntimeEnvironment.getApplication();
        // These three steps give the app an enabled Bluetooth adapter, the BLE system feature and
        // the scan and connect permissions.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        // Uses the first lock in the backend's settings. An empty lock list would throw
        // IndexOutOfBoundsException here.
        StandInLock lock = new StandInLock(backend.getSettings().locks.get(0));
        StandInBleLock.install(app, lock);
        String lockId = lock.getSettings().physicalLockId;
        System.out.println("stand-in backend at " + backend.getBaseUri() + ", stand-in lock " + lockId);

        TapkeySdkWrapper wrapper = new TapkeySdkWrapper();
        // The first lambda returns the same fixed token for any user id. The second prints the
        // user id and returns null.
        Status status = wrapper.init(app, LOGGER,
                userId -> "alice-token-2",   // the app's identity provider hands out a fresh token
                userId -> {
                    System.out.println("token refresh failed for " + userId);
                    return null;
                });
        System.out.println("init -> Status " + status.code + " '" + status.message + "'");

        // Each pass awaits its own call before the next begins, so the two authentications never
        // overlap; getUserId is read only after both.
        for (String token : new String[] {"no-such-token", "alice-token-1"}) {
            Call<String> login = new Call<>("authenticate(" + token + ")");
            // For authenticate, the failure callback receives a Status rather than an exception
            // and prints its code and message.
            wrapper.authenticate(new UserIdentity("idp", token), login.onFinish(), s -> {
                System.out.println(login.name + " -> Status " + s.code + " '" + s.message + "'");
                return null;
            }, login.onFinally());
            login.await();
        }
        System.out.println("getUserId -> " + wrapper.getUserId());

        // Called before polling, so the poll that follows can pick up the change.
        backend.notifyKeyChanged(wrapper.getUserId());   // the backend issues Alice's key and tells her phone
        Call<Void> poll = new Call<>("pollForNotificationsEx");
        wrapper.pollForNotificationsEx(poll.onFinish(), poll.onException(), poll.onFinally());
        poll.await();

        Call<List<KeyInformation>> keys = new Call<>("queryLocalKeys");
        // Prints one line per key, and nothing for an empty list.
        wrapper.queryLocalKeys(list -> {
            for (KeyInformation key : list) {
                System.out.println(keys.name + " -> grant " + key.getGrantId() + " '" + key.getGrantBoundLockTitle()
                        + "' lock " + key.getGrantBoundLockPhysicalLockId() + " valid before " + key.getValidBefore());
            }
            return null;
        }, keys.onException(), keys.onFinally());

        wrapper.startScan();
        // Up to 100 rounds of 100 ms of looper time, about 10 s, with no real sleep. It stops as
        // soon as the lock is reported nearby.
        for (int i = 0; i < 100 && !wrapper.isLockNearby(lockId); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(100));
        }
        // Printed separately, because the loop above may have run out while the lock was still not
        // seen.
        System.out.println("isLockNearby(" + lockId + ") -> " + wrapper.isLockNearby(lockId));

        // Two passes, first with null custom data and then with a string. triggerCount and
        // lastTriggerCustomData are read from the lock object itself, so each line shows what the
        // lock received.
        for (String customData : new String[] {null, "AQID"}) {
            Call<CommandResult> trigger = new Call<>("triggerLock(" + customData + ")");
            wrapper.triggerLock(lockId, customData, r -> {
                System.out.println(trigger.name + " -> code " + r.getCommandResultCode() + ", lock triggered "
                        + lock.triggerCount + "x, custom data " + java.util.Arrays.toString(lock.lastTriggerCustomData));
                return null;
            }, trigger.onException(), trigger.onFinally());
            trigger.await();
        }

        Call<LockState> state = new Call<>("getLockState");
        wrapper.getLockState(lockId, s -> {
            System.out.println(state.name + " -> manufacturer " + s.getManufacturerId() + ", fwType " + s.getFwType()
                    + ", fwVersion " + s.getFwVersion());
            return null;
        }, state.onException(), state.onFinally());
        state.await();

        // A one-element array, because the lambda cannot assign a local variable. If the download
        // fails, the slot stays null and that null is what upgradeFirmware receives.
        FirmwarePackage[] firmware = new FirmwarePackage[1];
        Call<FirmwarePackage> download = new Call<>("downloadFirmware");
        wrapper.downloadFirmware(lockId, "main", "fw-main-2", fw -> {
            firmware[0] = fw;
            System.out.println(download.name + " -> " + fw.getContent().getFirmwareInfoId() + " version "
                    + fw.getInfo().getVersionName() + ", " + fw.getContent().getFirmwareData().length + " bytes in chunks of "
                    + fw.getContent().getChunkSize());
            return null;
        }, download.onException(), download.onFinally());
        download.await();

        Call<Void> upgrade = new Call<>("upgradeFirmware");
        wrapper.upgradeFirmware(lockId, firmware[0], 128, p -> {
            // The progress is scaled by 100 and rounded, so 0.256 prints as 26%.
            System.out.println(upgrade.name + " progress -> chunks " + p.getNofChunksCompleted() + ", "
                    + Math.round(p.getProgress() * 100) + "%, activation started " + p.hasActivationStarted());
            return null;
        }, upgrade.onException(), upgrade.onFinally());
        upgrade.await();
        // Read from the lock's own settings after the upgrade, not from the wrapper.
        System.out.println("lock firmware version now " + lock.getSettings().fwVersionInt);

        System.out.println("getDiagnostics -> " + wrapper.getDiagnostics());
        System.out.println("getTapkeyServiceFactory -> " + wrapper.getTapkeyServiceFactory());

        wrapper.stopScan();
        wrapper.logout();
        // Waits up to 300 rounds of 10 ms of looper time plus 2 ms of sleep for getUserId to
        // become null; the line after prints whatever it is then.
        for (int i = 0; i < 300 && wrapper.getUserId() != null; i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        System.out.println("logout -> getUserId " + wrapper.getUserId());
        // Closed last, after logout has had its chance to reach the backend.
        backend.close();
    }
}
