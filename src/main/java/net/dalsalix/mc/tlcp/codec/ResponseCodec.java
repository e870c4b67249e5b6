/*
 * Decodes a response envelope: a flags byte, a response type byte, an error code byte, then an
 * optional short-prefixed APDU block and an optional short-prefixed extra block, chosen by flag
 * bits 0x01 and 0x02. The type byte selects a shared ResponseDecoder whose parser, if it has one,
 * turns the extra bytes into a model object; otherwise the raw extra array is kept. Each parser
 * reads only through its own reader over the extra array, so a parser cannot consume bytes of the
 * outer stream. The result is a Response holding the error code, the APDU bytes and the decoded
 * data.
 */
package net.dalsalix.mc.tlcp.codec;

import com.zallevo.mobile.model.PermissionDetails;
import com.zallevo.mobile.utils.Func1;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.AsyncResponseData;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetGroupInfosCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PublicState;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.Response;
import net.dalsalix.mc.tlcp.model.TkDateTime;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.utils.Log;

public class ResponseCodec extends Codec<Response> {

    private static final String LOG_TAG = "p";

    /**
     * Envelope bits tested in decode: 0x01 means an APDU block follows the error code, and 0x02
     * means an extra block follows that.
     */
    private static final int FLAG_HAS_APDU_DATA = 0x01;
    private static final int FLAG_HAS_EXTRA = 0x02;
    private static final int FLAG_HAS_TIME = 0x01;
    private static final int FLAG_HAS_DETAILS = 0x04;

    // Group info flags.
    private static final int FLAG_GROUP_RCL_SERIAL_NO = 0x01;
    private static final int FLAG_GROUP_MEMBERSHIP_SEQUENCE_NO = 0x02;
    /**
     * Covers every bit except the RCL serial number and membership sequence number bits; any of
     * these bits set makes parseGroupInfos throw.
     */
    private static final int GROUP_FLAGS_MASK = 0xFC;

    private static final int FLAG_PUSH_COUNT = 0x10;
    private static final int FLAG_PUSH_ACTIVE = 0x01;

    private static final int FLAG_REBIND_DATA = 0x01;

    private static final int FLAG_TRIGGER_DATA = 0x02;
    private static final int FLAG_TRIGGER_TYPE = 0x04;
    private static final int FLAG_TRIGGER_DETAILS = 0x08;
    private static final int FLAG_TRIGGER_EXTRA = 0x10;

    /**
     * Bit in the permanent unlock details flags byte saying that a date-time end follows.
     */
    private static final int FLAG_PERMANENT_UNLOCK_END = 0x01;

    /**
     * The low nibble of the first byte is a format version that must be 1, and bit 0x10 says a
     * 16-bit request id follows; without it the id is 0. The payload is then read as a
     * byte-prefixed array. For example 0x11 gives version 1 with an id, 0x01 gives id 0, and 0x02
     * throws.
     */
    private static AsyncResponseData parseAsyncResponse(byte[] extra) throws IOException {

        MessageReader extraReader = new MessageReader(new ByteArrayInputStream(extra));

        int flags = extraReader.readUnsignedByte();

        if ((flags & 0x0F) != 0x01) {
            throw new IOException("unexpected version");
        }

        Integer requestId = (flags & 0x10) != 0
                ? extraReader.readUInt16()
                : 0;

        byte[] data = extraReader.readBytePrefixed();

        return new AsyncResponseData(data, requestId);
    }

    private static GetCustomCommandsDescriptorCommand.ResponseData parseCustomCommands(byte[] extra) throws IOException {

        MessageReader extraReader = new MessageReader(new ByteArrayInputStream(extra));

        // The outer flags byte must be exactly 1 and the inner flags byte exactly 0; anything else
        // throws before the list is read.
        if (extraReader.readUnsignedByte() != 1) {
            throw new IOException("unexpected outer flags");
        }

        int commandsSerial = extraReader.readUInt16();

        if (extraReader.readUnsignedByte() != 0) {
            throw new IOException("unexpected inner flags");
        }

        // Each list element is decoded by a fresh CustomCommandDescriptorCodec, and its
        // ProtocolException is rewrapped as IOException so it leaves through this method's
        // declared exception type.
        List<CustomCommandDescriptor> commands = extraReader.readList(CustomCommandDescriptor.class, r -> {
            try {
                return new CustomCommandDescriptorCodec().decode(r, 0);
            } catch (final ProtocolException pe) {
                throw new IOException(pe);
            }
        });

        return new GetCustomCommandsDescriptorCommand.ResponseData(commandsSerial, commands);
    }

