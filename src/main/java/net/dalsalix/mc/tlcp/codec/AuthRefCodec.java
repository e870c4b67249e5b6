/*
 * Encodes and decodes an AuthRef's key reference and its optional maximum command time, writing a
 * null time as 0.
 */
package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.AuthRef;

/**
 * Payload of an AuthRef record: [u16-prefixed keyRef][u32
 * maxCommandTime], where 0 stands for none.
 */
public class AuthRefCodec extends Codec<AuthRef>
{
    @Override
    protected void encodeBody(MessageWriter w, AuthRef entity, int size) throws ProtocolException, IOException
    {
        w.writeUInt16Prefixed(entity.getKeyRef());
        w.writeUInt32(entity.getMaxCommandTime() == null ? 0 : entity.getMaxCommandTime());
    }

    @Override
    protected AuthRef decodeBody(MessageReader r, int size) throws ProtocolException, IOException
    {
        byte[] keyRef = r.readShortPrefixed();
        long maxCommandTime = r.readUInt32();

        // A u32 of 0 decodes as null, so an AuthRef encoded with a time of 0 reads back with no
        // time.
        return new AuthRef(keyRef, maxCommandTime == 0 ? null : (int)maxCommandTime);
    }
}
