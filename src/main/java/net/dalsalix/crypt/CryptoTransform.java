package net.dalsalix.crypt;

/**
 * One encryption or decryption pass of a {@link CipherAlgorithm}.
 */
public interface CryptoTransform
{
    byte[] doFinal(byte[] in, int offset, int length) throws CryptoException;
}