    /**
     * Version 1 requires outer flags 0, and every group carries only an RCL serial number. Version
     * 2 allows the low two outer bits and reads a flags byte per group. Any other version throws.
     */
    private static GetGroupInfosCommand.ResponseData parseGroupInfos(byte[] extra) throws IOException {

        MessageReader extraReader = new MessageReader(new ByteArrayInputStream(extra));

        final int outerVersion = extraReader.readUnsignedByte();
        int outerFlags = extraReader.readUnsignedByte();

        switch (outerVersion) {
            case 1:
                if (outerFlags != 0) {
                    throw new IOException("unexpected inner flags");
                }
                break;
            case 2:
                // In version 2 only the low two bits may be set, so outer flags 0x03 pass and 0x04
                // throws.
                if ((outerFlags & GROUP_FLAGS_MASK) != 0) {
                    throw new IOException("unexpected inner flags");
                }
                break;
            default:
                throw new IOException("unexpected version");
        }

        List<GetGroupInfosCommand.ResponseData.GroupInfo> groupInfos = extraReader.readList(GetGroupInfosCommand.ResponseData.GroupInfo.class, r -> {
            // Version 1 entries have no flags byte, so they are treated as having only the
            // RCL serial number field.
            int groupFlags = outerVersion < 2
                    ? FLAG_GROUP_RCL_SERIAL_NO
                    : extraReader.readUnsignedByte();

            // A version 1 entry always passes this check, since its flags are fixed at the RCL
            // serial number bit.
            if ((groupFlags & GROUP_FLAGS_MASK) != 0) {
                throw new IOException("unexpected group flags");
            }

            byte[] groupId = extraReader.readShortPrefixed();
            // Each field is read only if its bit is set. Wire order is id, 48-bit RCL serial number,
            // 16-bit membership sequence number. A version 2 group with flags 0 yields null for both.
            Long rclSerialNo = (groupFlags & FLAG_GROUP_RCL_SERIAL_NO) != 0 ? extraReader.readUInt48() : null;
            Integer membershipSequenceNo = ((groupFlags & FLAG_GROUP_MEMBERSHIP_SEQUENCE_NO) != 0) ? extraReader.readUInt16() : null;

            return new GetGroupInfosCommand.ResponseData.GroupInfo(groupId, rclSerialNo, membershipSequenceNo);
        });

        return new GetGroupInfosCommand.ResponseData(groupInfos);
    }

    /**
     * Hands the whole extra array to PublicStateCodec and rewraps its ProtocolException as
     * IOException.
     */
    private static PublicState parsePublicState(byte[] extra) throws IOException {
        try {
            return CodecUtils.deserialize(extra, new PublicStateCodec());
        } catch (ProtocolException pe) {
            throw new IOException(pe);
        }
    }

    private static GetPushRecordsCommand.ResponseData parsePushRecords(byte[] extra) throws IOException {

        // decode only calls parsers with non-null extra, so this branch is reached for an empty
        // array; the response then carries null data.
        if (extra == null || extra.length == 0) {
            Log.i(LOG_TAG, "GetPushRecords response contained empty extra data");
            return null;
        }

        MessageReader extraReader = new MessageReader(new ByteArrayInputStream(extra));

        byte[] recordData = extraReader.readShortPrefixed();

        // Bit 0x04 means a 16-bit count follows; without it the count is 1 when bit 0x01 is set
        // and 0 otherwise. Only count > 0 reaches the result. For example flags 0x01 give true,
        // 0x00 give false, and 0x05 with a stored count of 0 give false.
        int flags = extraReader.readUnsignedByte();
        boolean isActiveChanged = (flags & FLAG_PUSH_ACTIVE) != 0;
        int count = (flags & 0x04) != 0
                ? extraReader.readUInt16()
                : isActiveChanged ? 1 : 0;

        return new GetPushRecordsCommand.ResponseData(count > 0, recordData);
    }

