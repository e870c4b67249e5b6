package net.dalsalix.mc.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertNull;
import static testutil.TestSupport.await;

import android.nfc.tech.Ndef;
import android.os.Looper;

import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.manager.CommandExecutionFacade;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.tlcp.TlcpConnection;

import java.time.Duration;
import java.util.Date;

import net.dalsalix.mc.time.ServerClockImpl;
import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.Base64;
import net.dalsalix.mc.utils.LockConnectionUtils;
import net.dalsalix.nfc.NdefConnection;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.Shadows;
import org.robolectric.annotation.Config;

import standin.StandInBackend;
import standin.StandInLock;
import standin.StandInNfcLock;
import standin.StandInNfcTag;
import standin.StandInSettings;
import testutil.TestSupport;

/** A lock met as an NFC tag: a command through the facade, then waiting until the tag is gone. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInNfcTag.IsoDepPassThrough.class, StandInNfcTag.BasicTagTechnologyPassThrough.class})
public class NfcLockTagTest {

    private StandInBackend backend;

    @After
    public void tearDown() throws Exception {
        backend.close();
    }

    @Test
    public void commandOnLockTagThenTagLost() throws Exception {
        backend = new StandInBackend(StandInSettings.load()).start();
        CommandExecutionFacade facade = TestSupport.factoryBuilder(backend.getBaseUri()).build().getCommandExecutionFacade();
        StandInSettings.Lock lockSettings = backend.getSettings().locks.get(0);
        StandInNfcLock lockTag = new StandInNfcLock(new byte[] {4, 1, 2, 3, 4, 5, 6}, new StandInLock(lockSettings));
        NdefConnection ndef = new AndroidNdefConnection(Ndef.get(lockTag.tap()));

        // The server clock is built on Date::new, the phone's current time.
        TlcpConnection tlcp = LockConnectionUtils.getTlcpConnection(new ServerClockImpl(Date::new), ndef, TransportChannel.NFC_RW);
        PublicStateInfo state = await(facade.queryPublicStateAsync(tlcp, CancellationTokens.None));
        // The lock's id arrives as raw bytes, so the Base64 id from the settings is decoded before
        // comparing.
        assertArrayEquals(Base64.decode(lockSettings.physicalLockId), state.getPublicState().getId());

        // Polls the same NdefConnection the query used for the tag's presence.
        Promise<Void> tagLost = facade.waitForTagLost(ndef, CancellationTokens.None);
        // Sleeping and idling the main looper gives the polling time to run while the tag is still
        // present, so a result here would be premature.
        Thread.sleep(600);
        Shadows.shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
        assertNull("the tag is still there", tagLost.getResult());
        // Removing the tag lets the pending wait resolve.
        lockTag.leave();
        await(tagLost);
    }
}
