package net.dalsalix.mc.tlcp.model;

/**
 * Polls the lock for the answer to an earlier command that was answered with AsyncResponseData.
 */
public class GetAsyncResponseCommand extends Command
{
    private final byte[] correlator;
    private final int maxWaitMs;

    /**
     * @param correlator AsyncResponseData.getCorrelator() of the pending answer.
     * @param maxWaitMs  How long the lock may wait for the answer before replying, in ms.
     */
    public GetAsyncResponseCommand(Integer requestId, byte[] correlator, int maxWaitMs)
    {
        super(requestId);
        this.correlator = correlator;
        this.maxWaitMs = maxWaitMs;
    }

    public byte[] getCorrelator()
    {
        return correlator;
    }

    public int getMaxWaitMs()
    {
        return maxWaitMs;
    }
}
