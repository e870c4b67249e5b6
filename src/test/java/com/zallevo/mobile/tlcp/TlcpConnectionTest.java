/*
 * Tests TlcpConnection against a StandInLock reached through an in-memory message connection
 * instead of a radio link. Each test first passes the lock's hello to processHelloMessage, which
 * sets up the session with the public state, the session nonce and the push-record flag.
 * transceive then sends one record and pumps the main looper until the reply entities arrive.
 * Commands go either as plain Command records or sealed in a container built with the lock's key;
 * that reply is read with the same key store and renews the session nonce.
 */
package com.zallevo.mobile.tlcp;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import com.zallevo.mobile.concurrent.Async;
import com.zallevo.mobile.concurrent.CancellationToken;
import com.zallevo.mobile.concurrent.Promise;

import java.time.Duration;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.TlcpMessageConnection;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.codec.CryptContainer;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.manager.Session;
import net.dalsalix.mc.tlcp.model.*;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.StandInLock;
import standin.StandInSettings;

@RunWith(RobolectricTestRunner.class)
public class TlcpConnectionTest {

    /**
     * Created once per test instance from lockSettings; the in-memory connection below hands every
     * transmitted message to it.
     */
    private final StandInLock lock = new StandInLock(lockSettings());
    /**
     * The clock supplier reports the phone's current time on each call. The channel is given as
     * BLE, although no radio is involved.
     */
    private final TlcpConnection connection = new TlcpConnection(() -> new ServerClockTime(null, new Date()), new InMemoryConnection(),
            TransportChannel.BLE);

    /**
     * Settings for the lock: id, manufacturer, firmware type and version, and one key (reference
     * and key bytes, in Base64) that the signed test uses. One push record is queued.
     */
    private static StandInSettings.Lock lockSettings() {
        StandInSettings.Lock s = new StandInSettings.Lock();
        s.physicalLockId = "U0lMT0NLMDE=";
        s.manufacturerId = 1;
        s.fwType = "main";
        s.fwVersionInt = 3;
        s.keyRef = "AgCgsAEAAAACAKGxAgAAAAIAorIDAAAA";
        s.key = "AAECAwQFBgcICQoLDA0ODw==";
        s.pushRecords.add("CAQATE9HMQ==");
        return s;
    }

    /** The lock behind an in-memory message connection: each transmit gets the lock's reply, which the next receive returns. */
    private class InMemoryConnection implements TlcpMessageConnection {
        private byte[] reply;

        @Override
        public Promise<Void> connectAsync(CancellationToken ct) {
            return Async.PromiseFromResult(null);
        }

        @Override
        public Promise<Void> transmitAsync(byte[] data, CancellationToken ct) {
            // The reply is computed at once and held for the next receive, so each transmit must
            // be followed by its receive before the next transmit overwrites it.
            reply = lock.process(data);
            return Async.PromiseFromResult(null);
        }

        @Override
        public Promise<byte[]> receiveAsync(CancellationToken ct) {
            return Async.PromiseFromResult(reply);
        }

        @Override
        public Promise<Void> closeAsync() {
            return Async.PromiseFromResult(null);
        }

        @Override
        public int getMaxSize() {
            return 1024;
        }
    }

    /**
     * Sends one record with no cancellation token and pumps the looper in 10 ms virtual steps, at
     * most 100 of them. A failed exchange surfaces as an exception from get().
     */
    private List<Entity> transceive(TapkeyRecord record, CertificateStore store) throws Exception {
        Promise<List<Entity>> promise = connection.transceiveAsync(Collections.singletonList(record), store, null);
        for (int i = 0; i < 100 && promise.getResult() == null; i++)
            shadowOf(getMainLooper()).idleFor(Duration.ofMillis(10));
        assertNotNull("no answer", promise.getResult());
        return promise.getResult().get();
    }

