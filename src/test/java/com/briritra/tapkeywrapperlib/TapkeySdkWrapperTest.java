/*
 * Drives each public call of the wrapper in Robolectric against a backend that setUp starts for
 * every test and a lock installed into the Bluetooth shadows. Callbacks land in an Outcome per
 * call, and pumpUntil advances the main looper until its finally callback has run. setUp points
 * the base-URI property at the backend before init and gives init a refresh callback that pops
 * queued tokens. Tests needing a key and a reachable lock chain the helpers: log in, poll
 * notifications for the key, then scan.
 */
package com.briritra.tapkeywrapperlib;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.zallevo.mobile.TapkeyEnvironmentConfigBuilder;

import java.time.Duration;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Deque;
import java.util.List;
import java.util.function.BooleanSupplier;

import net.dalsalix.mc.utils.Base64;
import net.dalsalix.mc.utils.Log;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;
import standin.StandInBleLock;
import standin.StandInLock;
import standin.StandInSettings;

/** Each job of TapkeySdkWrapper, as the Xamarin app calls it, against the stand-in backend and lock. */
@RunWith(RobolectricTestRunner.class)
public class TapkeySdkWrapperTest {

    private static final String ALICE = "user-alice";

    /** What one wrapper call reported through its callbacks. */
    static class Outcome<T> {
        /**
         * A list rather than one field, so result() can demand exactly one finish call.
         */
        final List<T> results = new ArrayList<>();
        /**
         * Set by the exception callback; result() requires it to stay null.
         */
        Exception error;
        /**
         * Set by the error callback, which reports status codes such as 301 or 304 instead of a
         * result.
         */
        Status status;
        /**
         * Set by the finally callback; pumpUntil waits on it, so a call that never reaches finally
         * fails the test once the pump limit is spent.
         */
        boolean finished;

        Func<T, Void, Exception> onFinish() {
            return r -> {
                results.add(r);
                return null;
            };
        }

        Func<Exception, Void, Exception> onException() {
            return e -> {
                error = e;
                return null;
            };
        }

        Func<Status, Void, Exception> onError() {
            return s -> {
                status = s;
                return null;
            };
        }

        Action<RuntimeException> onFinally() {
            return () -> finished = true;
        }

        /**
         * Fails unless no exception arrived and finish ran exactly once; the status field is not
         * checked here.
         */
        T result() {
            assertNull(error);
            assertEquals(1, results.size());
            return results.get(0);
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final TapkeySdkWrapper wrapper = new TapkeySdkWrapper();
    /**
     * Each logger call adds one line as level letter, slash, context, colon and message; the
     * throwable form appends a space and the throwable's toString, e.g. "E/Core: an error
     * java.lang.IllegalStateException: x".
     */
    private final List<String> logLines = new ArrayList<>();
    /** The app's refresh: hands out these tokens in turn (null when none is left); records whom it was asked for. */
    private final Deque<String> tokens = new ArrayDeque<>();
    /**
     * User ids the refresh callback was asked for, in call order; an entry can be null.
     */
    private final List<String> refreshAsked = new ArrayList<>();
    /**
     * User ids passed to the refresh-failed callback.
     */
    private final List<String> refreshFailed = new ArrayList<>();
    private StandInBackend backend;
    private StandInLock lock;
    private StandInBleLock bleLock;
    /**
     * Physical id of the first lock in the backend settings; scanForLock installs that same lock.
     */
    private String lockId;

    private final Logger logger = new Logger() {
        public void verbose(String context, String message) { logLines.add("V/" + context + ": " + message); }
        public void debug(String context, String message) { logLines.add("D/" + context + ": " + message); }
        public void info(String context, String message) { logLines.add("I/" + context + ": " + message); }
        public void warning(String context, String message) { logLines.add("W/" + context + ": " + message); }
        public void error(String context, String message) { logLines.add("E/" + context + ": " + message); }
        public void error(String context, String message, Throwable t) { logLines.add("E/" + context + ": " + message + " " + t); }
    };

    @Before
    public void setUp() throws Exception {
        backend = new StandInBackend(StandInSettings.load()).start();
        // Must be set before init: without it init returns status 100.
        System.setProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY, backend.getBaseUri());
        lockId = backend.getSettings().locks.get(0).physicalLockId;
        Status status = wrapper.init(app, logger,
                userId -> {
                    refreshAsked.add(userId);
                    return tokens.poll();
                },
                userId -> {
                    refreshFailed.add(userId);
                    return null;
                });
        assertEquals(0, status.code);
    }

