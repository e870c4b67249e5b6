/*
 * Pins the binary layouts of the lock protocol codecs by decoding hand-written hex, checking the
 * decoded fields and encoding back to the same bytes. Multi-byte integers in these samples are
 * little-endian, as the decoded values show: E803 reads as 1000. CodecUtils pairs a codec with a
 * byte array or stream in every case. The crypt container cases use a real AES key with
 * HMAC-SHA256, found through STORE by its key reference, and check the output with the platform's
 * own Cipher and Mac.
 */
package net.dalsalix.mc.tlcp.codec;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.zallevo.mobile.model.PermissionDetails;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;
import net.dalsalix.mc.tlcp.CertificateStore;
import net.dalsalix.mc.tlcp.codec.card.MasterFileCodec;
import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.*;
import net.dalsalix.mc.tlcp.model.card.LockCryptArtifacts;
import net.dalsalix.mc.tlcp.model.card.MasterFile;
import net.dalsalix.nfc.Utils;

import org.junit.Test;

import standin.StandInLock;

public class TlcpCodecsTest {

    /** A worked example: version 32, id 01020304, 1000 ms, rcl 5, bound, manufacturer 0x77, firmware 0x010203. */
    static final String PUBLIC_STATE = "60 0400 01020304 2000 E80300000000 05000000 0000 03 7700 03020100";
    /**
     * Twenty-four bytes long; this is the 24 in the container length sum below, and STORE matches
     * it byte for byte.
     */
    static final byte[] KEY_REF = hex("0200A0B0 01000000 0200A1B1 02000000 0200A2B2 03000000");
    static final SymmetricKey KEY = new SymmetricKey(KEY_REF, hex("000102030405060708090A0B0C0D0E0F"),
            SymmetricCipherAlgorithm.Aes, SymmetricKey.HashAlgorithm.HmacSha256);
    /**
     * Gives KEY only for an equal reference and null for any other, which lets a changed or
     * unknown reference be told apart from a bad MAC.
     */
    static final CertificateStore STORE = ref -> Arrays.equals(ref, KEY_REF) ? KEY : null;

    /**
     * Spaces are only visual grouping; with an odd digit count the length is halved down, so the
     * last digit is ignored.
     */
    static byte[] hex(String s) {
        s = s.replace(" ", "");
        byte[] b = new byte[s.length() / 2];
        for (int i = 0; i < b.length; i++)
            b[i] = (byte)Integer.parseInt(s.substring(2 * i, 2 * i + 2), 16);
        return b;
    }

    @Test
    public void messageAndRecordRoundTripByteExact() throws Exception {
        // A command record, then a response record relating to record 5 (flag 0x80, context 01, number).
        byte[] bytes = hex("02 01 0300 010203 82 01 05 0200 0909");
        // Traced: 02 is the record count, 01 the Command ordinal with u16 length 0300 and three
        // payload bytes, and 82 is the Response ordinal 2 with 0x80 set.
        TapkeyMessage message = CodecUtils.deserialize(bytes, new TapkeyMessageCodec());
        TapkeyRecord response = message.getRecords().get(1);
        assertEquals(RecordType.Command, message.getRecords().get(0).getRecordType());
        assertEquals(RecordType.Response, response.getRecordType());
        assertEquals(Integer.valueOf(5), response.getRelatesToRecordNo());
        assertArrayEquals(hex("0909"), response.getPayload());
        // Encoding the decoded message must reproduce every byte, including the relation fields of
        // the response.
        assertArrayEquals(bytes, CodecUtils.SerializeMessage(message));
        assertArrayEquals(hex("82 01 05 0200 0909"), CodecUtils.SerializeRecord(response));
        // readRecord reads one record straight from a stream, with no record count in front of it.
        assertArrayEquals(hex("82 01 05 0200 0909"), CodecUtils.SerializeRecord(
                TapkeyMessageCodec.readRecord(new MessageReader(new ByteArrayInputStream(hex("82 01 05 0200 0909"))))));

        // 128 records: the count is the var-int 80 80.
        List<TapkeyRecord> many = new ArrayList<>(Collections.nCopies(128, new TapkeyRecord(RecordType.PassThrough, new byte[0])));
        byte[] encoded = CodecUtils.SerializeMessage(new TapkeyMessage(many));
        // After the count, 08 is the PassThrough ordinal and 0000 the empty payload length of the
        // first record.
        assertArrayEquals(hex("8080 080000"), Arrays.copyOf(encoded, 5));
        assertEquals(128, CodecUtils.deserialize(encoded, new TapkeyMessageCodec()).getRecords().size());

        // A byte-prefixed block of 200 bytes: its length is one raw byte on both sides.
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // 200 is above 127, so this fails if the length byte is read back as a signed Java byte.
        new MessageWriter(out).writeBytePrefixed(new byte[200]);
        assertEquals(200, new MessageReader(new ByteArrayInputStream(out.toByteArray())).readBytePrefixed().length);

        // A master file whose artifact bytes before the entries block outgrow a stream buffer.
        MasterFile file = new MasterFile(Collections.singletonList(new LockCryptArtifacts(hex("01"), Collections.singletonList(new byte[10000]))));
        MasterFileCodec codec = new MasterFileCodec(MasterFileCodec.VERSION_2);
        // The chain reaches the one artifact of the one lock entry; only its length is compared.
        assertEquals(10000, codec.decode(new ByteArrayInputStream(CodecUtils.Serialize(codec, file))).getCryptArtifacts().get(0).getCryptArtifacts().get(0).length);
    }

