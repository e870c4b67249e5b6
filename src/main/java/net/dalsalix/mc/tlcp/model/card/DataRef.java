package net.dalsalix.mc.tlcp.model.card;

/**
 * A byte range on a card: in the file fileId of application aid, from offset, length bytes. Absent
 * parts are null (layout: DataRefCodec).
 */
public class DataRef
{
    private final byte[] aid;
    private final Integer fileId;
    private Integer offset;
    private Integer length;

    public DataRef(byte[] aid, Integer fileId, Integer offset, Integer length)
    {
        this.aid = aid;
        this.fileId = fileId;
        this.offset = offset;
        this.length = length;
    }

    public byte[] getAid()
    {
        return aid;
    }

    public Integer getFileId()
    {
        return fileId;
    }

    public Integer getOffset()
    {
        return offset;
    }

    public void setOffset(int offset)
    {
        this.offset = offset;
    }

    public Integer getLength()
    {
        return length;
    }

    public void setLength(int length)
    {
        this.length = length;
    }
}
