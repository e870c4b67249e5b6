/*
 * Tests user grants, push handling and pass-through uploads against a StandInBackend. Before each
 * test, ALICE is logged in and the mobile id the backend registered for her is recorded. The
 * factory gets a push-token provider that resolves at once to a fixed token, which is used when no
 * registration token is passed. The last test builds its own PassThroughManagerImpl, and it finds
 * ALICE through storage on the same Robolectric application.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static testutil.TestSupport.await;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.model.UserGrant;

import java.util.Collections;
import java.util.List;

import app.storage.StorageManager;
import net.dalsalix.mc.rest.OkHttpAsyncHttpRequestExecutor;
import net.dalsalix.mc.rest.UriFactory;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.model.PassThroughRecord;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.StandInBackend;
import standin.StandInSettings;
import testutil.TestSupport;

/** Grants, push and pass-through uploads against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class GrantsPushPassThroughTest {

    private static final String ALICE = "user-alice";

    private StandInBackend backend;
    private TapkeyServiceFactory factory;
    private String mobileId;

    @Before
    public void setUp() throws Exception {
        backend = new StandInBackend(StandInSettings.load()).start();
        factory = TestSupport.factoryBuilder(backend.getBaseUri())
                .setTokenRefreshHandler(new TestSupport.TokenRefresher())
                .setPushNotificationTokenProvider(() -> com.zallevo.mobile.concurrent.Async.PromiseFromResult("push-from-provider"))
                .build();
        await(factory.getUserManager().logInAsync("alice-token-1", CancellationTokens.None));
        mobileId = backend.getMobileIds(ALICE).get(0);
    }

    @After
    public void tearDown() throws Exception {
        backend.close();
    }

    @Test
    public void fetchesTheUsersGrants() throws Exception {
        List<UserGrant> grants = await(factory.getUserGrantManager().fetchUserGrantsAsync(ALICE, CancellationTokens.None));

        // The grant's id, bound lock title and owner name all come from the settings the backend
        // loaded.
        assertEquals(1, grants.size());
        assertEquals("grant-alice-front", grants.get(0).getId());
        assertEquals("Front door", grants.get(0).getBoundLock().getTitle());
        assertEquals("Stand-in Flats", grants.get(0).getOwner().getName());
    }

    @Test
    public void aPushForThisMobilePollsTheNotifications() throws Exception {
        // The backend queues a key change for ALICE, which the push handling then picks up by
        // polling.
        backend.notifyKeyChanged(ALICE);

        // A push whose mobileId matches this mobile resolves true once the poll has brought in the
        // key.
        assertTrue(await(factory.getPushNotificationManager()
                .receivedPushNotificationAsync(Collections.singletonMap("mobileId", mobileId))));

        assertEquals(1, factory.getKeyManager().getLocalKeys(ALICE).size());
    }

    @Test
    public void registrationTokenGoesToTheBackend() throws Exception {
        await(factory.getPushNotificationManager().updateRegistrationTokenAsync("push-1"));
        assertEquals("push-1", backend.getPushToken(mobileId));

        // Passing null makes the manager ask the provider for a token.
        await(factory.getPushNotificationManager().updateRegistrationTokenAsync(null));
        assertEquals("push-from-provider", backend.getPushToken(mobileId));
    }

    @Test
    public void uploadsPassThroughRecordsWithTheFirstUsersToken() throws Exception {
        // The pass-through manager as the factory wires it for the command facade, over the same storage.
        PassThroughManager passThrough = new PassThroughManagerImpl(
                new InternalUserManagerImpl(new StorageManager(RuntimeEnvironment.getApplication()), null),
                new UriFactory(backend.getBaseUri(), "wma"), new OkHttpAsyncHttpRequestExecutor());
        byte[] payload = {1, 2, 3};

        // The first argument is null, and the lock id goes through as the string shown.
        await(passThrough.processPassThroughRecords(null, "TE9DSw==",
                Collections.singletonList(new PassThroughRecord(RecordType.PassThrough, payload))));

        // The upload is sent with the first user's token, and ALICE is the only user.
        StandInBackend.PassThroughUpload upload = backend.getPassThroughUploads().get(0);
        assertEquals(ALICE, upload.userId);
        assertEquals("TE9DSw==", upload.physicalLockId);
        // The backend receives each record in the same serialized form as a PassThrough
        // TapkeyRecord with the same payload.
        assertArrayEquals(CodecUtils.SerializeRecord(new TapkeyRecord(RecordType.PassThrough, payload)), upload.records.get(0));
    }
}
