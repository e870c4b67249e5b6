/*
 * Stands in for the backend's card endpoints (UriFactory.getSynchronizeCardUri, getBindCardUri), added to the
 * stand-in backend as extra routes. Both are relay WebSockets (the frames of
 * net.dalsalix.mc.model.relay): the backend drives the card through the phone with plaintext data frames of one
 * command APDU each (StandInCard's application and file) and ends with a result frame. Bind takes the card for the
 * owner and writes an empty master file; sync writes the master file (the library's MasterFileCodec, version 2) with,
 * per lock, the key reference of each grant the user holds from the card's owner, unless the card holds it already.
 * Refusals are result frames with a TkErrorDescriptor. Not part of the library.
 */
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonPrimitive;
import com.zallevo.mobile.model.TkErrorDescriptor;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import net.dalsalix.mc.model.relay.WebSocketDataRequestFrame;
import net.dalsalix.mc.model.relay.WebSocketResponseFrame;
import net.dalsalix.mc.model.relay.WebSocketResultFrame;
import net.dalsalix.mc.rest.GsonUtils;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.card.MasterFileCodec;
import net.dalsalix.mc.tlcp.model.card.LockCryptArtifacts;
import net.dalsalix.mc.tlcp.model.card.MasterFile;
import net.dalsalix.mc.utils.Base64;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.RecordedRequest;

public class StandInCardBackend {

    /** The card's answer refused the job; code and message go to the phone in the result frame. */
    private static class CardRefusal extends Exception {
        final String code;

        CardRefusal(String code, String message) {
            super(message);
            this.code = code;
        }
    }

    private interface CardJob {
        void run(Relay relay) throws Exception;
    }

    private static final int CHUNK = 128;

    private final StandInBackend backend;
    /** Card id (hex) to the owner it is bound to. */
    private final Map<String, String> owners = new HashMap<>();

    public StandInCardBackend(StandInBackend backend) {
        this.backend = backend;
        backend.addRoute("GET", "/api/v1/Cards/([^/]+)/Cards/\\$/Synchronize", (r, m) -> relay(r, relay -> sync(relay, r, m.group(1))));
        backend.addRoute("GET", "/api/v1/Owners/([^/]+)/BoundCards/\\$/Bind/([^/]+)",
                (r, m) -> relay(r, relay -> bind(relay, m.group(1), m.group(2))));
    }

    /** The owner the card is bound to, or null. */
    public synchronized String getOwner(byte[] cardId) {
        return owners.get(net.dalsalix.nfc.Utils.bytesToHexString(cardId));
    }

    private void bind(Relay relay, String ownerId, String cardIdSegment) throws Exception {
        String card = cardKey(cardIdSegment);
        synchronized (this) {
            String owner = owners.get(card);
            if (owner != null && !owner.equals(ownerId)) {
                throw new CardRefusal("CardAlreadyBound", "The card belongs to owner " + owner + ".");
            }
        }
        selectMasterFile(relay);
        write(relay, CodecUtils.Serialize(new MasterFileCodec(MasterFileCodec.VERSION_2), new MasterFile(new ArrayList<>())));
        synchronized (this) {
            owners.put(card, ownerId);
        }
    }

    private void sync(Relay relay, RecordedRequest request, String cardIdSegment) throws Exception {
        String owner;
        synchronized (this) {
            owner = owners.get(cardKey(cardIdSegment));
        }
        if (owner == null) {
            throw new CardRefusal("CardNotBound", "The card has no owner.");
        }
        String userId = backend.authenticate(request);
        Map<String, List<byte[]>> artifacts = new LinkedHashMap<>();
        for (StandInSettings.Grant grant : backend.getSettings().grants) {
            StandInSettings.Lock lock = lock(grant.physicalLockId);
            if (grant.userId.equals(userId) && owner.equals(grant.ownerId) && lock != null && lock.keyRef != null) {
                artifacts.computeIfAbsent(grant.physicalLockId, k -> new ArrayList<>()).add(Base64.decode(lock.keyRef));
            }
        }
        List<LockCryptArtifacts> entries = new ArrayList<>();
        artifacts.forEach((lockId, list) -> entries.add(new LockCryptArtifacts(Base64.decode(lockId), list)));
        byte[] masterFile = CodecUtils.Serialize(new MasterFileCodec(MasterFileCodec.VERSION_2), new MasterFile(entries));

        selectMasterFile(relay);
        byte[] current = read(relay, StandInCard.MASTER_FILE_SIZE);
        try {
            new MasterFileCodec(MasterFileCodec.VERSION_2).decode(new ByteArrayInputStream(current));
        } catch (ProtocolException e) {
            throw new CardRefusal("CardNotFormatted", "The card holds no master file: " + e.getMessage());
        }
        if (!Arrays.equals(Arrays.copyOf(current, masterFile.length), masterFile)) {
            write(relay, masterFile);
        }
    }

    private StandInSettings.Lock lock(String physicalLockId) {
        for (StandInSettings.Lock lock : backend.getSettings().locks) {
            if (lock.physicalLockId.equals(physicalLockId)) {
                return lock;
            }
        }
        return null;
    }

