package net.dalsalix.mc.tlcp.model;

/**
 * One record of a TLCP message. A record without type holds an already serialized record as its
 * payload and is written as is.
 */
public class TapkeyRecord extends Entity
{
    private final RecordType recordType;
    private final Integer relatesToRecordNo;
    private final byte[] payload;

    public TapkeyRecord(RecordType recordType, byte[] payload)
    {
        this(recordType, null, payload);
    }

    public TapkeyRecord(RecordType recordType, Integer relatesToRecordNo, byte[] payload)
    {
        this.recordType = recordType;
        this.relatesToRecordNo = relatesToRecordNo;
        this.payload = payload;
    }

    public RecordType getRecordType()
    {
        return recordType;
    }

    public Integer getRelatesToRecordNo()
    {
        return relatesToRecordNo;
    }

    public byte[] getPayload()
    {
        return payload;
    }
}
