/*
 * Maps each Command subclass to a one-byte code and its fields on encode, using an instanceof
 * chain, and maps the code back on decode, using a switch. Both directions must agree on the
 * constants and on the order of fields, so a new command needs a constant, an encode branch and a
 * decode case. Decoding restores only the wire fields and passes null as the first constructor
 * argument. An unknown command class fails with code 0, and an unknown code byte fails with code
 * 28.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.ActivateFirmwareCommand;
import net.dalsalix.mc.tlcp.model.ChangeAdminModeCommand;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.DeactivateAdminModeCommand;
import net.dalsalix.mc.tlcp.model.CustomCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomOwnerModeCommandCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomSignedCommandCommand;
import net.dalsalix.mc.tlcp.model.ExecuteCustomUnauthenticatedCommandCommand;
import net.dalsalix.mc.tlcp.model.GetAsyncResponseCommand;
import net.dalsalix.mc.tlcp.model.GetCustomCommandsDescriptorCommand;
import net.dalsalix.mc.tlcp.model.GetGroupInfosCommand;
import net.dalsalix.mc.tlcp.model.GetPublicStateCommand;
import net.dalsalix.mc.tlcp.model.GetPushRecordsCommand;
import net.dalsalix.mc.tlcp.model.PrepareFileUploadCommand;
import net.dalsalix.mc.tlcp.model.RebindCommand;
import net.dalsalix.mc.tlcp.model.SetTimeCommand;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;
import net.dalsalix.mc.tlcp.model.UnbindCommand;
import net.dalsalix.mc.tlcp.model.UploadFileChunkCommand;

/**
 * Payload of a Command record: a command code byte followed by the
 * command's fields, the same for every protocol version:
 * <pre>
 * 01 GetPublicState                  -
 * 02 GetPushRecords                  -
 * 03 TriggerLock (and its Default)   [u16-pref customData]
 * 04 SetTime                         [u48 DateTime]
 * 05 Unbind                          -
 * 06 Rebind                          -
 * 07 ChangeAdminMode                 [u8 operationType][u8 lockMode]
 * 08 DeactivateAdminMode             -
 * 09 GetCustomCommandsDescriptor     -
 * 0A ExecuteCustomOwnerModeCommand   [u16 groupId][u16 commandId][u16-pref data]
 * 0B ExecuteCustomSignedCommand      same
 * 0C ExecuteCustomUnauthenticated    same
 * 0D GetGroupInfos                   [u8 flags: 01 rcl serial no, 02 membership sequence no]
 * 0E GetAsyncResponse                [u16-pref correlator][u16 maxWaitMs]
 * 0F PrepareFileUpload               [u16-pref fileDescriptor]
 * 10 UploadFileChunk                 [u16-pref chunk]
 * 11 ActivateFirmware                [u16-pref fileDescriptor]
 * </pre>
 * Null byte arrays are written with length 0 and read back as empty arrays.
 */
public class CommandCodec extends Codec<Command>
{
    /**
     * These values are the wire codes, written as a single byte, so any change breaks
     * compatibility with the lock.
     */
    private static final int GET_PUBLIC_STATE = 0x01;
    private static final int GET_PUSH_RECORDS = 0x02;
    private static final int TRIGGER_LOCK = 0x03;
    private static final int SET_TIME = 0x04;
    private static final int UNBIND = 0x05;
    private static final int REBIND = 0x06;
    private static final int CHANGE_ADMIN_MODE = 0x07;
    private static final int DEACTIVATE_ADMIN_MODE = 0x08;
    private static final int GET_CUSTOM_COMMANDS_DESCRIPTOR = 0x09;
    private static final int EXECUTE_CUSTOM_OWNER_MODE = 0x0A;
    private static final int EXECUTE_CUSTOM_SIGNED = 0x0B;
    private static final int EXECUTE_CUSTOM_UNAUTHENTICATED = 0x0C;
    private static final int GET_GROUP_INFOS = 0x0D;
    private static final int GET_ASYNC_RESPONSE = 0x0E;
    private static final int PREPARE_FILE_UPLOAD = 0x0F;
    private static final int UPLOAD_FILE_CHUNK = 0x10;
    private static final int ACTIVATE_FIRMWARE = 0x11;

