/*
 * Stands in for the backend's lock relay: the three WebSocket endpoints behind UriFactory.getLockSyncUri,
 * getLockBindUri and getLockUnbindUri that DataConnectionRelayImpl connects to. Added to a
 * StandInBackend as routes. The backend speaks first: it drives the lock through the phone with data frames (TLCP
 * built with the project's codecs; plain, keyed with k0, and keyed by the digest chain), reads the lock's answers
 * from the phone's response frames and ends with a result frame. What the lock answers decides the result.
 * Not part of the library.
 */
package standin;

import com.google.gson.JsonPrimitive;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.io.ByteArrayInputStream;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.MessageDigest;
import net.dalsalix.crypt.MessageDigests;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResponseFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.codec.CryptContainer;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.MessageReader;
import net.dalsalix.mc.tlcp.codec.ResponseCodec;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.crypt.CryptoAlgorithms;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.RecordType;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TapkeyMessage;
import net.dalsalix.mc.tlcp.model.TapkeyRecord;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.UnbindCommand;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

/**
 * Sync: the lock's public state; without hint its custom-command descriptor (previewed with a response digest when
 * the last sync read one, the time setting pipelined behind it); SetTime when the hint is "time" or the lock clock is
 * more than a minute off. Bind (owner id, force): RebindCommand unless the lock is bound and force is false, its
 * signature checked; the lock is then the owner's. Unbind: UnbindCommand. Signed commands go in a crypt container
 * with the lock's key, first without nonce (keyed with k0); the lock's code 9 brings its nonce, and the command goes
 * again with it, keyed by the chain. After UnexpectedResponse or TempError the job starts over on a higher connSeq.
 */
public class StandInRelay {

    private static final int RELAY_PROTOCOL_VERSION = 5;
    private static final SecureRandom RANDOM = new SecureRandom();
    private static final Object CLOSED = new Object();

    private final StandInBackend backend;
    private final Map<String, String> owners = new ConcurrentHashMap<>();
    private final Map<String, byte[]> descriptors = new ConcurrentHashMap<>();
    private final List<String> receivedStates = Collections.synchronizedList(new ArrayList<>());

    private interface Job {
        String run(Session s) throws Exception;
    }

    /** Ends a job with an error result frame. */
    private static class Refusal extends Exception {
        final String code;

        Refusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    /** The phone broke the sequence (UnexpectedResponse, TempError): start over on a higher connSeq. */
    private static class BrokenSequence extends Exception {
    }

    /** The phone gave up (PermError) or the socket closed. */
    private static class Gone extends Exception {
    }

    private StandInRelay(StandInBackend backend) {
        this.backend = backend;
    }

    /** Adds the relay endpoints to the backend. */
    public static StandInRelay install(StandInBackend backend) {
        StandInRelay relay = new StandInRelay(backend);
        backend.addRoute("GET", "/api/v1/Direct/LockSync/Synchronize",
                (r, m) -> relay.open(r, true, s -> s.sync(r.getRequestUrl().queryParameter("hint"))));
        backend.addRoute("GET", "/api/v1/Owners/([^/]+)/PhysicalLocks/\\$/Bind", (r, m) -> relay.open(r, true,
                s -> s.bind(m.group(1), r.getRequestUrl().queryParameter("lockId"),
                        "true".equals(r.getRequestUrl().queryParameter("force")))));
        backend.addRoute("GET", "/api/v1/Direct/LockSync/Unbind",
                (r, m) -> relay.open(r, false, s -> s.unbind(r.getRequestUrl().queryParameter("lockId"))));
        return relay;
    }

    /** The owner a lock (standard Base64 physical lock id) was bound to through the relay, or null. */
    public String getOwner(String physicalLockId) {
        return owners.get(physicalLockId);
    }

    /** Per response frame received, in order: its state, or "response" for a lock answer. */
    public List<String> getReceivedStates() {
        return new ArrayList<>(receivedStates);
    }

