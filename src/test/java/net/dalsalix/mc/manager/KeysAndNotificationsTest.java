/*
 * Tests keys, notifications and firmware downloads through the factory's managers against a
 * StandInBackend. setUp logs ALICE in and records the physical lock id of the first grant and the
 * mobile id the backend registered. Each test makes a change on the backend (a key change, a
 * withdrawn grant or a revocation list), then polls or queries, and checks the phone's local
 * state. The firmware tests compare the downloaded package with the first firmware entry in the
 * settings and check the error for an unknown id.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static testutil.TestSupport.await;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.model.FirmwarePackage;
import com.zallevo.mobile.model.KeyDetails;

import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.model.QueryCryptArtifactsResult;
import net.dalsalix.mc.utils.Base64;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInBackend;
import standin.StandInSettings;
import testutil.TestSupport;

/** Keys, notifications and firmware through the factory's managers against the stand-in backend. */
@RunWith(RobolectricTestRunner.class)
public class KeysAndNotificationsTest {

    private static final String ALICE = "user-alice";

    private StandInBackend backend;
    private TapkeyServiceFactory factory;
    private String lockId;
    private String mobileId;

    @Before
    public void setUp() throws Exception {
        backend = new StandInBackend(StandInSettings.load()).start();
        // lockId is the lock of ALICE's only grant, which the key and artifact checks compare
        // against.
        lockId = backend.getSettings().grants.get(0).physicalLockId;
        factory = TestSupport.factoryBuilder(backend.getBaseUri())
                .setTokenRefreshHandler(new TestSupport.TokenRefresher()).build();
        await(factory.getUserManager().logInAsync("alice-token-1", CancellationTokens.None));
        mobileId = backend.getMobileIds(ALICE).get(0);
    }

    @After
    public void tearDown() throws Exception {
        backend.close();
    }

    @Test
    public void pollBringsTheNewKeyAndFiresTheKeyUpdate() throws Exception {
        List<Object> events = new ArrayList<>();
        // The observer records every key update event, so exactly one is expected after one poll.
        factory.getKeyManager().getKeyUpdateObservable().addObserver(events::add);
        backend.notifyKeyChanged(ALICE);

        // The poll reads the queued notification and downloads ALICE's keys.
        await(factory.getNotificationManager().pollForNotificationsAsync(CancellationTokens.None));

        List<KeyDetails> keys = factory.getKeyManager().getLocalKeys(ALICE);
        assertEquals(1, keys.size());
        assertEquals("grant-alice-front", keys.get(0).getGrantId());
        assertEquals(lockId, keys.get(0).getGrant().getBoundLock().getPhysicalLockId());
        assertEquals(1, events.size());
        // After the poll, the backend holds no notifications for this mobile.
        assertEquals(0, backend.getNotificationCount(mobileId));
    }

    @Test
    public void aWithdrawnGrantIsGoneAfterTheNextPoll() throws Exception {
        backend.notifyKeyChanged(ALICE);
        await(factory.getNotificationManager().pollForNotificationsAsync(CancellationTokens.None));
        assertEquals(1, factory.getKeyManager().getLocalKeys(ALICE).size());

        // Withdrawing the grant and polling again removes the local key.
        backend.withdrawGrant("grant-alice-front");
        await(factory.getNotificationManager().pollForNotificationsAsync(CancellationTokens.None));

        assertTrue(factory.getKeyManager().getLocalKeys(ALICE).isEmpty());
    }

    @Test
    public void cryptArtifactsComeFromTheCacheThenRenewed() throws Exception {
        // The cast gives access to queryNewOrRenewCryptArtifactsAsync and the cache.
        InternalKeyManager keys = (InternalKeyManager) factory.getKeyManager();
        backend.notifyKeyChanged(ALICE);
        await(factory.getNotificationManager().pollForNotificationsAsync(CancellationTokens.None));

        // After the poll, the first query is answered from the cache.
        QueryCryptArtifactsResult cached = await(keys.queryNewOrRenewCryptArtifactsAsync(
                ALICE, mobileId, lockId, null, null, CancellationTokens.None));
        assertTrue(cached.isFromCache());

        byte[] rcl = {8, 2, 0x55, 0x66};
        // Once a revocation list is published, the next query goes to the backend. It returns the
        // same artifact id with revocation-list serial number 1, and the cache then holds the
        // published bytes.
        backend.publishRevocationList(lockId, rcl);
        QueryCryptArtifactsResult renewed = await(keys.queryNewOrRenewCryptArtifactsAsync(
                ALICE, mobileId, lockId, null, null, CancellationTokens.None));

        assertFalse(renewed.isFromCache());
        assertEquals(cached.getCryptArtifacts().getId(), renewed.getCryptArtifacts().getId());
        assertEquals(1, renewed.getCryptArtifacts().getRclSerialNumber());
        assertArrayEquals(rcl, keys.getCryptArtifactsFromCache(new InternalUser(ALICE, mobileId, null), lockId).getRevocationList());
    }

    @Test
    public void downloadsTheFirmwarePackage() throws Exception {
        // The expected version name, chunk size and data all come from the first firmware entry in
        // the settings.
        StandInSettings.Firmware firmware = backend.getSettings().firmwares.get(0);

        FirmwarePackage fw = await(factory.getFirmwareManager().downloadFirmwareContentAsync(
                ALICE, lockId, firmware.id, CancellationTokens.None));

        assertEquals(firmware.versionName, fw.getInfo().getVersionName());
        assertEquals(firmware.chunkSize, fw.getContent().getChunkSize());
        // The firmware data in the settings is base64, so it is decoded before the comparison.
        assertArrayEquals(Base64.decode(firmware.data), fw.getContent().getFirmwareData());
    }

    @Test
    public void aBackendErrorReachesTheCallerAsTkException() throws Exception {
        try {
            // An unknown firmware id makes the backend answer with FirmwareNotFound, which reaches
            // the caller as a TkException.
            await(factory.getFirmwareManager().downloadFirmwareContentAsync(ALICE, lockId, "fw-unknown", CancellationTokens.None));
            fail();
        } catch (TkException e) {
            assertEquals("FirmwareNotFound", e.getErrorCode());
        }
    }
}