    private static TapkeyRecord command(Command command) throws Exception {
        // Wraps a serialized command as a plain, unencrypted Command record; 32 is also the
        // protocol version that the lock's public state reports.
        return new TapkeyRecord(RecordType.Command, CodecUtils.Serialize(new CommandCodec(32), command));
    }

    @Test
    public void sessionOpensFromTheLocksHelloAndGetPublicStateIsAnswered() throws Exception {
        connection.processHelloMessage(lock.hello());
        Session session = connection.getSession();
        PublicState state = session.getPublicState();
        assertArrayEquals("SILOCK01".getBytes(), state.getId());
        assertEquals(32, state.getProtocolVersion());
        assertEquals(Integer.valueOf(1), state.getManufacturerId());
        assertEquals("main", state.getFwType());
        assertEquals(Long.valueOf(3), state.getFwVersionInt());
        assertTrue(state.isBound());
        // The hello gives a 16-byte session nonce; the signed test binds its container to it.
        assertEquals(16, session.getSessionNonce().getNonce().length);
        // True because lockSettings queued one push record.
        assertTrue(session.isHasMoreCompletedPushRecords());

        // 1 is the response code of every accepted command in this file. The reply carries the
        // same public state as the hello.
        List<Entity> answer = transceive(command(new GetPublicStateCommand(null)), null);
        Response response = (Response)answer.get(0);
        assertEquals(1, response.getResponseCode());
        assertArrayEquals(state.getId(), ((PublicState)response.getExtraData()).getId());

        // The waiting push record comes back, and the session learns that no more wait.
        GetPushRecordsCommand.ResponseData push = (GetPushRecordsCommand.ResponseData)((Response)transceive(
                command(new GetPushRecordsCommand(null)), null).get(0)).getExtraData();
        assertArrayEquals(Base64.getDecoder().decode("CAQATE9HMQ=="), push.getRecord());
        assertFalse(session.isHasMoreCompletedPushRecords());
    }

    @Test
    public void signedCommandAnswerIsDecryptedAndTheRenewedNonceKept() throws Exception {
        connection.processHelloMessage(lock.hello());
        byte[] keyRef = Base64.getDecoder().decode(lock.getSettings().keyRef);
        SymmetricKey key = new SymmetricKey(keyRef, Base64.getDecoder().decode(lock.getSettings().key), SymmetricCipherAlgorithm.Aes,
                SymmetricKey.HashAlgorithm.HmacSha256);
        // Resolves only the configured key reference; any other reference gives null.
        CertificateStore store = ref -> Arrays.equals(ref, keyRef) ? key : null;
        // The current nonce is kept so the container can be bound to it, and so its renewal can be
        // detected after the exchange.
        byte[] nonce = connection.getSession().getSessionNonce().getNonce();
        // The inner record is a TriggerLockCommand with custom data {7}. It is serialized as a
        // record and sealed in a container together with the key reference and the captured nonce.
        TapkeyRecord signed = new TapkeyRecord(RecordType.CryptContainer, CodecUtils.Serialize(new CryptContainerCodec(store, 32),
                new CryptContainer(true, true, keyRef, CodecUtils.SerializeRecord(command(new TriggerLockCommand(null, new byte[] {7}))), nonce)));

        Response response = (Response)transceive(signed, store).get(0);
        assertEquals(1, response.getResponseCode());
        assertArrayEquals(new byte[] {7}, ((TriggerLockCommand.ResponseData)response.getExtraData()).getCustomData());
        // After an accepted signed command the session holds a new nonce, so a container built
        // earlier no longer matches it.
        assertFalse(Arrays.equals(nonce, connection.getSession().getSessionNonce().getNonce()));

        // The same container again is bound to the old nonce: the lock refuses it as expired.
        assertEquals(9, ((Response)transceive(signed, store).get(0)).getResponseCode());
        // Only the first container triggered the lock; the refused replay did not count.
        assertEquals(1, lock.triggerCount);
    }
}