    @Test
    public void publicStateRoundTripByteExact() throws Exception {
        // In the worked example 0400 is the id length, 2000 the version 32, the six bytes
        // E80300000000 the time 1000, 05000000 the rcl serial, 7700 the manufacturer and 03020100
        // the firmware 0x010203.
        PublicState s = CodecUtils.deserialize(hex(PUBLIC_STATE), new PublicStateCodec());
        assertArrayEquals(hex("01020304"), s.getId());
        assertEquals(32, s.getProtocolVersion());
        assertEquals(1000, s.getNow().getMillisSince2000());
        assertEquals(Long.valueOf(5), s.getRevocationListSerialNumber());
        assertTrue(s.isBound());
        assertEquals(Integer.valueOf(0x77), s.getManufacturerId());
        assertEquals(Long.valueOf(0x010203), s.getFwVersionInt());
        // Encoding the decoded state back must give the input, so no field is dropped or reordered
        // on either path.
        assertArrayEquals(hex(PUBLIC_STATE), StandInLock.encodePublicState(s));

        // Below version 32: admin mode in flag 0x04, a u16-prefixed model name (flag 0x08), one push record (flag 0x01).
        byte[] old = hex("0D 0200 AABB 0900 010000000000 00000000 02 0200 4142");
        PublicState o = CodecUtils.deserialize(old, new PublicStateCodec());
        assertEquals(1, o.getLockMode());
        assertEquals(2, o.getNofPushRecords());
        assertEquals("AB", o.getModelName());
        // The older layout carries no rcl serial, so the getter yields null rather than zero.
        assertNull(o.getRevocationListSerialNumber());
        assertArrayEquals(old, StandInLock.encodePublicState(o));
    }

    /**
     * Wraps extraHex in the smallest response envelope so each extra-data decoder can be tested
     * alone: flags 2 (extra only), the type, code 1, then the extra's length as a little-endian
     * u16.
     */
    private static Object extra(int type, String extraHex) throws Exception {
        byte[] extra = hex(extraHex);
        byte[] response = Utils.concatBytes(new byte[] {2, (byte)type, 1, (byte)extra.length, (byte)(extra.length >> 8)}, extra);
        return CodecUtils.deserialize(response, new ResponseCodec()).getExtraData();
    }