    private static String cardKey(String segment) {
        return net.dalsalix.nfc.Utils.bytesToHexString(java.util.Base64.getUrlDecoder().decode(segment));
    }

    // ---- the card's ISO 7816-4 commands, through the relay ----

    private static void selectMasterFile(Relay relay) throws Exception {
        byte[] aid = StandInCard.APPLICATION_AID;
        byte[] select = Arrays.copyOf(new byte[] {0x00, (byte) 0xA4, 0x04, 0x00, (byte) aid.length}, 5 + aid.length);
        System.arraycopy(aid, 0, select, 5, aid.length);
        command(relay, select, null);
        command(relay, new byte[] {0x00, (byte) 0xA4, 0x00, 0x0C, 0x02,
                (byte) (StandInCard.MASTER_FILE_ID >> 8), (byte) StandInCard.MASTER_FILE_ID}, null);
    }

    private static byte[] read(Relay relay, int length) throws Exception {
        byte[] data = new byte[length];
        for (int offset = 0; offset < length; offset += CHUNK) {
            int n = Math.min(CHUNK, length - offset);
            byte[] chunk = command(relay, new byte[] {0x00, (byte) 0xB0, (byte) (offset >> 8), (byte) offset, (byte) n}, null);
            System.arraycopy(chunk, 0, data, offset, n);
        }
        return data;
    }

    private static void write(Relay relay, byte[] data) throws Exception {
        for (int offset = 0; offset < data.length; offset += CHUNK) {
            int n = Math.min(CHUNK, data.length - offset);
            byte[] update = Arrays.copyOf(new byte[] {0x00, (byte) 0xD6, (byte) (offset >> 8), (byte) offset, (byte) n}, 5 + n);
            System.arraycopy(data, offset, update, 5, n);
            command(relay, update, (offset + n) / (float) data.length);
        }
    }

    /** The response data; a status word other than 90 00 refuses the job. */
    private static byte[] command(Relay relay, byte[] apdu, Float progress) throws Exception {
        byte[] response = relay.transceive(apdu, progress);
        int n = response.length;
        if (n < 2 || response[n - 2] != (byte) 0x90 || response[n - 1] != 0x00) {
            throw new CardRefusal("CardNotSupported", "The card answered " + net.dalsalix.nfc.Utils.bytesToHexString(response) + ".");
        }
        return Arrays.copyOf(response, n - 2);
    }

    // ---- the relay's backend side ----

    private MockResponse relay(RecordedRequest request, CardJob job) {
        if (backend.authenticate(request) == null) {
            return StandInBackend.error(401, "Unauthorized", "Missing, unknown or expired access token.");
        }
        return new MockResponse().withWebSocketUpgrade(new Relay(job));
    }

    /** One relay WebSocket: data frames out, response frames in, one connection sequence, a result frame at the end. */
    private static class Relay extends WebSocketListener {
        private static final Object CLOSED = new Object();

        private final CardJob job;
        private final BlockingQueue<Object> incoming = new LinkedBlockingQueue<>();
        private WebSocket socket;

        Relay(CardJob job) {
            this.job = job;
        }

        @Override
        public void onOpen(WebSocket webSocket, Response response) {
            socket = webSocket;
            new Thread(this::run, "card-relay").start();
        }

        @Override
        public void onMessage(WebSocket webSocket, String text) {
            incoming.add(text);
        }

        @Override
        public void onClosing(WebSocket webSocket, int code, String reason) {
            webSocket.close(1000, null);
            incoming.add(CLOSED);
        }

        @Override
        public void onFailure(WebSocket webSocket, Throwable t, Response response) {
            incoming.add(CLOSED);
        }

        byte[] transceive(byte[] apdu, Float progress) throws Exception {
            socket.send(GsonUtils.toJson(new WebSocketDataRequestFrame(1, apdu, null, null, null, progress)));
            Object message = incoming.poll(10, TimeUnit.SECONDS);
            if (!(message instanceof String)) {
                throw new IOException("The phone left the relay.");
            }
            WebSocketResponseFrame frame = GsonUtils.fromJson((String) message, WebSocketResponseFrame.class);
            if (frame.getState() != null) {
                throw new CardRefusal("CardCommunicationError", "The phone reported " + frame.getState() + ".");
            }
            return frame.getResponse();
        }

        private void run() {
            WebSocketResultFrame result;
            try {
                job.run(this);
                result = new WebSocketResultFrame("Ok", new JsonPrimitive("ok"), null, 1f);
            } catch (CardRefusal e) {
                result = refusal(e.code, e.getMessage());
            } catch (Exception e) {
                result = refusal("ServerSideError", String.valueOf(e));
            }
            socket.send(GsonUtils.toJson(result));
        }

        private static WebSocketResultFrame refusal(String code, String message) {
            JsonElement descriptor = GsonUtils.getInstance().toJsonTree(new TkErrorDescriptor(code, message, null));
            return new WebSocketResultFrame("Error", descriptor, "TkErrorDescriptor", null);
        }
    }
}
