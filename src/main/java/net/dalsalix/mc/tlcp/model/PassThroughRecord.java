package net.dalsalix.mc.tlcp.model;

/**
 * A record the lock addresses to the backend; the app forwards it unchanged.
 */
public class PassThroughRecord extends Entity
{
    private final RecordType recordType;
    private final byte[] payload;

    public PassThroughRecord(RecordType recordType, byte[] payload)
    {
        this.recordType = recordType;
        this.payload = payload;
    }

    public RecordType getRecordType()
    {
        return recordType;
    }

    public byte[] getPayload()
    {
        return payload;
    }
}