    @After
    public void tearDown() throws Exception {
        backend.close();
        System.clearProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY);
    }

    /**
     * Up to 3000 rounds, each advancing the main looper 10 ms and sleeping 2 ms so work on other
     * threads can progress. That is about 30 s of looper time and at least 6 s of real time before
     * "not reached" fails.
     */
    static void pumpUntil(BooleanSupplier done) throws InterruptedException {
        for (int i = 0; i < 3000 && !done.getAsBoolean(); i++) {
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
            Thread.sleep(2);
        }
        assertTrue("not reached", done.getAsBoolean());
    }

    private Outcome<String> authenticate(String token) throws Exception {
        Outcome<String> login = new Outcome<>();
        // Identity provider "ip" with the token; the result callback gets the user id, the error
        // callback a Status.
        wrapper.authenticate(new UserIdentity("ip", token), login.onFinish(), login.onError(), login.onFinally());
        pumpUntil(() -> login.finished);
        return login;
    }

    /** Logs Alice in and brings her key with a notification poll. */
    private void logInWithKeys() throws Exception {
        assertEquals(ALICE, authenticate("alice-token-1").result());
        // Queues a key-change notification for the user, so the poll below has something to fetch.
        backend.notifyKeyChanged(ALICE);
        // Answers the refresh the poll makes; with an empty queue the refresh callback would
        // return null.
        tokens.add("alice-token-2");
        Outcome<Void> poll = new Outcome<>();
        wrapper.pollForNotificationsEx(poll.onFinish(), poll.onException(), poll.onFinally());
        pumpUntil(() -> poll.finished);
        // Fails the calling test unless the poll finished without an exception.
        poll.result();
    }

    /** Puts the stand-in lock in reach of a BLE-enabled phone and scans until the wrapper reports it nearby. */
    private void scanForLock() throws Exception {
        // Scanning needs an enabled adapter, the BLE system feature and both scan and connect
        // permissions; each is set through the shadows.
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        lock = new StandInLock(backend.getSettings().locks.get(0));
        // Installs the lock into the Bluetooth shadows so the scan can see it; the handle is kept
        // to stop its advertising later.
        bleLock = StandInBleLock.install(app, lock);
        wrapper.startScan();
        // The scan only counts once the wrapper reports the lock id nearby.
        pumpUntil(() -> wrapper.isLockNearby(lockId));
    }

    private Outcome<FirmwarePackage> downloadFirmware() throws Exception {
        Outcome<FirmwarePackage> download = new Outcome<>();
        // Requests firmware type "main" with info id "fw-main-2"; the download test compares the
        // result with the backend's first firmware entry.
        wrapper.downloadFirmware(lockId, "main", "fw-main-2", download.onFinish(), download.onException(), download.onFinally());
        pumpUntil(() -> download.finished);
        return download;
    }

    @Test
    public void initDeliversTheLibrarysLogLinesToTheLogger() {
        // These go through the library's Log after init and must reach the test logger with their
        // tags.
        Log.w("Core", "a warning");
        Log.e("Core", "an error", new IllegalStateException("x"));

        assertTrue(logLines.contains("I/TapkeySdkWrapper: SDK initialized successfully"));
        assertTrue(logLines.contains("W/Core: a warning"));
        assertTrue(logLines.contains("E/Core: an error java.lang.IllegalStateException: x"));

        LogManager.setLogger(null);   // turns logging off
        Log.w("Core", "not logged");
        assertFalse(logLines.contains("W/Core: not logged"));
    }

    @Test
    public void initWithoutTheBaseUriGivesStatus100WithTheMessage() {
        // Cleared after setUp's init, so only this second init runs without it.
        System.clearProperty(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY);

        Status status = new TapkeySdkWrapper().init(app, logger, null, null);

        assertEquals(100, status.code);
        assertTrue(status.message, status.message.contains(TapkeyEnvironmentConfigBuilder.BASE_URI_PROPERTY));
    }

