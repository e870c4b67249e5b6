package net.dalsalix.mc.tlcp.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.dalsalix.mc.tlcp.ProtocolException;

/**
 * Base of the TLCP codecs. The stream forms wrap a MessageReader or MessageWriter and call the body
 * forms; a subclass overrides whichever level it needs. The base reads and writes no prefix of its
 * own. I/O failures, including truncated input, become ProtocolException code 28.
 */
public abstract class Codec<T>
{
    public T decode(InputStream input) throws ProtocolException
    {
        try
        {
            return decode(new MessageReader(input), 0);
        }
        catch (IOException e)
        {
            throw new ProtocolException(28, e);
        }
    }

    /**
     * @param size Not used by any codec; callers pass 0.
     */
    protected T decode(MessageReader r, int size) throws ProtocolException, IOException
    {
        return decodeBody(r, size);
    }

    protected T decodeBody(MessageReader r, int size) throws ProtocolException, IOException
    {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not decode.");
    }

    public void encode(OutputStream output, T entity) throws ProtocolException
    {
        try
        {
            encodeBody(new MessageWriter(output), entity, 0);
        }
        catch (IOException e)
        {
            throw new ProtocolException(28, e);
        }
    }

    protected void encodeBody(MessageWriter w, T entity, int size) throws ProtocolException, IOException
    {
        throw new UnsupportedOperationException(getClass().getSimpleName() + " does not encode.");
    }
}
