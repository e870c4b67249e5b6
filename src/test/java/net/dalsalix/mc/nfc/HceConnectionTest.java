package net.dalsalix.mc.nfc;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertThrows;
import static testutil.TestSupport.await;

import com.zallevo.mobile.TapkeyServiceFactory;
import com.zallevo.mobile.concurrent.CancellationTokens;
import com.zallevo.mobile.model.PublicStateInfo;
import com.zallevo.mobile.tlcp.TlcpConnection;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

import net.dalsalix.mc.tlcp.model.TransportChannel;
import net.dalsalix.mc.utils.Base64;
import net.dalsalix.nfc.DisconnectableIsoDepConnection;
import net.dalsalix.nfc.ce.TapkeyReverseConnectionTag;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInBackend;
import standin.StandInHceReader;
import standin.StandInLock;
import standin.StandInSettings;
import testutil.TestSupport;

/** The phone as the card: a lock's reader opens a TLCP session over APDUs and the app's command runs on it. */
@RunWith(RobolectricTestRunner.class)
public class HceConnectionTest {

    /**
     * Kept in a field so tearDown can close it; only the first test starts one.
     */
    private StandInBackend backend;

    @After
    public void tearDown() throws Exception {
        // Null when the test never started a backend, as in the second test.
        if (backend != null) {
            backend.close();
        }
    }

    @Test
    public void readerOpensSessionAndCommandRunsOnIt() throws Exception {
        backend = new StandInBackend(StandInSettings.load()).start();
        TapkeyServiceFactory factory = TestSupport.factoryBuilder(backend.getBaseUri()).build();
        StandInSettings.Lock lockSettings = backend.getSettings().locks.get(0);
        List<TlcpConnection> sessions = new ArrayList<>();
        List<PublicStateInfo> states = new ArrayList<>();

        // The callback runs for each reader session: it records the connection, queries the public
        // state on it, and completes only after the state has been stored on the UI side.
        TapkeyHceConnectionHandler handler = factory.getHceConnectionHandlerFactory().create(tlcp -> {
            sessions.add(tlcp);
            return factory.getCommandExecutionFacade().queryPublicStateAsync(tlcp, CancellationTokens.None)
                    .continueOnUi(state -> {
                        states.add(state);
                        return null;
                    });
        });
        StandInHceReader reader = new StandInHceReader(handler::transceiveAsync, new StandInLock(lockSettings));

        // The phone's opening message, then the command; the reader is released afterwards.
        assertEquals(2, (int) await(reader.readAsync(TapkeyHceConnectionHandler.AID)));
        assertEquals(TransportChannel.NFC_HCE, sessions.get(0).getTransportChannel());
        assertArrayEquals(Base64.decode(lockSettings.physicalLockId), states.get(0).getPublicState().getId());
    }

    /** A reply too late for the phone's wait: the phone may send again; a new SELECT opens a new link. */
    @Test
    public void reverseLinkRetriesAfterTimeoutAndReopensAfterSelect() throws Exception {
        byte[] select = {0x00, (byte) 0xA4, 0x04, 0x00, 0x05, (byte) 0xF0, 0x74, 0x6C, 0x63, 0x70};
        byte[] open = {0x74, 0x72, 0x00, 0x00};
        List<byte[]> sent = new CopyOnWriteArrayList<>();
        List<DisconnectableIsoDepConnection> links = new ArrayList<>();
        // sent collects every APDU the tag emits toward the reader; links collects each connection
        // the tag opens.
        TapkeyReverseConnectionTag tag = new TapkeyReverseConnectionTag(TapkeyHceConnectionHandler.AID, sent::add, links::add);
        ExecutorService worker = Executors.newSingleThreadExecutor();
        // SELECT followed by the opening message creates the first link.
        tag.processCommandApdu(select);
        tag.processCommandApdu(open);
        DisconnectableIsoDepConnection link = links.get(0);
        // 50 ms is short enough for the first transceive below to time out, since no reply is fed
        // in.
        link.setTimeout(50);
        // The link is used on the worker thread, while this thread plays the reader.
        worker.submit(() -> { link.connect(); return null; }).get();

        // The worker's exception arrives wrapped in an ExecutionException; its cause carries the
        // message.
        ExecutionException timeout = assertThrows(ExecutionException.class, () -> worker.submit(() -> link.transceive(new byte[] {1})).get());
        assertEquals("Timeout.", timeout.getCause().getMessage());
        link.setTimeout(5000);
        // With the longer wait the retry stays pending; the loop waits until the tag has sent its
        // second request, the retry.
        Future<byte[]> retry = worker.submit(() -> link.transceive(new byte[] {1}));
        while (sent.size() < 2 && !retry.isDone()) {
            Thread.sleep(10);
        }
        // The reader's reply begins with the same four bytes as open and ends with 0x42, the byte
        // the retry must return.
        tag.processCommandApdu(new byte[] {0x74, 0x72, 0x00, 0x00, 0x01, 0x42});
        assertArrayEquals(new byte[] {0x42}, retry.get(5, TimeUnit.SECONDS));

        // Repeating SELECT and the opening message opens a new link instead of reusing the old
        // one.
        tag.processCommandApdu(select);
        tag.processCommandApdu(open);
        assertEquals(2, links.size());
        worker.shutdown();
    }
}
