/*
 * Adapts a JDK java.security.MessageDigest to this package's MessageDigest interface. getInstance
 * looks the algorithm up once, and the returned object forwards reset, update and digest to that
 * single JDK instance, so it carries the JDK object's running state between calls.
 */
package net.dalsalix.crypt;

import java.security.NoSuchAlgorithmException;

public final class MessageDigests
{
    private MessageDigests()
    {
    }

    /**
     * A digest by its JDK name, e.g. "SHA-256".
     */
    public static MessageDigest getInstance(String algorithm) throws CryptoException
    {
        final java.security.MessageDigest digest;

        try
        {
            digest = java.security.MessageDigest.getInstance(algorithm);
        }
        catch (NoSuchAlgorithmException e)
        {
            // An unknown algorithm name is reported as the package's checked CryptoException, with
            // the JDK exception as its cause.
            throw new CryptoException(e);
        }

        return new MessageDigest()
        {
            @Override
            public void reset()
            {
                digest.reset();
            }

            @Override
            public void update(byte[] input)
            {
                digest.update(input);
            }

            @Override
            public byte[] digest(byte[] lastInput)
            {
                // The JDK call feeds lastInput, completes the hash and then resets, so the same
                // object can start a new hash straight away.
                return digest.digest(lastInput);
            }
        };
    }
}