    @Test
    public void authenticateGivesTheUserIdThatGetUserIdThenNames() throws Exception {
        assertNull(wrapper.getUserId());

        Outcome<String> login = authenticate("alice-token-1");

        assertEquals(ALICE, login.result());
        assertEquals(ALICE, wrapper.getUserId());
        // Logging in registered exactly one mobile for the user at the backend.
        assertEquals(1, backend.getMobileIds(ALICE).size());
    }

    @Test
    public void authenticateGives301WhenAUserIsLoggedIn() throws Exception {
        authenticate("alice-token-1");

        // A different user's token while one is logged in: code 301, no result, and the first user
        // stays.
        Outcome<String> second = authenticate("bob-token-1");

        assertEquals(301, second.status.code);
        assertTrue(second.results.isEmpty());
        assertEquals(ALICE, wrapper.getUserId());
    }

    @Test
    public void aRefusedLoginGives304ThenFinally() throws Exception {
        // A token the backend does not know: code 304 through the error callback, and finally
        // still runs.
        Outcome<String> login = authenticate("no-such-token");

        assertEquals(304, login.status.code);
        assertTrue(login.finished);
        assertTrue(login.results.isEmpty());
        assertNull(wrapper.getUserId());
    }

    @Test
    public void logoutRemovesTheUser() throws Exception {
        authenticate("alice-token-1");

        wrapper.logout();
        // Logout finishes asynchronously, so the test pumps until the user id is gone before
        // checking the user manager.
        pumpUntil(() -> wrapper.getUserId() == null);

        assertTrue(wrapper.getTapkeyServiceFactory().getUserManager().getUsers().isEmpty());
    }

    @Test
    public void aRefusedTokenIsRenewedThroughTheAppsRefresh() throws Exception {
        authenticate("alice-token-1");
        backend.getSettings().users.get(0).tokens.remove(0);   // the backend now refuses alice-token-1
        tokens.add("alice-token-2");

        // The download calls the backend with the now refused token, which makes the wrapper ask
        // the app's refresh for the next one.
        downloadFirmware().result();

        // Exactly one refresh, for the logged-in user, and no failure report.
        assertEquals(Collections.singletonList(ALICE), refreshAsked);
        assertTrue(refreshFailed.isEmpty());
    }

    @Test
    public void aMalformedRefreshedTokenReachesTheRefreshFailedCallback() throws Exception {
        authenticate("alice-token-1");
        backend.getSettings().users.get(0).tokens.remove(0);
        // The same token with a scheme prefix; the test expects the wrapper to treat it as
        // malformed.
        tokens.add("Bearer alice-token-2");

        Outcome<FirmwarePackage> download = downloadFirmware();

        // The download fails with an exception, and refresh-failed is told which user.
        assertNotNull(download.error);
        assertEquals(Collections.singletonList(ALICE), refreshFailed);
    }

    @Test
    public void startScanFindsTheLockAndSignalsTheLocksChangedListener() throws Exception {
        List<Object> changes = new ArrayList<>();
        Func<Void, Void, RuntimeException> listener = v -> {
            changes.add(v);
            return null;
        };
        wrapper.addLocksChangedListener(listener);
        // The same listener twice; the single recorded change shows the duplicate add does not
        // double the signal, which carries a null Void value.
        wrapper.addLocksChangedListener(listener);
        assertFalse(wrapper.isLockNearby(lockId));

        scanForLock();

        assertTrue(wrapper.isLockNearby(lockId));
        assertEquals(Collections.singletonList(null), changes);
    }