    @Test
    public void responseCodecDecodesEachType() throws Exception {
        // Envelope: flags 03 (apdu and extra), type 3, code 10.
        Response r = CodecUtils.deserialize(hex("03 03 0A 0100 90 0200 AABB"), new ResponseCodec());
        assertEquals(10, r.getResponseCode());
        assertArrayEquals(hex("90"), r.getApduData());
        assertArrayEquals(hex("AABB"), (byte[])r.getExtraData());
        assertNull(CodecUtils.deserialize(hex("00 01 09"), new ResponseCodec()).getExtraData());
        // Type 0 returns the extra as raw bytes, as type 3 does above.
        assertArrayEquals(hex("CC"), (byte[])extra(0, "CC"));

        // Two u16-prefixed fields in order: the signature 5151, then the certificate C1.
        RebindCommand.ResponseData rebind = (RebindCommand.ResponseData)extra(2, "0200 5151 0100 C1");
        assertArrayEquals(hex("5151"), rebind.getTamSignature());
        assertArrayEquals(hex("C1"), rebind.getEndpointCertificate());

        GetPushRecordsCommand.ResponseData push = (GetPushRecordsCommand.ResponseData)extra(4, "0400 08010044 04 0200");
        assertTrue(push.isHasMore());
        assertArrayEquals(hex("08010044"), push.getRecord());
        // An empty record followed by 00 reads as no more records.
        assertFalse(((GetPushRecordsCommand.ResponseData)extra(4, "0000 00")).isHasMore());

        assertArrayEquals(hex("01020304"), ((PublicState)extra(5, PUBLIC_STATE)).getId());

        GetCustomCommandsDescriptorCommand.ResponseData commands = (GetCustomCommandsDescriptorCommand.ResponseData)extra(6,
                "01 0700 00 02 01 01 0300 02 5431 01 44 00 02 0400 00 00");
        // 0700 is the serial 7; the title "T1" and description "D" appear as 5431 and 44 behind
        // the one-byte lengths 02 and 01.
        assertEquals(7, commands.getCommandsSerial());
        CustomCommandDescriptor first = commands.getCommands().get(0);
        assertEquals(CustomCommandDescriptor.CustomCommandType.OwnerMode, first.getType());
        assertEquals(3, first.getCommandNo());
        assertTrue(first.isFlag0());
        assertEquals("T1", first.getTitle());
        assertEquals("D", first.getDescription());
        assertEquals(CustomCommandDescriptor.CustomCommandType.Unauthenticated, commands.getCommands().get(1).getType());

        // Custom data CAFE, type 2 (temporary unlock) with details [skipped byte][u16 duration].
        TriggerLockCommand.ResponseData trigger = (TriggerLockCommand.ResponseData)extra(7, "19 0200 CAFE 02 03 00 1027");
        assertArrayEquals(hex("CAFE"), trigger.getCustomData());
        assertEquals(PermissionDetails.TriggerLockActionTypes.TemporaryUnlock, trigger.getActionType());
        // 1027 is 0x2710, the 10000 this duration check expects.
        assertEquals(10000, ((TriggerLockCommand.ResponseData.TemporaryUnlockActionDetails)trigger.getActionDetails()).getDuration());
        // The first byte differs from the one above only in bit 0x01, and with it clear no custom
        // data is read; action type 03 gives permanent unlock details ending at time 1000.
        TriggerLockCommand.ResponseData permanent = (TriggerLockCommand.ResponseData)extra(7, "18 03 07 01 E80300000000");
        assertNull(permanent.getCustomData());
        assertEquals(1000, ((TriggerLockCommand.ResponseData.PermanentUnlockActionDetails)permanent.getActionDetails()).getEnd().getMillisSince2000());

        GetGroupInfosCommand.ResponseData.GroupInfo v2 = ((GetGroupInfosCommand.ResponseData)extra(8,
                "02 03 01 03 0100 AA 050000000000 0200")).getGroupInfos().get(0);
        assertArrayEquals(hex("AA"), v2.getId());
        assertEquals(Long.valueOf(5), v2.getRclSerialNo());
        assertEquals(Integer.valueOf(2), v2.getMembershipSequenceNo());
        GetGroupInfosCommand.ResponseData.GroupInfo v1 = ((GetGroupInfosCommand.ResponseData)extra(8,
                "01 00 01 0100 BB 060000000000")).getGroupInfos().get(0);
        assertEquals(Long.valueOf(6), v1.getRclSerialNo());
        assertNull(v1.getMembershipSequenceNo());

        assertArrayEquals(hex("CC"), ((AsyncResponseData)extra(9, "11 0700 01 CC")).getCorrelator());

        // An error answer of a parsed type carries no extra; an unknown trigger action type has no details.
        assertNull(CodecUtils.deserialize(hex("00 05 01"), new ResponseCodec()).getExtraData());
        // Action type 09 is not known, so the details come back null instead of raising an error.
        assertNull(((TriggerLockCommand.ResponseData)extra(7, "18 09 01 00")).getActionDetails());
        try {
            // Type 0x0A has no decoder, so decoding fails with protocol code 28 even though no
            // extra follows.
            CodecUtils.deserialize(hex("00 0A 00"), new ResponseCodec());
            fail("decoded an unknown response type");
        } catch (ProtocolException e) {
            assertEquals(28, e.getCode());
        }
    }

    /**
     * Encodes at protocol version 32 and checks that decoding and encoding again gives the same
     * bytes, so every layout pin below is also a round trip.
     */
    private static byte[] command(Command c) throws Exception {
        byte[] bytes = CodecUtils.Serialize(new CommandCodec(32), c);
        assertArrayEquals(bytes, CodecUtils.Serialize(new CommandCodec(32), CodecUtils.deserialize(bytes, new CommandCodec(32))));
        return bytes;
    }

