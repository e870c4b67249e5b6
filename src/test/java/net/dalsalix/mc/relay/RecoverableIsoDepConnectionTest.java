/*
 * Drives RecoverableIsoDepConnectionImpl through one card session built from StandInCard taps,
 * with IsoDep calls passed through to the card by the configured shadows. A transceive started
 * before any tag is present runs on a worker thread and only returns once replaceConnection offers
 * a tag whose UID matches; a tag with another UID only moves the state to WrongTag. The card then
 * drops one frame and later leaves the field, and the test checks the resend count, the timeout
 * carried to the new IsoDep and the full state sequence reported to the observer.
 */
package net.dalsalix.mc.relay;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;

import android.nfc.Tag;
import android.nfc.tech.IsoDep;

import com.zallevo.mobile.nfc.RecoverableIsoDepConnection.State;

import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.dalsalix.mc.nfc.AndroidIsoDepConnection;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import standin.StandInCard;
import standin.StandInNfcTag;

/** A card lost from the field and tapped again, behind RecoverableIsoDepConnectionImpl. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = {StandInNfcTag.IsoDepPassThrough.class, StandInNfcTag.BasicTagTechnologyPassThrough.class})
public class RecoverableIsoDepConnectionTest {

    // The UID the connection is built for; each tag offered through replaceConnection is compared
    // with it, so the shorter UID offered first is turned away.
    private static final byte[] UID = {4, 0x11, 0x22, 0x33, 0x44, 0x55, 0x66};
    private static final byte[] SELECT = {0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xF0, 0x63, 0x61, 0x72, 0x64};
    private static final byte[] OK = {(byte) 0x90, 0x00};

    private static AndroidIsoDepConnection isoDep(Tag tag) {
        return new AndroidIsoDepConnection(IsoDep.get(tag));
    }

    @Test
    public void waitsForTheRightTagResendsOnceAndReportsLoss() throws Exception {
        StandInCard card = new StandInCard(UID);
        RecoverableIsoDepConnectionImpl connection = new RecoverableIsoDepConnectionImpl(UID);
        // The observer may run on the worker thread as well as the test thread, so the list must
        // take concurrent adds.
        List<State> states = new CopyOnWriteArrayList<>();
        connection.getOnStateChanged().addObserver(states::add);
        ExecutorService worker = Executors.newSingleThreadExecutor();

        connection.connect();
        // Submitted while no tag is attached, so the call has to wait; its future can only
        // complete after the matching tap below.
        Future<byte[]> first = worker.submit(() -> connection.transceive(SELECT));
        connection.replaceConnection(new byte[] {4, 9, 9, 9}, isoDep(new StandInCard(new byte[] {4, 9, 9, 9}).tap()));
        AndroidIsoDepConnection tapped = isoDep(card.tap());
        connection.replaceConnection(UID, tapped);
        // The five-second bound turns a transceive that never wakes into a failure instead of a
        // hung run.
        assertArrayEquals(OK, first.get(5, TimeUnit.SECONDS));

        // A frame lost on the air: closed, reconnected with the timeout set and sent once more.
        connection.setTimeout(1500);
        card.glitchOnce();
        assertArrayEquals(OK, connection.transceive(SELECT));
        // Two commands reach the card: the dropped frame and the single resend.
        assertEquals(2, card.getCommandCount());
        assertEquals(1500, tapped.getTimeout());

        // The card leaves: the resend fails too, and the connection waits for the next tap.
        card.leave();
        assertThrows(TagTemporarilyLostException.class, () -> connection.transceive(SELECT));
        connection.replaceConnection(UID, isoDep(card.tap()));
        assertArrayEquals(OK, connection.transceive(SELECT));
        connection.close();
        worker.shutdown();

        // WrongTag comes from the four-byte UID and the first Normal from the matching tap; the
        // glitch adds no state because its resend succeeded; the loss adds WaitingForTag, the next
        // tap Normal, and close ends in Completed.
        assertEquals(Arrays.asList(State.WaitingForTag, State.WrongTag, State.Normal, State.WaitingForTag, State.Normal,
                State.Completed), states);
    }
}
