package net.dalsalix.mc.tlcp;

import net.dalsalix.mc.model.SymmetricKey;

/**
 * Finds the key for the encoded key reference of a crypt container.
 */
public interface CertificateStore
{
    /**
     * @return The key whose key reference equals keyRefEncoded byte for byte, or null if unknown.
     */
    SymmetricKey readSymmetricKey(byte[] keyRefEncoded);
}
