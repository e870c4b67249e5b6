/*
 * Holds one crypt container as mutable state: whether it is signed and encrypted, the
 * key-reference header, the payload and an optional nonce. CryptContainerCodec fills it on decode
 * with the decrypted body and reads it back on encode; the byte arrays are stored and returned as
 * given, not copied.
 */
package net.dalsalix.mc.tlcp.codec;

import net.dalsalix.mc.tlcp.model.Entity;

public class CryptContainer extends Entity
{
    private boolean signed;
    private boolean encrypted;
    private byte[] header;
    private byte[] payload;
    /**
     * Decode always leaves this null; encode writes it after the IV from protocol version 7 and
     * otherwise passes it to the hash computation.
     */
    private byte[] nonce;

    public CryptContainer(boolean signed, boolean encrypted, byte[] header, byte[] payload, byte[] nonce)
    {
        this.signed = signed;
        this.encrypted = encrypted;
        this.header = header;
        this.payload = payload;
        this.nonce = nonce;
    }

    public void setEncrypted(boolean encrypted)
    {
        this.encrypted = encrypted;
    }

    public void setSigned(boolean signed)
    {
        this.signed = signed;
    }

    public boolean isSigned()
    {
        return signed;
    }

    public byte[] getNonce()
    {
        return nonce;
    }

    public byte[] getPayload()
    {
        return payload;
    }

    public void setPayload(byte[] payload)
    {
        this.payload = payload;
    }

    public byte[] getHeader()
    {
        return header;
    }

    public boolean isEncrypted()
    {
        return encrypted;
    }

    public void setHeader(byte[] header)
    {
        this.header = header;
    }

    public void setNonce(byte[] nonce)
    {
        this.nonce = nonce;
    }
}
