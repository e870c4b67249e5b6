package net.dalsalix.mc.tlcp.model;

/**
 * Extra data (response type 9) of an answer that is not ready yet: the command's result is
 * fetched with GetAsyncResponseCommand(null, getCorrelator(), waitMs).
 */
public class AsyncResponseData
{
    private final byte[] data;
    private final Integer requestId;

    /**
     * @param data      The lock's handle for the pending answer.
     * @param requestId The lock's request id, 0 if it sent none.
     */
    public AsyncResponseData(byte[] data, Integer requestId)
    {
        this.data = data;
        this.requestId = requestId;
    }

    /**
     * The lock's handle for the pending answer (the data bytes).
     */
    public byte[] getCorrelator()
    {
        return data;
    }
}