    @Test
    public void aRemovedListenerHearsNothingAndStopScanEndsTheScan() throws Exception {
        scanForLock();
        List<Object> kept = new ArrayList<>();
        List<Object> removed = new ArrayList<>();
        // The conditional only turns add's boolean into the null a Void result needs.
        Func<Void, Void, RuntimeException> keptListener = v -> kept.add(v) ? null : null;
        Func<Void, Void, RuntimeException> removedListener = v -> removed.add(v) ? null : null;
        // Added after the scan found the lock, so this listener only hears the lock leaving.
        wrapper.addLocksChangedListener(keptListener);
        wrapper.addLocksChangedListener(removedListener);
        // Removed before the change, so it must hear nothing.
        wrapper.removeLocksChangedListener(removedListener);

        bleLock.setAdvertising(false);
        pumpUntil(() -> !wrapper.isLockNearby(lockId));
        wrapper.stopScan();
        // Runs whatever the scan stop left on the main looper before the scanner's state is read.
        shadowOf(getMainLooper()).idle();

        assertTrue(shadowOf(app.getSystemService(BluetoothManager.class).getAdapter().getBluetoothLeScanner())
                .getActiveScans().isEmpty());
        assertEquals(Collections.singletonList(null), kept);
        assertTrue(removed.isEmpty());
    }

    @Test
    public void triggerLockOpensTheLock() throws Exception {
        logInWithKeys();
        scanForLock();
        Outcome<CommandResult> trigger = new Outcome<>();

        wrapper.triggerLock(lockId, null, trigger.onFinish(), trigger.onException(), trigger.onFinally());
        pumpUntil(() -> trigger.finished);

        assertEquals(0, trigger.result().getCommandResultCode());
        assertEquals(1, lock.triggerCount);
        assertNull(lock.lastTriggerCustomData);
    }

    @Test
    public void triggerLockSendsTheBase64CustomData() throws Exception {
        logInWithKeys();
        scanForLock();
        Outcome<CommandResult> trigger = new Outcome<>();

        // Custom data goes in as Base64 text; the lock must receive the decoded bytes the
        // assertion names.
        wrapper.triggerLock(lockId, "AQID", trigger.onFinish(), trigger.onException(), trigger.onFinally());
        pumpUntil(() -> trigger.finished);

        assertEquals(0, trigger.result().getCommandResultCode());
        assertArrayEquals(new byte[] {1, 2, 3}, lock.lastTriggerCustomData);
    }

    @Test
    public void triggerLockWithoutAKeyGivesAnUnauthorizedCode() throws Exception {
        authenticate("alice-token-1");
        // The grant is withdrawn and no poll runs, so the user holds no key for this lock.
        backend.withdrawGrant("grant-alice-front");
        scanForLock();
        Outcome<CommandResult> trigger = new Outcome<>();

        wrapper.triggerLock(lockId, null, trigger.onFinish(), trigger.onException(), trigger.onFinally());
        pumpUntil(() -> trigger.finished);

        // Refusal arrives as a result code through the finish callback, not as an exception, and
        // the lock is never triggered.
        assertEquals(605, trigger.result().getCommandResultCode());
        assertEquals(0, lock.triggerCount);
    }

    @Test
    public void getLockStateReadsTheLocksFirmwareState() throws Exception {
        // No login first: the lock state is read after only a scan.
        scanForLock();
        Outcome<LockState> state = new Outcome<>();

        wrapper.getLockState(lockId, state.onFinish(), state.onException(), state.onFinally());
        pumpUntil(() -> state.finished);

        assertEquals(1, state.result().getManufacturerId());
        assertEquals("main", state.result().getFwType());
        assertEquals(1, state.result().getFwVersion());
    }

    @Test
    public void downloadFirmwareGivesThePackage() throws Exception {
        authenticate("alice-token-1");
        StandInSettings.Firmware firmware = backend.getSettings().firmwares.get(0);

        FirmwarePackage fw = downloadFirmware().result();

        assertEquals(firmware.versionCode, fw.getInfo().getVersionCode());
        assertEquals("fw-main-2", fw.getContent().getFirmwareInfoId());
        assertEquals(firmware.chunkSize, fw.getContent().getChunkSize());
        assertArrayEquals(Base64.decode(firmware.data), fw.getContent().getFirmwareData());
    }

