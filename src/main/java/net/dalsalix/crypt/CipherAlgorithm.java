package net.dalsalix.crypt;

/**
 * A symmetric cipher; key and IV are set before a transform is created.
 */
public interface CipherAlgorithm
{
    void setKey(byte[] key);

    void setIv(byte[] iv);

    CryptoTransform createEncrypter() throws CryptoException;

    CryptoTransform createDecrypter() throws CryptoException;
}