    private MockResponse open(RecordedRequest request, boolean authenticated, Job job) {
        if (authenticated && backend.authenticate(request) == null) {
            return StandInBackend.error(401, "Unauthorized", "Missing, unknown or expired access token.");
        }
        if (!String.valueOf(RELAY_PROTOCOL_VERSION).equals(request.getRequestUrl().queryParameter("pv"))) {
            return StandInBackend.error(400, "BadRequest", "Relay protocol version 5 expected.");
        }
        return new MockResponse().withWebSocketUpgrade(new Session(job));
    }

    private StandInSettings.Lock lock(PublicState state, String urlLockId) throws Refusal {
        if (urlLockId != null && !Arrays.equals(Base64.getUrlDecoder().decode(urlLockId), state.getId())) {
            throw new Refusal("LockNotFound", "The phone reached another lock.");
        }
        String id = Base64.getEncoder().encodeToString(state.getId());
        for (StandInSettings.Lock lock : backend.getSettings().locks) {
            if (id.equals(lock.physicalLockId) && lock.key != null) {
                return lock;
            }
        }
        throw new Refusal("LockNotFound", "No lock " + id + ".");
    }

    /** One relay WebSocket: the job runs on its own thread and reads the phone's response frames from the inbox. */
    private class Session extends okhttp3.WebSocketListener {
        private final Job job;
        private final BlockingQueue<Object> inbox = new LinkedBlockingQueue<>();
        private okhttp3.WebSocket socket;
        private int connSeq;
        private byte[] chainKey;
        private boolean previews = true;
        private StandInSettings.Lock lock;
        private SymmetricKey key;
        /** The lock's protocol version, from its public state. */
        private int protocolVersion;
        /** The nonce of the lock's last answer, and the one the last signed command carried. */
        private byte[] lastNonce;
        private byte[] usedNonce;

        Session(Job job) {
            this.job = job;
        }

        @Override
        public void onOpen(okhttp3.WebSocket webSocket, okhttp3.Response response) {
            socket = webSocket;
            new Thread(this::run, "StandInRelay").start();
        }

        @Override
        public void onMessage(okhttp3.WebSocket webSocket, String text) {
            inbox.add(GsonUtils.fromJson(text, WebSocketResponseFrame.class));
        }

        @Override
        public void onClosing(okhttp3.WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            inbox.add(CLOSED);
        }

        @Override
        public void onFailure(okhttp3.WebSocket webSocket, Throwable t, okhttp3.Response response) {
            inbox.add(CLOSED);
        }

        private void run() {
            WebSocketResultFrame result;
            try {
                result = new WebSocketResultFrame("Ok", new JsonPrimitive(attempts()), null, 1f);
            } catch (Gone e) {
                return;
            } catch (Exception e) {
                String code = e instanceof Refusal ? ((Refusal) e).code : "ServerSideError";
                result = new WebSocketResultFrame(code,
                        GsonUtils.getInstance().toJsonTree(new TkErrorDescriptor(code, e.getMessage(), null)), "TkErrorDescriptor", null);
            }
            socket.send(GsonUtils.toJson(result));
        }

        private String attempts() throws Exception {
            for (int attempt = 1; ; attempt++) {
                connSeq++;
                chainKey = null;
                try {
                    return job.run(this);
                } catch (BrokenSequence e) {
                    previews = false;
                    if (attempt == 3) {
                        throw new Refusal("LockCommunicationError", "The phone broke three sequences.");
                    }
                }
            }
        }

        // ---- the jobs ----

        String sync(String hint) throws Exception {
            PublicState state = publicState(null, 0.1f);
            boolean setTime = "time".equals(hint) || Math.abs(state.getNow().toDate().getTime() - System.currentTimeMillis()) > 60_000;
            Frame timeFrame = null;
            if (hint == null) {
                String id = Base64.getEncoder().encodeToString(state.getId());
                byte[] known = previews ? descriptors.get(id) : null;
                Frame frame = send(message(command(new GetCustomCommandsDescriptorCommand(null))), false, 0.3f, "Descriptor", known);
                if (known != null && setTime) {
                    // Pipelined: sent before the previewed answer is in; the phone skips it if the preview fails.
                    timeFrame = sendSigned(setTimeCommand(), null, 0.5f);
                }
                descriptors.put(id, receive(frame));
            }
            if (setTime) {
                expectOk(signed(timeFrame != null ? timeFrame : sendSigned(setTimeCommand(), null, 0.5f), setTimeCommand(), 0.8f));
            }
            return "ok";
        }

