package net.dalsalix.crypt;

/**
 * A hash over data fed in parts; digest completes it and starts over.
 */
public interface MessageDigest
{
    void reset();

    void update(byte[] input);

    byte[] digest(byte[] lastInput);
}