    /**
     * Two short-prefixed fields in fixed order: the signature first, then the endpoint
     * certificate.
     */
    private static RebindCommand.ResponseData parseRebind(byte[] extra) throws IOException {

        MessageReader extraReader = new MessageReader(new ByteArrayInputStream(extra));

        byte[] tamSignature = extraReader.readShortPrefixed();
        byte[] endpointCertificate = extraReader.readShortPrefixed();

        return new RebindCommand.ResponseData(tamSignature, endpointCertificate);
    }

    /**
     * Maps wire type values 1 to 5 to action types; any other value looks up null, which leaves
     * the type null and skips the details block.
     */
    private static final Map<Integer, PermissionDetails.TriggerLockActionTypes> TRIGGER_LOCK_TYPES = new HashMap<>();

    static {
        TRIGGER_LOCK_TYPES.put(1, PermissionDetails.TriggerLockActionTypes.DefaultTriggerLock);
        TRIGGER_LOCK_TYPES.put(2, PermissionDetails.TriggerLockActionTypes.TemporaryUnlock);
        TRIGGER_LOCK_TYPES.put(3, PermissionDetails.TriggerLockActionTypes.PermanentUnlock);
        TRIGGER_LOCK_TYPES.put(4, PermissionDetails.TriggerLockActionTypes.PermanentLock);
        TRIGGER_LOCK_TYPES.put(5, PermissionDetails.TriggerLockActionTypes.PermanentToggle);
    }

    private static TriggerLockCommand.ResponseData parseTriggerLock(byte[] extra) throws IOException {

        ByteArrayInputStream extraStream = new ByteArrayInputStream(extra);
        MessageReader extraReader = new MessageReader(extraStream);

        int flags = extraReader.readUnsignedByte();
        byte[] triggerData = null;
        PermissionDetails.TriggerLockActionTypes triggerType = null;
        TriggerLockCommand.ResponseData.TriggerLockActionDetails details = null;

        // Bits of the flags byte, checked in wire order: 0x01 short-prefixed trigger data, 0x02
        // and 0x04 one byte each, 0x08 a type byte, and 0x10 a details block that is only looked
        // at together with 0x08. For example flags 0x19 read trigger data, a type byte and, for a
        // known type, the details block.
        if ((flags & 0x01) != 0) {
            triggerData = extraReader.readShortPrefixed();
        }
        // The bytes behind flags 0x02 and 0x04 are read and ignored.
        if ((flags & 0x02) != 0) {
            extraReader.readUnsignedByte();
        }
        if ((flags & 0x04) != 0) {
            extraReader.readUnsignedByte();
        }
        if ((flags & 0x08) != 0) {
            int type = extraReader.readUnsignedByte();
            triggerType = TRIGGER_LOCK_TYPES.get(type);
            // Details are read only when a known type is present. They come as a byte-prefixed block
            // with its own reader, so bytes a parser leaves unread cannot shift anything after the
            // block.
            if ((flags & 0x10) != 0 && triggerType != null) {
                byte[] detailsRaw = extraReader.readBytePrefixed();
                ByteArrayInputStream detailsStream = new ByteArrayInputStream(detailsRaw);
                MessageReader detailsReader = new MessageReader(detailsStream);
                switch (triggerType) {
                    case TemporaryUnlock:
                        // The first details byte of a temporary unlock is read and dropped; the
                        // 16-bit value after it becomes the duration.
                        detailsReader.readUnsignedByte();
                        int duration = detailsReader.readUInt16();
                        details = new TriggerLockCommand.ResponseData.TemporaryUnlockActionDetails(duration);
                        break;
                    case PermanentUnlock:
                    case PermanentToggle:
                        // Permanent unlock and toggle share one layout: a flags byte, then a
                        // date-time end only when bit 0x01 is set, so end stays null otherwise.
                        int detailsFlags = detailsReader.readUnsignedByte();
                        TkDateTime end = null;
                        if ((detailsFlags & FLAG_PERMANENT_UNLOCK_END) != 0) {
                            end = detailsReader.readDateTime();
                        }
                        details = new TriggerLockCommand.ResponseData.PermanentUnlockActionDetails(end);
                        break;
                    // Default trigger lock and permanent lock have their details block read but
                    // produce no details object.
                    default:
                }
            }
        }

        return new TriggerLockCommand.ResponseData(triggerData, triggerType, details);
    }

