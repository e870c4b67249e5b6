package net.dalsalix.mc.tlcp;

/**
 * A TLCP message, record or container that cannot be built or read. Codes used: 0 generic, 2
 * signature invalid, 27 unsupported container version, 28 malformed input or I/O failure, 29
 * container without signature, encryption or digest.
 */
public class ProtocolException extends Exception
{
    private final int code;

    public ProtocolException(int code)
    {
        super("Protocol error " + code + ".");
        this.code = code;
    }

    public ProtocolException(int code, String msg)
    {
        super(msg);
        this.code = code;
    }

    public ProtocolException(int code, Throwable cause)
    {
        super("Protocol error " + code + ".", cause);
        this.code = code;
    }

    public int getCode()
    {
        return code;
    }
}
