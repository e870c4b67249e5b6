package net.dalsalix.mc.model;

/**
 * Cipher of a {@link SymmetricKey}; Aes is AES-128 (see net.dalsalix.mc.tlcp.crypt.CryptoAlgorithms).
 */
public enum SymmetricCipherAlgorithm
{
    Aes
}