    /** The wire layouts of RecordType, CommandCodec, AuthRefCodec, ControlEventCodec, CryptoAlgorithms. */
    @Test
    public void wireLayoutsArePinned() throws Exception {
        // Records encode their type by ordinal (01 Command, 02 Response, 08 PassThrough above), so
        // reordering this enum would change the bytes on the wire.
        assertEquals("[Message, Command, Response, CryptContainer, AuthRef, ControlEvent, PublicState, SessionNonce, PassThrough]",
                Arrays.toString(RecordType.values()));

        // Each command starts with its one-byte code; those without parameters are the code alone.
        assertArrayEquals(hex("01"), command(new GetPublicStateCommand(null)));
        assertArrayEquals(hex("02"), command(new GetPushRecordsCommand(null)));
        assertArrayEquals(hex("03 0200 CAFE"), command(new DefaultTriggerLockCommand(null, hex("CAFE"))));
        // 0x0102030405 goes out as six little-endian bytes, the highest one zero.
        assertArrayEquals(hex("04 050403020100"), command(new SetTimeCommand(null, new TkDateTime(0x0102030405L))));
        assertArrayEquals(hex("07 01 01"), command(new ChangeAdminModeCommand(null, 1, 1)));
        assertArrayEquals(hex("0B 0100 0200 0100 AA"), command(new ExecuteCustomSignedCommandCommand(null, 1, 2, hex("AA"))));
        assertArrayEquals(hex("0D 03"), command(new GetGroupInfosCommand(null, true, true)));
        // The u16-prefixed correlator, then 1000 as the u16 E803.
        assertArrayEquals(hex("0E 0100 CC E803"), command(new GetAsyncResponseCommand(null, hex("CC"), 1000)));
        assertArrayEquals(hex("10 0200 F0F1"), command(new UploadFileChunkCommand(null, hex("F0F1"))));
        assertArrayEquals(hex("11 0100 F0"), command(new ActivateFirmwareCommand(null, hex("F0"))));

        // A u16-prefixed id followed by a four-byte little-endian max command time; the all-zero
        // time below decodes as null, not 0.
        assertArrayEquals(hex("0200 AABB E8030000"), CodecUtils.Serialize(new AuthRefCodec(), new AuthRef(hex("AABB"), 1000)));
        assertNull(CodecUtils.deserialize(hex("0000 00000000"), new AuthRefCodec()).getMaxCommandTime());
        assertArrayEquals(hex("01"), CodecUtils.Serialize(new ControlEventCodec(),
                new ControlEvent(ControlEvent.EventType.UserInteractionCompletedUnauthorized)));

        // Container at version 7 with a nonce: 01 1E keyRef [IV] [nonce] [AES-128/CBC/PKCS5 body] [HMAC-SHA256 of all bytes before].
        byte[] c = CodecUtils.Serialize(new CryptContainerCodec(STORE, 7), new CryptContainer(true, true, KEY_REF, hex("42"), hex("ABCD")));
        // Header 2, key ref 24, prefixed IV 2+16, prefixed nonce 2+2, prefixed ciphertext 2+16
        // (one byte padded to a full block), prefixed MAC 2+32.
        assertEquals(2 + 24 + 18 + 4 + 18 + 34, c.length);
        assertArrayEquals(Utils.concatBytes(hex("01 1E"), KEY_REF, hex("1000")), Arrays.copyOf(c, 28));
        // The IV is not pinned; it is taken from the output and used to decrypt the body.
        byte[] iv = Arrays.copyOfRange(c, 28, 44);
        assertArrayEquals(hex("0200 ABCD 1000"), Arrays.copyOfRange(c, 44, 50));
        Cipher aes = Cipher.getInstance("AES/CBC/PKCS5Padding");
        aes.init(Cipher.DECRYPT_MODE, new SecretKeySpec(KEY.getKey(), "AES"), new IvParameterSpec(iv));
        assertArrayEquals(hex("42"), aes.doFinal(Arrays.copyOfRange(c, 50, 66)));
        Mac mac = Mac.getInstance("HmacSHA256");
        mac.init(new SecretKeySpec(KEY.getKey(), "HmacSHA256"));
        // The 2000 before the MAC is its own u16 length prefix of 32.
        assertArrayEquals(Utils.concatBytes(hex("2000"), mac.doFinal(Arrays.copyOf(c, 66))), Arrays.copyOfRange(c, 66, 100));
    }

    @Test
    public void cryptContainerVerifiesAndDecryptsAndRefusesAChangedMac() throws Exception {
        // At version 32 the container round-trips with a null nonce.
        byte[] c = CodecUtils.Serialize(new CryptContainerCodec(STORE, 32), new CryptContainer(true, true, KEY_REF, hex("0102030405"), null));
        CryptContainer decoded = CodecUtils.deserialize(c, new CryptContainerCodec(STORE, 32));
        assertTrue(decoded.isSigned() && decoded.isEncrypted());
        assertArrayEquals(KEY_REF, decoded.getHeader());
        assertArrayEquals(hex("0102030405"), decoded.getPayload());
        // A store that knows no key for the reference makes the decode return null instead of
        // throwing.
        assertNull(CodecUtils.deserialize(c, new CryptContainerCodec(ref -> null, 32)));

        // Flipping one bit in the last MAC byte must fail verification with protocol code 2.
        c[c.length - 1] ^= 1;
        try {
            CodecUtils.deserialize(c, new CryptContainerCodec(STORE, 32));
            fail("changed MAC accepted");
        } catch (ProtocolException e) {
            assertEquals(2, e.getCode());
        }
    }
}