    @Test
    public void upgradeFirmwareUploadsEveryChunkAndActivates() throws Exception {
        logInWithKeys();
        scanForLock();
        FirmwarePackage fw = downloadFirmware().result();
        // Ceiling division: e.g. 1000 bytes in chunks of 256 give (1000 + 255) / 256 = 4 chunks,
        // the last one partial.
        int chunks = (fw.getContent().getFirmwareData().length + fw.getContent().getChunkSize() - 1) / fw.getContent().getChunkSize();
        List<FirmwareUpgradeProgress> progress = new ArrayList<>();
        Outcome<Void> upgrade = new Outcome<>();

        wrapper.upgradeFirmware(lockId, fw, 256, p -> {
            progress.add(p);
            return null;
        }, upgrade.onException(), upgrade.onFinally());
        pumpUntil(() -> upgrade.finished);

        assertNull(upgrade.error);
        assertEquals(chunks + 1, progress.size());   // one per chunk from the first, then activation
        assertEquals(0, progress.get(0).getNofChunksCompleted());
        // The last report, at index chunks, is full progress with activation started.
        assertEquals(1.0f, progress.get(chunks).getProgress(), 0f);
        assertTrue(progress.get(chunks).hasActivationStarted());
        assertEquals(2, lock.getSettings().fwVersionInt);
    }

    @Test
    public void pollForNotificationsBringsTheKeyAndSignalsOnlyRegisteredKeyListeners() throws Exception {
        List<Object> updates = new ArrayList<>();
        Func<Void, Void, RuntimeException> listener = v -> {
            updates.add(v);
            return null;
        };
        // Registered before login, so it hears the key arriving with the first poll.
        wrapper.addKeyUpdateListener(listener);

        logInWithKeys();

        assertEquals(Collections.singletonList(null), updates);
        assertEquals(Arrays.asList((String) null), refreshAsked);   // the poller refreshes first
        wrapper.removeKeyUpdateListener(listener);
        // After removal, a withdrawn grant and a second poll must not add an update; a new token
        // is queued for that poll's refresh.
        backend.withdrawGrant("grant-alice-front");
        tokens.add("alice-token-2");
        Outcome<Void> poll = new Outcome<>();
        wrapper.pollForNotificationsEx(poll.onFinish(), poll.onException(), poll.onFinally());
        pumpUntil(() -> poll.finished);
        poll.result();
        assertEquals(1, updates.size());
    }

    @Test
    public void queryLocalKeysConvertsTheUsersKeys() throws Exception {
        logInWithKeys();
        Outcome<List<KeyInformation>> query = new Outcome<>();

        // No pumping: the result is read right after the call, so the callbacks have run by the
        // time it returns.
        wrapper.queryLocalKeys(query.onFinish(), query.onException(), query.onFinally());

        KeyInformation key = query.result().get(0);
        assertEquals(1, query.results.get(0).size());
        assertEquals("grant-alice-front", key.getGrantId());
        assertEquals("Front door", key.getGrantBoundLockTitle());
        assertEquals("Stand-in Flats", key.getOwnerName());
        assertEquals(lockId, key.getGrantBoundLockPhysicalLockId());
        assertTrue(query.finished);
    }

    @Test
    public void queryLocalKeysWithoutAUserFailsThenFinally() {
        Outcome<List<KeyInformation>> query = new Outcome<>();

        // Without a login the exception callback gets "No user logged in", and finally still runs.
        wrapper.queryLocalKeys(query.onFinish(), query.onException(), query.onFinally());

        assertEquals("No user logged in", query.error.getMessage());
        assertTrue(query.finished);
    }

    @Test
    public void getDiagnosticsDescribesTheUserAndTheKeysOfTheFactory() throws Exception {
        logInWithKeys();

        // getDiagnostics returns JSON text with a user object and a keys array.
        JsonObject diagnostics = JsonParser.parseString(wrapper.getDiagnostics()).getAsJsonObject();

        JsonObject user = diagnostics.getAsJsonObject("user");
        assertEquals(ALICE, user.get("userId").getAsString());
        assertTrue(user.get("isAuthenticated").getAsBoolean());
        // The keys array has one entry per local key the service factory holds for the user.
        assertEquals(wrapper.getTapkeyServiceFactory().getKeyManager().getLocalKeys(ALICE).size(),
                diagnostics.getAsJsonArray("keys").size());
        assertTrue(diagnostics.toString().contains("grant-alice-front"));
    }
}
