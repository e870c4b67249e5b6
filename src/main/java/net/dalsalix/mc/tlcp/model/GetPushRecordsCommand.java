package net.dalsalix.mc.tlcp.model;

/**
 * Asks the lock for its next completed push record.
 */
public class GetPushRecordsCommand extends Command
{
    public GetPushRecordsCommand(Integer requestId)
    {
        super(requestId);
    }

    /**
     * Extra data of the answer (response type 4).
     */
    public static class ResponseData
    {
        private final boolean hasMore;
        private final byte[] record;

        /**
         * @param hasMore Whether the lock holds more completed push records.
         * @param record  One whole serialized record, read with TapkeyMessageCodec.readRecord.
         */
        public ResponseData(boolean hasMore, byte[] record)
        {
            this.hasMore = hasMore;
            this.record = record;
        }

        public boolean isHasMore()
        {
            return hasMore;
        }

        public byte[] getRecord()
        {
            return record;
        }
    }
}
