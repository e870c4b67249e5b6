package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;

import net.dalsalix.mc.tlcp.ProtocolException;
import net.dalsalix.mc.tlcp.model.ControlEvent;

/**
 * Payload of a ControlEvent record: one byte, the ordinal of the
 * EventType (00 completed, 01 completed unauthorized, 02 completed with error).
 */
public class ControlEventCodec extends Codec<ControlEvent>
{
    @Override
    protected void encodeBody(MessageWriter w, ControlEvent entity, int size) throws ProtocolException, IOException
    {
        w.writeByte((byte)entity.getEventType().ordinal());
    }

    @Override
    protected ControlEvent decodeBody(MessageReader r, int size) throws ProtocolException, IOException
    {
        int type = r.readUnsignedByte();
        ControlEvent.EventType[] types = ControlEvent.EventType.values();

        if (type >= types.length)
            throw new ProtocolException(28, "Unknown control event " + type);

        return new ControlEvent(types[type]);
    }
}