    /**
     * @param protocolVersion The lock's protocol version; the layout does not depend on it.
     */
    public CommandCodec(int protocolVersion)
    {
    }

    @Override
    protected void encodeBody(MessageWriter w, Command c, int size) throws ProtocolException, IOException
    {
        // Branches are tested in order, so a class that matches more than one instanceof is
        // encoded by the first that matches.
        if (c instanceof GetPublicStateCommand)
            w.writeByte((byte)GET_PUBLIC_STATE);
        else if (c instanceof GetPushRecordsCommand)
            w.writeByte((byte)GET_PUSH_RECORDS);
        else if (c instanceof TriggerLockCommand)
        {
            w.writeByte((byte)TRIGGER_LOCK);
            // For example, customData {AA, BB} gives the code byte 03, a two-byte length of 2,
            // then AA BB: five bytes in all.
            w.writeUInt16Prefixed(((TriggerLockCommand)c).getCustomData());
        }
        else if (c instanceof SetTimeCommand)
        {
            w.writeByte((byte)SET_TIME);
            w.writeDateTime(((SetTimeCommand)c).getTime());
        }
        else if (c instanceof UnbindCommand)
            w.writeByte((byte)UNBIND);
        else if (c instanceof RebindCommand)
            w.writeByte((byte)REBIND);
        else if (c instanceof ChangeAdminModeCommand)
        {
            ChangeAdminModeCommand cam = (ChangeAdminModeCommand)c;
            w.writeByte((byte)CHANGE_ADMIN_MODE);
            // The casts keep only the low 8 bits, so operationType and lockMode round-trip only
            // within 0..255; 0x105 would be written as 05.
            w.writeByte((byte)cam.getOperationType());
            w.writeByte((byte)cam.getLockMode());
        }
        else if (c instanceof DeactivateAdminModeCommand)
            w.writeByte((byte)DEACTIVATE_ADMIN_MODE);
        else if (c instanceof GetCustomCommandsDescriptorCommand)
            w.writeByte((byte)GET_CUSTOM_COMMANDS_DESCRIPTOR);
        else if (c instanceof CustomCommand)
        {
            CustomCommand cc = (CustomCommand)c;
            // Any CustomCommand that is neither the owner-mode nor the signed subclass is sent
            // with code 0C, as unauthenticated.
            int code = c instanceof ExecuteCustomOwnerModeCommandCommand ? EXECUTE_CUSTOM_OWNER_MODE
                    : c instanceof ExecuteCustomSignedCommandCommand ? EXECUTE_CUSTOM_SIGNED : EXECUTE_CUSTOM_UNAUTHENTICATED;
            writeCustomCommand(w, code, cc.getGroupId(), cc.getCommandId(), cc.getData());
        }
        else if (c instanceof GetGroupInfosCommand)
        {
            GetGroupInfosCommand g = (GetGroupInfosCommand)c;
            w.writeByte((byte)GET_GROUP_INFOS);
            // Both flags set gives 0x03, only the membership sequence number gives 0x02, and
            // neither gives 0x00.
            w.writeByte((byte)((g.isIncludeRclSerialNo() ? 0x01 : 0) | (g.isIncludeMembershipSequenceNo() ? 0x02 : 0)));
        }
        else if (c instanceof GetAsyncResponseCommand)
        {
            GetAsyncResponseCommand g = (GetAsyncResponseCommand)c;
            w.writeByte((byte)GET_ASYNC_RESPONSE);
            w.writeUInt16Prefixed(g.getCorrelator());
            // maxWaitMs is written as a u16, so only values from 0 to 65535 round-trip.
            w.writeUInt16(g.getMaxWaitMs());
        }
        else if (c instanceof PrepareFileUploadCommand)
        {
            w.writeByte((byte)PREPARE_FILE_UPLOAD);
            w.writeUInt16Prefixed(((PrepareFileUploadCommand)c).getFileDescriptor());
        }
        else if (c instanceof UploadFileChunkCommand)
        {
            w.writeByte((byte)UPLOAD_FILE_CHUNK);
            w.writeUInt16Prefixed(((UploadFileChunkCommand)c).getChunk());
        }
        else if (c instanceof ActivateFirmwareCommand)
        {
            w.writeByte((byte)ACTIVATE_FIRMWARE);
            w.writeUInt16Prefixed(((ActivateFirmwareCommand)c).getFileDescriptor());
        }
        else
            throw new ProtocolException(0, "Unknown command " + c.getClass().getName());
    }