        String bind(String ownerId, String urlLockId, boolean force) throws Exception {
            PublicState state = publicState(urlLockId, 0.2f);
            if (force || !state.isBound()) {
                Response response = signed(sendSigned(new RebindCommand(null), null, 0.5f), new RebindCommand(null), 0.8f);
                expectOk(response);
                RebindCommand.ResponseData data = (RebindCommand.ResponseData) response.getExtraData();
                byte[] signature = CryptoAlgorithms.getHashFunction(key.getHashAlgorithm())
                        .computeHash(key, net.dalsalix.nfc.Utils.concatBytes(state.getId(), usedNonce), null, null);
                if (data == null || !Arrays.equals(signature, data.getTamSignature())) {
                    throw new Refusal("InvalidLockSignature", "The lock's rebind signature does not verify.");
                }
            }
            owners.put(lock.physicalLockId, ownerId);
            return "ok";
        }

        String unbind(String urlLockId) throws Exception {
            publicState(urlLockId, 0.2f);
            expectOk(signed(sendSigned(new UnbindCommand(null), null, 0.5f), new UnbindCommand(null), 0.8f));
            owners.remove(lock.physicalLockId);
            return "ok";
        }

        // ---- TLCP through the phone ----

        private PublicState publicState(String urlLockId, float progress) throws Exception {
            Response response = reply(receive(send(message(command(new GetPublicStateCommand(null))), false, progress,
                    "PublicState", null)));
            if (response == null || !(response.getExtraData() instanceof PublicState)) {
                throw new Refusal("LockCommunicationError", "The lock sent no public state.");
            }
            PublicState state = (PublicState) response.getExtraData();
            lock = StandInRelay.this.lock(state, urlLockId);
            protocolVersion = state.getProtocolVersion();
            key = new SymmetricKey(Base64.getDecoder().decode(lock.keyRef), Base64.getDecoder().decode(lock.key),
                    SymmetricCipherAlgorithm.Aes, SymmetricKey.HashAlgorithm.HmacSha256);
            return state;
        }

        private SetTimeCommand setTimeCommand() {
            return new SetTimeCommand(null, TkDateTime.fromDate(new Date()));
        }

        private TapkeyRecord command(Command command) throws Exception {
            return new TapkeyRecord(RecordType.Command, CodecUtils.Serialize(new CommandCodec(protocolVersion), command));
        }

        private byte[] message(TapkeyRecord record) throws Exception {
            return CodecUtils.SerializeMessage(new TapkeyMessage(Collections.singletonList(record)));
        }

        /** The command in a crypt container with the lock's key and the nonce; without nonce keyed with a fresh k0, else by the chain. */
        private Frame sendSigned(Command command, byte[] nonce, float progress) throws Exception {
            usedNonce = nonce;
            byte[] container = CodecUtils.Serialize(new CryptContainerCodec(store(), protocolVersion),
                    new CryptContainer(true, true, key.getKeyRef(), CodecUtils.SerializeRecord(command(command)), nonce));
            return send(message(new TapkeyRecord(RecordType.CryptContainer, container)), nonce == null, progress,
                    command.getClass().getSimpleName(), null);
        }

        /** The answer to a first, nonce-less signed frame; on code 9 the command again with the lock's nonce. */
        private Response signed(Frame first, Command command, float progress) throws Exception {
            Response response = reply(receive(first));
            if (response == null || response.getResponseCode() != StandInLock.NONCE_EXPIRED || lastNonce == null) {
                return response;
            }
            return reply(receive(sendSigned(command, lastNonce, progress)));
        }

