/*
 * Stand-in for the lock device: a plain TLCP endpoint configured from a StandInSettings.Lock, with
 * no transport of its own. The BLE simulator, the NFC tag, the backend relay and the remote gateway
 * put it behind their link: hello() is the lock's first message (public state and a fresh session
 * nonce), process(message) its reply to each message the app sends. Signed commands are checked
 * with the lock's key and the nonce it issued; answers follow the lock's own state (binding, clock,
 * key validity, admin mode, firmware upload, waiting push records). Not part of the library.
 */
package standin;

import com.zallevo.mobile.utils.Action2;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.crypt.CryptoException;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.codec.AuthRefCodec;
import net.dalsalix.mc.tlcp.codec.CodecUtils;
import net.dalsalix.mc.tlcp.codec.CommandCodec;
import net.dalsalix.mc.tlcp.codec.ControlEventCodec;
import net.dalsalix.mc.tlcp.codec.CryptContainer;
import net.dalsalix.mc.tlcp.codec.CryptContainerCodec;
import net.dalsalix.mc.tlcp.codec.MessageReader;
import net.dalsalix.mc.tlcp.codec.MessageWriter;
import net.dalsalix.mc.tlcp.codec.TapkeyMessageCodec;
import net.dalsalix.mc.tlcp.crypt.CryptoAlgorithms;
import net.dalsalix.mc.tlcp.model.*;

/**
 * Turns each incoming TLCP message into a reply message with one or more records per incoming
 * record. A record that fails to decode or run is answered with MALFORMED, and the records after
 * it are still handled. Calling hello issues the session nonce, and the nonce inside a signed
 * container must match it. Each accepted container is decrypted and its command runs with signed
 * set. The answer is sealed under the same key and follows a new nonce, so the previous one stops
 * working. Command effects such as clock offset, binding, lock mode, firmware version and push
 * records are written back into the shared settings.
 */
public class StandInLock {

    /** Response codes; 28, the codecs' "malformed", for a request the lock cannot read or does not know. */
    public static final int OK = 1, UNAUTHORIZED_AT_THIS_TIME = 5, BINDING_ERROR = 7, NONCE_EXPIRED = 9, UNAUTHORIZED = 10,
            NOT_FULLY_ASSEMBLED = 12, NOTHING_TO_DO = 16, ASYNC_RESPONSE = 17, JAMMED = 18, MALFORMED = 28;

    /** Response types, as ResponseCodec parses their extra data. */
    private static final int PLAIN = 0, REBIND = 2, PUSH_RECORDS = 4, PUBLIC_STATE = 5, CUSTOM_COMMANDS = 6, TRIGGER = 7, GROUPS = 8,
            ASYNC = 9;

    private static final SecureRandom RANDOM = new SecureRandom();

    private final StandInSettings.Lock settings;
    private final SymmetricKey key;
    private byte[] nonce = new byte[0];
    private byte[] previousNonce;
    private final Map<String, byte[]> pendingAnswers = new HashMap<>();
    private int nextCorrelator;
    private byte[] uploadDescriptor;
    private ByteArrayOutputStream upload;

    /** What the lock did, for tests and logs. */
    public int triggerCount;
    public byte[] lastTriggerCustomData;
    public String lastCustomCommand;
    public byte[] lastCustomCommandData;
    /** Payloads of the pass-through records received (push packages, key artifacts, revocation lists). */
    public final List<byte[]> receivedRecords = new ArrayList<>();

    /**
     * @param settings The lock's settings; the lock keeps its state in them (see StandInSettings.Lock).
     */
    public StandInLock(StandInSettings.Lock settings) {
        this.settings = settings;
        this.key = settings.key == null ? null
                : new SymmetricKey(b64(settings.keyRef), b64(settings.key), SymmetricCipherAlgorithm.Aes, SymmetricKey.HashAlgorithm.HmacSha256);
    }

    public StandInSettings.Lock getSettings() {
        return settings;
    }

    /** The lock's clock, in Java ms. */
    public long now() {
        return System.currentTimeMillis() + settings.clockOffsetMs;
    }

