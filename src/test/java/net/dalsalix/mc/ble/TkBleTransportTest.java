/*
 * Drives TkBleTransport over a fake AsyncIoConnection that records each written frame as hex and
 * lets the test play in notifications as if the lock had sent them. One test walks the whole
 * protocol: connectAsync waits for the hello exchange, a message is split into frames with a
 * confirmation request on the last, and acknowledgements flow both ways. It also covers the
 * disconnect frame from closeAsync and a reconnect in which frame ids restart and an unexpected
 * frame gets the hello repeated.
 */
package net.dalsalix.mc.ble;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;
import static testutil.TestSupport.await;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.concurrent.Promise;
import com.zallevo.mobile.utils.Observable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HexFormat;
import java.util.List;

import net.dalsalix.mc.utils.ObserverSubject;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TkBleTransportTest {

    private static final HexFormat HEX = HexFormat.of();

    /** The GATT link as frames: what the phone writes, and notifications the test plays in. */
    private final List<String> written = new ArrayList<>();
    private final ObserverSubject<byte[]> notified = new ObserverSubject<>();
    /**
     * The 77-byte maximum frame size matches the frame size the lock announces in its hello reply.
     */
    private final AsyncIoConnection link = new AsyncIoConnection() {
        public Promise<Void> connectAsync(CancellationToken ct) { return Async.first(); }
        public Promise<Void> closeAsync() { return Async.first(); }
        public Promise<Void> transmitAsync(byte[] frame, CancellationToken ct) { written.add(HEX.formatHex(frame)); return Async.first(); }
        public int getMaxFrameSize() { return 77; }
        // Returns a fresh subject that nobody invokes, so the connection is never reported lost.
        public Observable<Void> getOnConnectionLost() { return new ObserverSubject<Void>().getObservable(); }
        public Observable<byte[]> getOnDataReceived() { return notified.getObservable(); }
    };

    private void lockSends(String frameHex) {
        notified.invoke(HEX.parseHex(frameHex));
        // Idling after each injected frame lets the transport handle it before the test inspects
        // written or awaits a promise.
        shadowOf(getMainLooper()).idle();
    }

    @Test
    public void helloThenAMessageSplitIntoFramesAndAnAnswerAcknowledged() throws Exception {
        TkBleTransport transport = new TkBleTransport(link, 16);
        Promise<Void> connected = transport.connectAsync(CancellationTokens.None);
        shadowOf(getMainLooper()).idle();
        // connectAsync writes the hello at once and stays incomplete until the reply arrives.
        assertEquals(Arrays.asList("0102ffff1082ff"), written);   // version 2, frames up to 65535, window 16, id 2 + confirm
        lockSends("01024d001000ff");                                 // version 2, frames up to 77, window 16
        await(connected);

        byte[] message = new byte[100];
        for (int i = 0; i < message.length; i++) {
            message[i] = (byte) i;
        }
        Promise<Void> sent = transport.transmitAsync(message, CancellationTokens.None);
        shadowOf(getMainLooper()).idle();
        // 77-byte frames: 75 payload bytes + [id][ack]; the last one asks for confirmation
        assertEquals(HEX.formatHex(Arrays.copyOfRange(message, 0, 75)) + "0100", written.get(1));
        assertEquals(HEX.formatHex(Arrays.copyOfRange(message, 75, 100)) + "8200", written.get(2));
        // The send stays pending until the lock acknowledges the frame that asked for
        // confirmation.
        assertNull(sent.getResult());
        lockSends("7f02");                                           // lock acknowledges frame 2
        await(sent);

        Promise<byte[]> answer = transport.receiveAsync(CancellationTokens.None);
        lockSends("a1a28102");                                       // lock's frame 1, confirmation wanted, acks 2
        assertEquals("a1a2", HEX.formatHex(await(answer)));
        // The transport acknowledges the lock's frame 1 because that frame asked for confirmation.
        assertEquals("7f01", written.get(written.size() - 1));

        await(transport.closeAsync());
        assertEquals("01", written.get(written.size() - 1));         // disconnect
        // Five written frames: the hello, two message frames, the acknowledgement and the
        // disconnect. The lock's frames arrive as notifications and are not counted.
        assertEquals(5, written.size());

        // Connected again: frame ids start afresh, and a frame that is no Hello reply gets the Hello again.
        connected = transport.connectAsync(CancellationTokens.None);
        shadowOf(getMainLooper()).idle();
        lockSends("a1a28102");
        lockSends("01024d001000ff");
        await(connected);
        assertEquals(Arrays.asList("0102ffff1082ff", "0102ffff1082ff"), written.subList(5, 7));
        answer = transport.receiveAsync(CancellationTokens.None);
        lockSends("a1a2817f");                                       // lock's frame 1, acks nothing
        // The answer is the later frame's payload, so the data frame injected before the hello
        // reply was not kept.
        assertEquals("a1a2", HEX.formatHex(await(answer)));
    }
}