    @Override
    protected Response decode(MessageReader reader, int countByte) throws ProtocolException, IOException {

        int envelopeFlags = reader.readUnsignedByte();
        // The type byte is read signed, so values 0x80 and above arrive negative and, like any
        // value outside 0 to 9, find no decoder and raise protocol error 28.
        ResponseDecoder dec = ResponseDecoder.forType(reader.readSignedByte());
        if (dec == null)
            throw new ProtocolException(28, "Unknown response type");
        // The error code is read signed and cast back to a byte for the Response, so its bit
        // pattern is kept unchanged.
        int errorCode = reader.readSignedByte();

        // For example envelope flags 0x02 skip the APDU block and read only the extra block, while
        // 0x03 read the APDU block first, then extra.
        byte[] apduData = (envelopeFlags & FLAG_HAS_APDU_DATA) != 0
                ? reader.readShortPrefixed()
                : null;
        final byte[] extra = (envelopeFlags & FLAG_HAS_EXTRA) != 0
                ? reader.readShortPrefixed()
                : null;

        // Types without a parser, and answers without extra, return the raw extra unchanged, which
        // may be null.
        Object data = dec.getDecoder() == null || extra == null
                ? extra
                : dec.getDecoder().invoke(extra);

        return new Response((byte) errorCode, apduData, data);
    }

    /**
     * Pairs a response type with an optional parser for the extra block. Instances are static
     * singletons shared by all decodes and hold only a final parser reference. Types 0, 1 and 3
     * carry no parser, so their extra stays raw, whereas type 9 runs parseAsyncResponse.
     */
    public static class ResponseDecoder {

        private static final ResponseDecoder NONE_DECODER = new ResponseDecoder();
        private static final ResponseDecoder ASYNC_DECODER = new ResponseDecoder();
        private static final ResponseDecoder REBIND_DECODER = new ResponseDecoder(ResponseCodec::parseRebind);
        private static final ResponseDecoder PLAIN_DECODER = new ResponseDecoder();
        private static final ResponseDecoder PUSH_DECODER = new ResponseDecoder(ResponseCodec::parsePushRecords);
        private static final ResponseDecoder STATE_DECODER = new ResponseDecoder(ResponseCodec::parsePublicState);
        private static final ResponseDecoder GROUP_DECODER = new ResponseDecoder(ResponseCodec::parseGroupInfos);
        private static final ResponseDecoder ASYNC_RAW_DECODER = new ResponseDecoder(ResponseCodec::parseAsyncResponse);
        private static final ResponseDecoder COMMANDS_DECODER = new ResponseDecoder(ResponseCodec::parseCustomCommands);
        private static final ResponseDecoder TRIGGER_DECODER = new ResponseDecoder(ResponseCodec::parseTriggerLock);

        /**
         * Parser applied to the extra bytes; null means decode passes the raw extra through.
         */
        final Func1<byte[], ?, IOException> decoder;

        private ResponseDecoder() {
            this(null);
        }

        private ResponseDecoder(Func1<byte[], ?, IOException> decoder) {
            this.decoder = decoder;
        }

        public Func1<byte[], ?, IOException> getDecoder() {
            return this.decoder;
        }

        /**
         * Returns null for any type outside 0 to 9, which decode turns into a ProtocolException.
         */
        public static ResponseDecoder forType(final int type) {
            switch (type) {
                case 0:
                    return NONE_DECODER;
                case 1:
                    return ASYNC_DECODER;
                case 2:
                    return REBIND_DECODER;
                case 3:
                    return PLAIN_DECODER;
                case 4:
                    return PUSH_DECODER;
                case 5:
                    return STATE_DECODER;
                case 6:
                    return COMMANDS_DECODER;
                case 7:
                    return TRIGGER_DECODER;
                case 8:
                    return GROUP_DECODER;
                case 9:
                    return ASYNC_RAW_DECODER;
                default:
                    return null;
            }
        }
    }
}
