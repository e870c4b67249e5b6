package net.dalsalix.crypt;

/**
 * A cipher or digest could not be set up or failed on its input.
 */
public class CryptoException extends Exception
{
    public CryptoException(Throwable cause)
    {
        super(cause);
    }
}