    /** The lock's first message of a session: its public state and a new session nonce. */
    public synchronized byte[] hello() {
        renewNonce();
        try {
            return CodecUtils.SerializeMessage(new TapkeyMessage(Arrays.asList(
                    new TapkeyRecord(RecordType.PublicState, encodePublicState(publicState())),
                    new TapkeyRecord(RecordType.SessionNonce, nonce))));
        } catch (ProtocolException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The lock's reply to one TLCP message: per record, in order, its Response (signed ones in a container). */
    public synchronized byte[] process(byte[] message) {
        List<TapkeyRecord> reply = new ArrayList<>();
        try {
            for (TapkeyRecord record : CodecUtils.deserialize(message, new TapkeyMessageCodec()).getRecords())
                handle(record, reply);
        } catch (ProtocolException e) {
            reply.add(plain(MALFORMED, PLAIN, null));
        }
        try {
            return CodecUtils.SerializeMessage(new TapkeyMessage(reply));
        } catch (ProtocolException e) {
            throw new IllegalStateException(e);
        }
    }

    /** PublicStateCodec's layout, written; measurements are not written. */
    public static byte[] encodePublicState(PublicState s) {
        int pv = s.getProtocolVersion();
        String[] strings = {s.getModelName(), s.getDeviceSerialNo(), s.getFwType(), s.getFwBuildString()};
        int options = (s.getManufacturerId() != null ? 0x01 : 0) | (s.getFwVersionInt() != null ? 0x02 : 0);
        for (int i = 0; i < strings.length; i++)
            options |= strings[i] != null ? 0x04 << i : 0;
        int flags = (s.getNofPushRecords() > 0 ? 0x01 : 0) | (pv >= 32
                ? (s.isBound() ? 0x40 : 0) | (options != 0 ? 0x20 : 0)
                : (s.getLockMode() == 1 ? 0x04 : 0) | (s.getModelName() != null ? 0x08 : 0));
        int finalOptions = options;
        return bytes(w -> {
            w.writeByte((byte)flags);
            w.writeUInt16Prefixed(s.getId());
            w.writeUInt16(pv);
            w.writeDateTime(s.getNow());
            w.writeUInt32(s.getRevocationListSerialNumber() == null ? 0 : s.getRevocationListSerialNumber());
            if (s.getNofPushRecords() > 0 && pv >= 9)
                w.writeByte((byte)s.getNofPushRecords());
            if (pv < 32) {
                if (s.getModelName() != null)
                    w.writeUInt16Prefixed(s.getModelName().getBytes(StandardCharsets.US_ASCII));
                return;
            }
            w.writeUInt16(s.getLockMode());
            if (finalOptions == 0)
                return;
            w.writeByte((byte)finalOptions);
            if (s.getManufacturerId() != null)
                w.writeUInt16(s.getManufacturerId());
            if (s.getFwVersionInt() != null)
                w.writeUInt32(s.getFwVersionInt());
            for (String string : strings)
                if (string != null)
                    w.writeBytePrefixed(string.getBytes(StandardCharsets.US_ASCII));
        });
    }

    public synchronized PublicState publicState() {
        return new PublicState(b64(settings.physicalLockId), settings.protocolVersion, settings.pushRecords.size(), settings.lockMode,
                TkDateTime.fromDate(new java.util.Date(now())), settings.bound,
                settings.rclSerialNumber == 0 ? null : settings.rclSerialNumber, null, settings.manufacturerId, null,
                settings.fwVersionInt, settings.modelName, null, settings.fwType, null);
    }

    private void handle(TapkeyRecord record, List<TapkeyRecord> reply) {
        try {
            switch (record.getRecordType()) {
                case Command:
                    reply.add(new TapkeyRecord(RecordType.Response, execute(decodeCommand(record.getPayload()), false)));
                    return;
                case CryptContainer:
                    handleSigned(record.getPayload(), reply);
                    return;
                case ControlEvent:
                    CodecUtils.deserialize(record.getPayload(), new ControlEventCodec());
                    reply.add(plain(OK, PLAIN, null));
                    return;
                case Message:
                    for (TapkeyRecord inner : CodecUtils.deserialize(record.getPayload(), new TapkeyMessageCodec()).getRecords())
                        handle(inner, reply);
                    return;
                case PassThrough:
                    receivedRecords.add(record.getPayload());
                    reply.add(plain(OK, PLAIN, null));
                    return;
                default:
                    reply.add(plain(MALFORMED, PLAIN, null));
            }
        } catch (ProtocolException | IOException | CryptoException | RuntimeException e) {
            reply.add(plain(MALFORMED, PLAIN, null));
        }
    }

    /** A crypt container from the app: opened, its command run, the answer sealed with the same key, and a new nonce. */
    private void handleSigned(byte[] container, List<TapkeyRecord> reply) throws IOException, ProtocolException, CryptoException {
        int refusal = verify(container);
        if (refusal != 0) {
            if (refusal == NONCE_EXPIRED)
                reply.add(new TapkeyRecord(RecordType.SessionNonce, nonce));
            reply.add(plain(refusal, PLAIN, null));
            return;
        }
        TapkeyRecord inner = TapkeyMessageCodec.readRecord(new MessageReader(new ByteArrayInputStream(decrypt(container))));
        List<TapkeyRecord> records = inner.getRecordType() == RecordType.Message
                ? CodecUtils.deserialize(inner.getPayload(), new TapkeyMessageCodec()).getRecords()
                : Collections.singletonList(inner);
        byte[] answer = response(MALFORMED, PLAIN, null);
        for (TapkeyRecord r : records) {
            if (r.getRecordType() == RecordType.AuthRef
                    && !Arrays.equals(CodecUtils.deserialize(r.getPayload(), new AuthRefCodec()).getKeyRef(), key.getKeyRef())) {
                answer = response(UNAUTHORIZED, PLAIN, null);
                break;
            }
            if (r.getRecordType() == RecordType.Command)
                answer = execute(decodeCommand(r.getPayload()), true);
        }
        renewNonce();
        CertificateStore store = ref -> Arrays.equals(ref, key.getKeyRef()) ? key : null;
        reply.add(new TapkeyRecord(RecordType.SessionNonce, nonce));
        reply.add(new TapkeyRecord(RecordType.CryptContainer, CodecUtils.Serialize(new CryptContainerCodec(store, settings.protocolVersion),
                new CryptContainer(true, true, key.getKeyRef(), CodecUtils.SerializeRecord(new TapkeyRecord(RecordType.Response, answer)), null))));
    }

    /**
     * CryptContainerCodec's layout with the nonce branch its decode lacks: 0 if the container is signed and
     * encrypted with this lock's key and bound to its current nonce, else the code to refuse it with.
     */
    private int verify(byte[] c) throws IOException {
        ByteArrayInputStream in = new ByteArrayInputStream(c);
        MessageReader r = new MessageReader(in);
        if (r.readSignedByte() != 1)
            return MALFORMED;
        int flags = r.readUnsignedByte();
        int keyRefStart = c.length - in.available();
        for (int i = 0; i < 3; i++)
            r.readBytes(r.readUInt16() + 4);
        byte[] keyRef = Arrays.copyOfRange(c, keyRefStart, c.length - in.available());
        byte[] iv = r.readShortPrefixed();
        byte[] sentNonce = (flags & 0x10) != 0 && settings.protocolVersion >= 7 ? r.readShortPrefixed() : null;
        r.readShortPrefixed();
        byte[] signed = Arrays.copyOf(c, c.length - in.available());
        byte[] mac = (flags & 0x08) != 0 ? r.readShortPrefixed() : null;
        if (key == null || !Arrays.equals(keyRef, key.getKeyRef()))
            return BINDING_ERROR;
        if ((flags & 0x0C) != 0x0C)
            return UNAUTHORIZED;
        if (settings.protocolVersion < 7) {
            if (Arrays.equals(mac, hash(signed, iv, nonce)))
                return 0;
            return previousNonce != null && Arrays.equals(mac, hash(signed, iv, previousNonce)) ? NONCE_EXPIRED : UNAUTHORIZED;
        }
        if (!Arrays.equals(mac, hash(signed, iv, null)))
            return UNAUTHORIZED;
        return Arrays.equals(sentNonce, nonce) ? 0 : NONCE_EXPIRED;
    }

    private byte[] decrypt(byte[] c) throws IOException, CryptoException {
        MessageReader r = new MessageReader(new ByteArrayInputStream(c));
        r.readSignedByte();
        int flags = r.readUnsignedByte();
        for (int i = 0; i < 3; i++)
            r.readBytes(r.readUInt16() + 4);
        byte[] iv = r.readShortPrefixed();
        if ((flags & 0x10) != 0 && settings.protocolVersion >= 7)
            r.readShortPrefixed();
        byte[] body = r.readShortPrefixed();
        net.dalsalix.crypt.CipherAlgorithm cipher = CryptoAlgorithms.createCipherAlgorithm(key.getCipherAlgorithm());
        cipher.setKey(key.getKey());
        cipher.setIv(iv);
        return cipher.createDecrypter().doFinal(body, 0, body.length);
    }

    private byte[] hash(byte[] data, byte[] iv, byte[] nonce) {
        return CryptoAlgorithms.getHashFunction(key.getHashAlgorithm()).computeHash(key, data, iv, nonce);
    }

    /** Runs one command; signed = it came in a verified container. Returns the Response record payload. */
    private byte[] execute(Command c, boolean signed) throws IOException {
        if (c instanceof GetPublicStateCommand)
            return response(OK, PUBLIC_STATE, encodePublicState(publicState()));
        if (c instanceof GetPushRecordsCommand)
            return pushRecords();
        if (c instanceof GetCustomCommandsDescriptorCommand)
            return response(OK, CUSTOM_COMMANDS, customCommands());
        if (c instanceof GetGroupInfosCommand)
            return groupInfos((GetGroupInfosCommand)c);
        if (c instanceof UploadFileChunkCommand)
            return uploadChunk(((UploadFileChunkCommand)c).getChunk());
        if (c instanceof ExecuteCustomUnauthenticatedCommandCommand)
            return custom("Unauthenticated", (CustomCommand)c, signed);

        // Everything else needs the key, or admin (owner) mode, where commands come unsigned.
        if (!signed && settings.lockMode != 1)
            return response(UNAUTHORIZED, PLAIN, null);
        if (signed && !settings.bound && !(c instanceof RebindCommand))
            return response(BINDING_ERROR, PLAIN, null);
        if (signed && ((settings.validFrom != null && now() < Instant.parse(settings.validFrom).toEpochMilli())
                || (settings.validBefore != null && now() >= Instant.parse(settings.validBefore).toEpochMilli())))
            return response(UNAUTHORIZED_AT_THIS_TIME, PLAIN, null);

        if (c instanceof TriggerLockCommand)
            return trigger(((TriggerLockCommand)c).getCustomData(), signed);
        if (c instanceof SetTimeCommand) {
            settings.clockOffsetMs = ((SetTimeCommand)c).getTime().toDate().getTime() - System.currentTimeMillis();
            return response(OK, PLAIN, null);
        }
        if (c instanceof UnbindCommand) {
            settings.bound = false;
            return response(OK, PLAIN, null);
        }
        if (c instanceof RebindCommand) {
            settings.bound = true;
            byte[] signature = CryptoAlgorithms.getHashFunction(SymmetricKey.HashAlgorithm.HmacSha256)
                    .computeHash(key, net.dalsalix.nfc.Utils.concatBytes(b64(settings.physicalLockId), nonce), null, null);
            byte[] certificate = encodePublicState(publicState());
            return response(OK, REBIND, bytes(w -> {
                w.writeUInt16Prefixed(signature);
                w.writeUInt16Prefixed(certificate);
            }));
        }
        if (c instanceof ChangeAdminModeCommand) {
            ChangeAdminModeCommand cam = (ChangeAdminModeCommand)c;
            if (cam.getOperationType() != 1 || cam.getLockMode() > 1)
                return response(MALFORMED, PLAIN, null);
            settings.lockMode = cam.getLockMode();
            return response(OK, PLAIN, null);
        }
        if (c instanceof DeactivateAdminModeCommand) {
            settings.lockMode = 0;
            return response(OK, PLAIN, null);
        }
        if (c instanceof ExecuteCustomOwnerModeCommandCommand)
            return custom("OwnerMode", (CustomCommand)c, signed);
        if (c instanceof ExecuteCustomSignedCommandCommand)
            return custom(null, (CustomCommand)c, signed);
        if (c instanceof GetAsyncResponseCommand) {
            byte[] answer = pendingAnswers.remove(Base64.getEncoder().encodeToString(((GetAsyncResponseCommand)c).getCorrelator()));
            return answer != null ? answer : response(MALFORMED, PLAIN, null);
        }
        if (c instanceof PrepareFileUploadCommand) {
            byte[] descriptor = ((PrepareFileUploadCommand)c).getFileDescriptor();
            if (descriptor.length != 40)
                return response(MALFORMED, PLAIN, null);
            uploadDescriptor = descriptor;
            upload = new ByteArrayOutputStream();
            return response(OK, PLAIN, null);
        }
        if (c instanceof ActivateFirmwareCommand)
            return activateFirmware(((ActivateFirmwareCommand)c).getFileDescriptor());
        return response(MALFORMED, PLAIN, null);
    }

    private byte[] trigger(byte[] customData, boolean signed) throws IOException {
        if (!settings.assembled)
            return response(NOT_FULLY_ASSEMBLED, PLAIN, null);
        if (settings.jammed)
            return response(JAMMED, PLAIN, null);
        triggerCount++;
        lastTriggerCustomData = customData == null || customData.length == 0 ? null : customData;
        // [flags: 01 custom data, 08 action type][u16-pref custom data][type 1 = DefaultTriggerLock]; the lock hands the custom data back.
        byte[] extra = bytes(w -> {
            w.writeByte((byte)(0x08 | (lastTriggerCustomData != null ? 0x01 : 0)));
            if (lastTriggerCustomData != null)
                w.writeUInt16Prefixed(lastTriggerCustomData);
            w.writeByte((byte)1);
        });
        return maybeAsync(response(OK, TRIGGER, extra), signed);
    }

    /** type: the descriptor type the command must have, null for any (signed custom commands). */
    private byte[] custom(String type, CustomCommand c, boolean signed) throws IOException {
        for (StandInSettings.Lock.CustomCommand d : settings.customCommands) {
            if (d.commandNo == c.getCommandId() && (type == null || type.equals(d.type))) {
                lastCustomCommand = (type == null ? "Signed" : type) + " " + c.getGroupId() + "/" + c.getCommandId();
                lastCustomCommandData = c.getData();
                return maybeAsync(response(OK, PLAIN, null), signed);
            }
        }
        return response(MALFORMED, PLAIN, null);
    }

    /** With asyncResponses set, a signed command is answered with AsyncResponse; GetAsyncResponse fetches the answer. */
    private byte[] maybeAsync(byte[] answer, boolean signed) throws IOException {
        if (!settings.asyncResponses || !signed)
            return answer;
        byte[] correlator = bytes(w -> w.writeUInt16(++nextCorrelator));
        pendingAnswers.put(Base64.getEncoder().encodeToString(correlator), answer);
        return response(ASYNC_RESPONSE, ASYNC, bytes(w -> {
            w.writeByte((byte)0x01);
            w.writeBytePrefixed(correlator);
        }));
    }

    private byte[] pushRecords() throws IOException {
        byte[] record = settings.pushRecords.isEmpty() ? new byte[0] : b64(settings.pushRecords.remove(0));
        // [u16-pref record][flags 04: count follows][u16 records still waiting]
        return response(OK, PUSH_RECORDS, bytes(w -> {
            w.writeUInt16Prefixed(record);
            w.writeByte((byte)0x04);
            w.writeUInt16(settings.pushRecords.size());
        }));
    }

    private byte[] customCommands() {
        return bytes(w -> {
            w.writeByte((byte)1);
            w.writeUInt16(settings.customCommandsSerial);
            w.writeByte((byte)0);
            w.writeList(settings.customCommands, (Action2<StandInSettings.Lock.CustomCommand, MessageWriter, IOException>)(d, dw) -> {
                dw.writeByte((byte)0);
                dw.writeByte((byte)("OwnerMode".equals(d.type) ? 1 : 2));
                dw.writeUInt16(d.commandNo);
                dw.writeBytePrefixed(d.title == null ? null : d.title.getBytes(StandardCharsets.UTF_8));
                dw.writeBytePrefixed(d.description == null ? null : d.description.getBytes(StandardCharsets.UTF_8));
            });
        });
    }

    private byte[] groupInfos(GetGroupInfosCommand g) throws IOException {
        int flags = (g.isIncludeRclSerialNo() ? 0x01 : 0) | (g.isIncludeMembershipSequenceNo() ? 0x02 : 0);
        // Version 2: [02][flags][list of [flags][u16-pref id][u48 rcl serial if 01][u16 membership sequence if 02]]
        return response(OK, GROUPS, bytes(w -> {
            w.writeByte((byte)2);
            w.writeByte((byte)flags);
            w.writeList(settings.groups, (Action2<StandInSettings.Lock.Group, MessageWriter, IOException>)(group, gw) -> {
                gw.writeByte((byte)flags);
                gw.writeUInt16Prefixed(b64(group.id));
                if ((flags & 0x01) != 0)
                    gw.writeUInt48(group.rclSerialNo);
                if ((flags & 0x02) != 0)
                    gw.writeUInt16(group.membershipSequenceNo);
            });
        }));
    }

    private byte[] uploadChunk(byte[] chunk) throws IOException {
        if (upload == null || upload.size() + chunk.length > descriptorField(4))
            return response(MALFORMED, PLAIN, null);
        upload.write(chunk);
        return response(OK, PLAIN, null);
    }

    private byte[] activateFirmware(byte[] descriptor) throws IOException {
        if (upload == null || !Arrays.equals(descriptor, uploadDescriptor))
            return response(NOTHING_TO_DO, PLAIN, null);
        byte[] image = upload.toByteArray();
        if (image.length != descriptorField(4) || !Arrays.equals(sha256(image), Arrays.copyOfRange(descriptor, 8, 40)))
            return response(MALFORMED, PLAIN, null);
        settings.fwVersionInt = descriptorField(0);
        upload = null;
        uploadDescriptor = null;
        return response(OK, PLAIN, null);
    }

    /**
     * A field of the firmware file descriptor this lock takes in PrepareFileUpload and ActivateFirmware: [u32 fwVersionInt]
     * [u32 image size][SHA-256 of the image], little-endian as every TLCP field.
     */
    private long descriptorField(int offset) throws IOException {
        return new MessageReader(new ByteArrayInputStream(uploadDescriptor, offset, 4)).readUInt32();
    }

    private void renewNonce() {
        previousNonce = nonce;
        nonce = new byte[16];
        RANDOM.nextBytes(nonce);
    }

    private Command decodeCommand(byte[] payload) throws ProtocolException {
        return CodecUtils.deserialize(payload, new CommandCodec(settings.protocolVersion));
    }

    private static TapkeyRecord plain(int code, int type, byte[] extra) {
        return new TapkeyRecord(RecordType.Response, response(code, type, extra));
    }

    /** ResponseCodec's envelope, written: [flags: 02 extra present][var type][var code][u16-pref extra]. */
    static byte[] response(int code, int type, byte[] extra) {
        return bytes(w -> {
            w.writeByte((byte)(extra != null ? 0x02 : 0));
            w.writeSignedByte((byte)type);
            w.writeSignedByte((byte)code);
            if (extra != null)
                w.writeUInt16Prefixed(extra);
        });
    }

    private interface Writing {
        void to(MessageWriter w) throws IOException;
    }

    private static byte[] bytes(Writing writing) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try {
            writing.to(new MessageWriter(out));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return out.toByteArray();
    }

    private static byte[] sha256(byte[] data) {
        try {
            return MessageDigest.getInstance("SHA-256").digest(data);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static byte[] b64(String s) {
        return s == null ? null : Base64.getDecoder().decode(s);
    }
}
