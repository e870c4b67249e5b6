package net.dalsalix.mc.relay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestSupport.await;

import android.Manifest;
import android.app.Application;
import android.bluetooth.BluetoothManager;
import android.content.pm.PackageManager;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.model.CommandResult;
import com.zallevo.mobile.model.SyncLockCommandResult;
import com.zallevo.mobile.tlcp.TlcpConnection;
import com.zallevo.mobile.utils.Func1;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.dalsalix.mc.model.ValidityError;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;
import standin.StandInBleLock;
import standin.StandInLock;
import standin.StandInRelay;
import standin.StandInSettings;
import testutil.TestSupport;

/** Online sync, bind and unbind: the facade relays the backend's frames to the lock, reached over BLE. */
@RunWith(RobolectricTestRunner.class)
public class OnlineLockRelayTest {

    private static final String ALICE = "user-alice";
    private static final String LOCK_ID = "U0lMT0NLMDE=";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every progress value the facade reports, in order, across one test; cleared where only a
     * later call should count.
     */
    private final List<Float> progress = new ArrayList<>();
    private StandInBackend backend;
    private StandInRelay relay;
    private StandInSettings.Lock lock;
    private TapkeyServiceFactory factory;
    private CommandExecutionFacade facade;

    @Before
    public void setUp() throws Exception {
        backend = new StandInBackend(StandInSettings.load()).start();
        relay = StandInRelay.install(backend);
        // The lock's state lives in this object, the one handed to StandInLock below, so the tests
        // read and set it here.
        lock = StandInSettings.load().locks.get(0);
        shadowOf(app.getSystemService(BluetoothManager.class).getAdapter()).setEnabled(true);
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, true);
        shadowOf(app).grantPermissions(Manifest.permission.BLUETOOTH_SCAN, Manifest.permission.BLUETOOTH_CONNECT);
        StandInBleLock.install(app, new StandInLock(lock)).setAdvertising(false);
        factory = TestSupport.factoryBuilder(backend.getBaseUri()).build();
        await(factory.getUserManager().logInAsync("alice-token-1", CancellationTokens.None));
        facade = factory.getCommandExecutionFacade();
    }

    @After
    public void tearDown() throws Exception {
        backend.close();
    }

    /**
     * Unlike the base class helper, this accepts jobs declaring any Exception subtype.
     */
    private <T> T atLock(Func1<TlcpConnection, Promise<T>, ? extends Exception> job) throws Exception {
        return await(factory.getBleLockCommunicator().executeCommandAsync(lock.bluetoothAddress, LOCK_ID, job, CancellationTokens.None));
    }

    private SyncLockCommandResult sync() throws Exception {
        // Online sync on behalf of alice, reporting into progress.
        return atLock(tlcp -> facade.syncLockOnlineAsync(ALICE, tlcp, 30_000, progress::add, CancellationTokens.None));
    }

    @Test
    public void syncReportsProgressAndEndsOk() throws Exception {
        assertEquals(ValidityError.Ok, sync().getStatus());
        // A plain sync reports 0.1, 0.3 and 1, and the lock answers both relayed frames normally.
        assertEquals(Arrays.asList(0.1f, 0.3f, 1f), progress);
        assertEquals(Arrays.asList("response", "response"), relay.getReceivedStates());
    }

    @Test
    public void bindBindsTheLockToTheOwner() throws Exception {
        // Starts unbound so the bind is observable.
        lock.bound = false;

        // Binds for owner owner-1, which the relay then records for this lock id.
        SyncLockCommandResult result = atLock(tlcp -> facade.bindLockAsync(ALICE, "owner-1", tlcp, false, 30_000, progress::add,
                CancellationTokens.None));

        assertEquals(ValidityError.Ok, result.getStatus());
        assertTrue(lock.bound);
        assertEquals("owner-1", relay.getOwner(LOCK_ID));
        // Binding reports four steps: 0.2, 0.5, 0.8 and 1.
        assertEquals(Arrays.asList(0.2f, 0.5f, 0.8f, 1f), progress);
    }

    @Test
    public void unbindUnbindsTheLock() throws Exception {
        SyncLockCommandResult result = atLock(tlcp -> facade.unbindLockOnlineAsync(tlcp, 30_000, progress::add, CancellationTokens.None));

        assertEquals(ValidityError.Ok, result.getStatus());
        assertFalse(lock.bound);
    }

    @Test
    public void commandOnALockWhoseClockIsOffSyncsItsTimeFirst() throws Exception {
        // Sets the lock's clock one hour behind.
        lock.clockOffsetMs = -3_600_000;

        CommandResult result = atLock(tlcp -> facade.triggerLockAsync(tlcp, CancellationTokens.None));

        assertEquals(CommandResult.CommandResultCode.Ok, result.getCommandResultCode());
        // The clock ends within 10 s of correct, and the backend's request log includes the
        // Synchronize call logged with 101.
        assertTrue("lock clock still off by " + lock.clockOffsetMs, Math.abs(lock.clockOffsetMs) < 10_000);
        assertTrue(backend.getRequestLog().contains("GET /api/v1/Direct/LockSync/Synchronize 101"));
    }

    /** The backend previews the descriptor it read last time and pipelines SetTime behind it; the lock has lost a command. */
    @Test
    public void responseNotMatchingItsDigestIsAnsweredUnexpectedResponse() throws Exception {
        sync();
        // Dropping a custom command changes the descriptor the backend previewed, and a
        // five-minute lag makes SetTime needed again.
        lock.customCommands.remove(1);
        lock.clockOffsetMs = -300_000;
        // Only progress from the second sync is counted.
        progress.clear();

        assertEquals(ValidityError.Ok, sync().getStatus());

        // Second sync: public state, descriptor refused, SetTime skipped; then all again on a new sequence.
        assertEquals(Arrays.asList("response", "response", "response", "UnexpectedResponse", "response", "response", "response",
                "response"), relay.getReceivedStates());
        // 0.5 appears only once because the frame skipped after the refusal reported nothing.
        assertEquals("no progress from the skipped frame", 1, Collections.frequency(progress, 0.5f));
        assertTrue(Math.abs(lock.clockOffsetMs) < 10_000);
    }

    @Test
    public void errorResultFrameReachesTheCallerAsTkException() throws Exception {
        // Unbinding a lock that is already unbound makes the lock answer with an error result.
        lock.bound = false;

        try {
            atLock(tlcp -> facade.unbindLockOnlineAsync(tlcp, 30_000, progress::add, CancellationTokens.None));
            fail();
        } catch (TkException e) {
            // The error reaches the caller as a TkException with code LockCommandFailed, not as a
            // status in a result.
            assertEquals("LockCommandFailed", e.getErrorCode());
        }
    }
}
