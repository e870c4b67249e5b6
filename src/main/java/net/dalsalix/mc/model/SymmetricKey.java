package net.dalsalix.mc.model;

/**
 * A key issued by the backend for one lock, stored with Gson inside CryptArtifacts. keyRef is
 * opaque to the app and goes raw into crypt containers, where it is parsed back by its structure:
 * 3 x {u16 little-endian length, that many bytes, 4 bytes}.
 */
public class SymmetricKey
{
    /**
     * The MAC of a signed crypt container (see net.dalsalix.mc.tlcp.crypt.CryptoAlgorithms).
     */
    public enum HashAlgorithm
    {
        HmacSha256
    }

    private byte[] keyRef;
    private byte[] key;
    private SymmetricCipherAlgorithm cipherAlgorithm;
    private HashAlgorithm hashAlgorithm;

    public SymmetricKey(byte[] keyRef, byte[] key, SymmetricCipherAlgorithm cipherAlgorithm, HashAlgorithm hashAlgorithm)
    {
        this.keyRef = keyRef;
        this.key = key;
        this.cipherAlgorithm = cipherAlgorithm;
        this.hashAlgorithm = hashAlgorithm;
    }

    public byte[] getKeyRef()
    {
        return keyRef;
    }

    /**
     * The raw key bytes, 16 for Aes.
     */
    public byte[] getKey()
    {
        return key;
    }

    public SymmetricCipherAlgorithm getCipherAlgorithm()
    {
        return cipherAlgorithm;
    }

    public HashAlgorithm getHashAlgorithm()
    {
        return hashAlgorithm;
    }
}
