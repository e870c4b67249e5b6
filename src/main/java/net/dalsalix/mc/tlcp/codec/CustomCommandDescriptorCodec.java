/*
 * Decodes a custom command descriptor from a flag byte, a command type byte, a 16-bit command
 * number and two strings with one-byte length prefixes; bit 0 of the flags becomes the
 * descriptor's boolean argument.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor;
import net.dalsalix.mc.tlcp.model.CustomCommandDescriptor.CustomCommandType;

public class CustomCommandDescriptorCodec extends Codec<CustomCommandDescriptor>
{
    private final static int FLAG_1 = (1 << 0);

    private final static Map<Integer, CustomCommandType> commandTypes =
            new HashMap<Integer, CustomCommandType>();

    static
    {
        commandTypes.put(1, CustomCommandType.OwnerMode);
        commandTypes.put(2, CustomCommandType.Unauthenticated);
    }

    @Override
    protected CustomCommandDescriptor decodeBody(MessageReader r, int size) throws ProtocolException, IOException
    {
        int flags = r.readUnsignedByte();

        // Only type codes 1 and 2 map to a type; any other code fails with error 28 before the
        // rest is read.
        CustomCommandType commandType = commandTypes.get(r.readUnsignedByte());

        if (commandType == null)
            throw new ProtocolException(28);

        int commandNo = r.readUInt16();

        // Decoded with the platform default charset, so non-ASCII text can come out differently on
        // different platforms; each string is at most 255 bytes.
        String title = new String(r.readBytePrefixed());
        String description = new String(r.readBytePrefixed());

        return new CustomCommandDescriptor(
                commandType,
                commandNo,
                (flags & FLAG_1) != 0,
                title,
                description);
    }
}