    /**
     * Shared by codes 0A to 0C, which differ only in the code byte and so decode with the same
     * field reads.
     */
    private static void writeCustomCommand(MessageWriter w, int code, int groupId, int commandId, byte[] data) throws IOException
    {
        w.writeByte((byte)code);
        w.writeUInt16(groupId);
        w.writeUInt16(commandId);
        w.writeUInt16Prefixed(data);
    }

    @Override
    protected Command decodeBody(MessageReader r, int size) throws ProtocolException, IOException
    {
        // The code is read unsigned, 0..255; an empty or truncated input ends as ProtocolException
        // 28 through Codec.decode.
        int code = r.readUnsignedByte();

        switch (code)
        {
            case GET_PUBLIC_STATE:
                // Every decoded command gets null as its first constructor argument; only the
                // fields on the wire are restored.
                return new GetPublicStateCommand(null);
            case GET_PUSH_RECORDS:
                return new GetPushRecordsCommand(null);
            case TRIGGER_LOCK:
                return new TriggerLockCommand(null, r.readShortPrefixed());
            case SET_TIME:
                return new SetTimeCommand(null, r.readDateTime());
            case UNBIND:
                return new UnbindCommand(null);
            case REBIND:
                return new RebindCommand(null);
            case CHANGE_ADMIN_MODE:
                // Java evaluates arguments left to right, so the first byte read becomes
                // operationType and the second lockMode, matching the encode order.
                return new ChangeAdminModeCommand(null, r.readUnsignedByte(), r.readUnsignedByte());
            case DEACTIVATE_ADMIN_MODE:
                return new DeactivateAdminModeCommand(null);
            case GET_CUSTOM_COMMANDS_DESCRIPTOR:
                return new GetCustomCommandsDescriptorCommand(null);
            case EXECUTE_CUSTOM_OWNER_MODE:
                // Left-to-right evaluation reads groupId, then commandId, then the data, in the
                // order writeCustomCommand wrote them.
                return new ExecuteCustomOwnerModeCommandCommand(null, r.readUInt16(), r.readUInt16(), r.readShortPrefixed());
            case EXECUTE_CUSTOM_SIGNED:
                return new ExecuteCustomSignedCommandCommand(null, r.readUInt16(), r.readUInt16(), r.readShortPrefixed());
            case EXECUTE_CUSTOM_UNAUTHENTICATED:
                return new ExecuteCustomUnauthenticatedCommandCommand(null, r.readUInt16(), r.readUInt16(), r.readShortPrefixed());
            case GET_GROUP_INFOS:
                int flags = r.readUnsignedByte();
                // Bits other than 0x01 and 0x02 are ignored, so 0xFF decodes as both flags set and
                // re-encodes as 0x03.
                return new GetGroupInfosCommand(null, (flags & 0x01) != 0, (flags & 0x02) != 0);
            case GET_ASYNC_RESPONSE:
                // The correlator is read before maxWaitMs, as they were written.
                return new GetAsyncResponseCommand(null, r.readShortPrefixed(), r.readUInt16());
            case PREPARE_FILE_UPLOAD:
                return new PrepareFileUploadCommand(null, r.readShortPrefixed());
            case UPLOAD_FILE_CHUNK:
                return new UploadFileChunkCommand(null, r.readShortPrefixed());
            case ACTIVATE_FIRMWARE:
                return new ActivateFirmwareCommand(null, r.readShortPrefixed());
            default:
                // Code 00 and every code from 12 to FF end here.
                throw new ProtocolException(28, "Unknown command code " + code);
        }
    }
}