        private CertificateStore store() {
            return ref -> Arrays.equals(ref, key.getKeyRef()) ? key : null;
        }

        private void expectOk(Response response) throws Refusal {
            if (response == null || response.getResponseCode() != StandInLock.OK) {
                throw new Refusal("LockCommandFailed", "The lock answered code " + (response == null ? "none" : response.getResponseCode()) + ".");
            }
        }

        /** The lock's Response (opened from its crypt container when signed); a SessionNonce record becomes lastNonce. */
        private Response reply(byte[] answer) throws Exception {
            Response response = null;
            lastNonce = null;
            for (TapkeyRecord record : CodecUtils.deserialize(answer, new TapkeyMessageCodec()).getRecords()) {
                if (record.getRecordType() == RecordType.SessionNonce) {
                    lastNonce = record.getPayload();
                } else if (record.getRecordType() == RecordType.Response) {
                    response = CodecUtils.deserialize(record.getPayload(), new ResponseCodec());
                } else if (record.getRecordType() == RecordType.CryptContainer) {
                    CryptContainer container = CodecUtils.deserialize(record.getPayload(),
                            new CryptContainerCodec(store(), protocolVersion));
                    TapkeyRecord inner = TapkeyMessageCodec.readRecord(new MessageReader(new ByteArrayInputStream(container.getPayload())));
                    response = CodecUtils.deserialize(inner.getPayload(), new ResponseCodec());
                }
            }
            return response;
        }

        // ---- frames ----

        private class Frame {
            final byte[] data;
            final byte[] plain;
            final byte[] key;

            Frame(byte[] data, byte[] plain, byte[] key) {
                this.data = data;
                this.plain = plain;
                this.key = key;
            }
        }

        /**
         * One data frame: keyed with a fresh k0, else with the chain key once this sequence has had a keyed exchange,
         * else plain. responseDigest: the lock's expected answer (plain frames only).
         */
        private Frame send(byte[] plain, boolean freshKey, float progress, String state, byte[] responseDigest) throws Exception {
            byte[] frameKey = freshKey ? random16() : chainKey;
            byte[] data = plain;
            if (frameKey != null) {
                CipherAlgorithm cipher = CryptoAlgorithms.createCipherAlgorithm(SymmetricCipherAlgorithm.Aes);
                cipher.setKey(frameKey);
                cipher.setIv(new byte[16]);
                data = cipher.createEncrypter().doFinal(plain, 0, plain.length);
            }
            socket.send(GsonUtils.toJson(new WebSocketDataRequestFrame(connSeq, data, freshKey ? frameKey : null,
                    responseDigest, state, progress)));
            return new Frame(data, plain, frameKey);
        }

        /** The lock's answer to the frame; a keyed exchange sets the chain key to the first 16 bytes of its digest. */
        private byte[] receive(Frame frame) throws Exception {
            Object next = inbox.poll(60, TimeUnit.SECONDS);
            if (!(next instanceof WebSocketResponseFrame)) {
                throw new Gone();
            }
            WebSocketResponseFrame response = (WebSocketResponseFrame) next;
            receivedStates.add(response.getState() == null ? "response" : response.getState().name());
            if (response.getConnSeq() != connSeq) {
                throw new Refusal("TransportProtocolError", "Response frame of sequence " + response.getConnSeq() + ".");
            }
            if (response.getState() == WebSocketResponseFrame.ResponseFrameState.PermError) {
                throw new Gone();
            }
            if (response.getState() != null) {
                throw new BrokenSequence();
            }
            if (frame.key != null) {
                MessageDigest digest = MessageDigests.getInstance("SHA-256");
                digest.update(frame.data);
                digest.update(frame.plain);
                chainKey = Arrays.copyOf(digest.digest(response.getResponse()), 16);
            }
            return response.getResponse();
        }

        private byte[] random16() {
            byte[] key = new byte[16];
            RANDOM.nextBytes(key);
            return key;
        }
    }
}
