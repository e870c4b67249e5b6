package net.dalsalix.mc.tlcp.model.card;

import java.util.List;

/**
 * A card's master file: its crypt artifacts per lock (layout: MasterFileCodec).
 */
public class MasterFile
{
    private final List<LockCryptArtifacts> cryptArtifacts;

    public MasterFile(List<LockCryptArtifacts> cryptArtifacts)
    {
        this.cryptArtifacts = cryptArtifacts;
    }

    public List<LockCryptArtifacts> getCryptArtifacts()
    {
        return cryptArtifacts;
    }
}
