/*
 * Supplies the cipher and MAC for crypt containers. Callers pick an implementation by enum through
 * createCipherAlgorithm and getHashFunction and draw an IV with generateIv. They then set the key
 * and IV on the returned CipherAlgorithm before asking for an encrypter or decrypter. Each
 * transform wraps its own initialized Cipher and runs one doFinal per call. Checked JCA errors
 * surface as CryptoException on the cipher path and as IllegalStateException on the hash path.
 */
package net.dalsalix.mc.tlcp.crypt;

import java.security.GeneralSecurityException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.Mac;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

import net.dalsalix.crypt.CipherAlgorithm;
import net.dalsalix.crypt.CryptoException;
import net.dalsalix.crypt.CryptoTransform;
import net.dalsalix.mc.model.SymmetricCipherAlgorithm;
import net.dalsalix.mc.model.SymmetricKey;

/**
 * The algorithms behind crypt containers and the relay, AES with 16-byte keys
 * and IVs: Aes = AES in CBC mode with PKCS#5 padding (javax.crypto
 * "AES/CBC/PKCS5Padding"), a fresh IV of 16 SecureRandom bytes, and HmacSha256 = HMAC-SHA256 keyed
 * with SymmetricKey.getKey() over the data, then over the nonce when one is given (the IV is
 * already part of the hashed container bytes).
 */
public final class CryptoAlgorithms
{
    /**
     * One generator shared by every generateIv call, created once when the class loads.
     */
    private static final SecureRandom RANDOM = new SecureRandom();

    private CryptoAlgorithms()
    {
    }

    /**
     * The MAC of a signed crypt container.
     */
    public interface HashFunction
    {
        /**
         * @param nonce Hashed after data when not null.
         */
        byte[] computeHash(SymmetricKey key, byte[] data, byte[] iv, byte[] nonce);
    }

    /**
     * Builds a new Mac on each call, so the shared function object keeps no state between calls;
     * the iv argument is not fed in.
     */
    private static final HashFunction HMAC_SHA256 = (key, data, iv, nonce) -> {
        try
        {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(key.getKey(), "HmacSHA256"));
            mac.update(data);

            if (nonce != null)
                mac.update(nonce);

            return mac.doFinal();
        }
        catch (GeneralSecurityException e)
        {
            // The interface declares no checked exception, so JCA failures become unchecked here.
            throw new IllegalStateException(e);
        }
    };

    public static CipherAlgorithm createCipherAlgorithm(SymmetricCipherAlgorithm algorithm)
    {
        switch (algorithm)
        {
            case Aes:
                return new JdkCipherAlgorithm("AES", "AES/CBC/PKCS5Padding");
            default:
                throw new IllegalArgumentException("Unsupported cipher " + algorithm);
        }
    }

    public static byte[] generateIv(SymmetricCipherAlgorithm algorithm)
    {
        // The algorithm argument is not consulted; every call returns 16 new random bytes, the AES
        // block size.
        byte[] iv = new byte[16];
        RANDOM.nextBytes(iv);
        return iv;
    }

    public static HashFunction getHashFunction(SymmetricKey.HashAlgorithm algorithm)
    {
        switch (algorithm)
        {
            case HmacSha256:
                return HMAC_SHA256;
            default:
                throw new IllegalArgumentException("Unsupported hash " + algorithm);
        }
    }

    private static class JdkCipherAlgorithm implements CipherAlgorithm
    {
        private final String keyAlgorithm;
        private final String transformation;
        /**
         * Set later through setKey and setIv and held by reference, not copied; both must be set
         * before create runs.
         */
        private byte[] key;
        private byte[] iv;

        JdkCipherAlgorithm(String keyAlgorithm, String transformation)
        {
            this.keyAlgorithm = keyAlgorithm;
            this.transformation = transformation;
        }

        @Override
        public void setKey(byte[] key)
        {
            this.key = key;
        }

        @Override
        public void setIv(byte[] iv)
        {
            this.iv = iv;
        }

        @Override
        public CryptoTransform createEncrypter() throws CryptoException
        {
            return create(Cipher.ENCRYPT_MODE);
        }

        @Override
        public CryptoTransform createDecrypter() throws CryptoException
        {
            return create(Cipher.DECRYPT_MODE);
        }

        private CryptoTransform create(int mode) throws CryptoException
        {
            final Cipher cipher;

            // A null or empty key makes SecretKeySpec throw IllegalArgumentException, which is why
            // that type is caught alongside the JCA errors.
            try
            {
                cipher = Cipher.getInstance(transformation);
                cipher.init(mode, new SecretKeySpec(key, keyAlgorithm), new IvParameterSpec(iv));
            }
            catch (GeneralSecurityException | IllegalArgumentException e)
            {
                throw new CryptoException(e);
            }

            // Each transform owns the Cipher made above, so later setKey or setIv calls leave it
            // unchanged; doFinal resets the cipher, so the transform can be applied again with the
            // same key and IV.
            return (in, offset, length) -> {
                try
                {
                    return cipher.doFinal(in, offset, length);
                }
                catch (GeneralSecurityException e)
                {
                    throw new CryptoException(e);
                }
            };
        }
    }
}
