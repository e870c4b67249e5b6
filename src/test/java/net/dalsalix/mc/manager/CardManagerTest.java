/*
 * Tests CardManager's ownership and sync against a StandInBackend with a StandInCardBackend on
 * top. A StandInCard is reached through IsoDep, which the StandInNfcTag pass-through shadows make
 * usable under Robolectric. Taking ownership and then syncing writes a master file onto the card;
 * the test decodes that file and compares it with the first lock in the backend settings. Syncing
 * a card that has no owner fails with the backend's error code.
 */
package net.dalsalix.mc.manager;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static testutil.TestSupport.await;

import android.nfc.tech.IsoDep;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.error.TkException;
import com.zallevo.mobile.manager.CardManager;

import java.io.ByteArrayInputStream;
import java.util.ArrayList;
import java.util.List;

import net.dalsalix.mc.nfc.AndroidIsoDepConnection;
import net.dalsalix.mc.tlcp.codec.card.MasterFileCodec;
import net.dalsalix.mc.tlcp.model.card.LockCryptArtifacts;
import net.dalsalix.mc.utils.Base64;
import net.dalsalix.nfc.IsoDepConnection;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInBackend;
import standin.StandInCard;
import standin.StandInCardBackend;
import standin.StandInNfcTag;
import standin.StandInSettings;
import testutil.TestSupport;

/** Taking a card for an owner and synchronizing it, the backend driving the card through the relay. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInNfcTag.IsoDepPassThrough.class, StandInNfcTag.BasicTagTechnologyPassThrough.class})
public class CardManagerTest {

    private static final String ALICE = "user-alice";
    // The same UID is given to the card and to every CardManager call, and the card backend looks
    // the owner up by it.
    private static final byte[] UID = {4, 0x31, 0x32, 0x33, 0x34, 0x35, 0x36};

    private StandInBackend backend;
    private StandInCardBackend cardBackend;
    private CardManager cards;
    private StandInCard card;
    private IsoDepConnection isoDep;

    @Before
    public void setUp() throws Exception {
        backend = new StandInBackend(StandInSettings.load()).start();
        cardBackend = new StandInCardBackend(backend);
        TapkeyServiceFactory factory = TestSupport.factoryBuilder(backend.getBaseUri())
                .setTokenRefreshHandler(new TestSupport.TokenRefresher()).build();
        // Both card operations run as ALICE, so she must be logged in first.
        await(factory.getUserManager().logInAsync("alice-token-1", CancellationTokens.None));
        cards = factory.getCardManager();
        card = new StandInCard(UID);
        // card.tap() yields the tag, and IsoDep.get works on it only because of the shadows named
        // in @Config.
        isoDep = new AndroidIsoDepConnection(IsoDep.get(card.tap()));
    }

    @After
    public void tearDown() throws Exception {
        backend.close();
    }

    @Test
    public void takesOwnershipThenSyncsTheMasterFile() throws Exception {
        List<Float> progress = new ArrayList<>();
        // Both operations append their progress to the same list, so its last value comes from the
        // sync.
        await(cards.takeCardOwnershipAsync(ALICE, "owner-1", UID, isoDep, progress::add, CancellationTokens.None));
        assertEquals("owner-1", cardBackend.getOwner(UID));

        await(cards.syncCardAsync(ALICE, UID, isoDep, progress::add, CancellationTokens.None));

        StandInSettings.Lock lock = backend.getSettings().locks.get(0);
        // The master file is read back with the VERSION_2 codec, and exactly one lock entry is
        // expected.
        List<LockCryptArtifacts> entries = new MasterFileCodec(MasterFileCodec.VERSION_2)
                .decode(new ByteArrayInputStream(card.getMasterFile())).getCryptArtifacts();
        assertEquals(1, entries.size());
        // The lock id and the first crypt artifact must equal the base64-decoded physicalLockId
        // and keyRef from the settings.
        assertArrayEquals(Base64.decode(lock.physicalLockId), entries.get(0).getLockId());
        assertArrayEquals(Base64.decode(lock.keyRef), entries.get(0).getCryptArtifacts().get(0));
        // The final progress value must be exactly 1.
        assertEquals(1f, progress.get(progress.size() - 1), 0f);
    }

    @Test
    public void syncOfACardWithoutOwnerFailsWithTheBackendsError() throws Exception {
        try {
            // A null progress callback is accepted here.
            await(cards.syncCardAsync(ALICE, UID, isoDep, null, CancellationTokens.None));
            fail("synchronized a card without owner");
        } catch (TkException e) {
            assertEquals("CardNotBound", e.getErrorCode());
        }
    }
}
