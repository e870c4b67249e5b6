package net.dalsalix.mc.tlcp.model;

/**
 * Limits how long a command may take, for the key with the given key reference; travels with the
 * command inside the crypt container (layout: net.dalsalix.mc.tlcp.codec.AuthRefCodec).
 */
public class AuthRef extends Entity
{
    private final byte[] keyRef;
    private final Integer maxCommandTime;

    public AuthRef(byte[] keyRef, Integer maxCommandTime)
    {
        this.keyRef = keyRef;
        this.maxCommandTime = maxCommandTime;
    }

    public byte[] getKeyRef()
    {
        return keyRef;
    }

    public Integer getMaxCommandTime()
    {
        return maxCommandTime;
    }
}
