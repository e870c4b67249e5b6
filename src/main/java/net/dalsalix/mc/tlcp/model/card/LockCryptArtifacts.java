package net.dalsalix.mc.tlcp.model.card;

import java.util.List;

/**
 * The crypt artifacts a card holds for one lock.
 */
public class LockCryptArtifacts
{
    private final byte[] lockId;
    private final List<byte[]> cryptArtifacts;

    /**
     * @param lockId Null for artifacts not tied to one lock.
     */
    public LockCryptArtifacts(byte[] lockId, List<byte[]> cryptArtifacts)
    {
        this.lockId = lockId;
        this.cryptArtifacts = cryptArtifacts;
    }

    public byte[] getLockId()
    {
        return lockId;
    }

    public List<byte[]> getCryptArtifacts()
    {
        return cryptArtifacts;
    }
}
