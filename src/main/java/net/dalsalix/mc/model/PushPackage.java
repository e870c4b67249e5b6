package net.dalsalix.mc.model;

/**
 * A record the backend wants pushed to a lock, already serialized; sent unchanged.
 */
public class PushPackage
{
    /**
     * The push packages of one lock, as stored (Gson JSON array).
     */
    public static class List extends java.util.ArrayList<PushPackage>
    {
    }

    private byte[] record;

    public byte[] getRecord()
    {
        return record;
    }
}
