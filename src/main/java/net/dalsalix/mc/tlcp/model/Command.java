package net.dalsalix.mc.tlcp.model;

/**
 * Base of all TLCP commands; the payload of a Command record is written by
 * net.dalsalix.mc.tlcp.codec.CommandCodec.
 */
public abstract class Command extends Entity
{
    /**
     * @param requestId An id for matching the lock's async answers to this request. Every caller
     *                  passes null, and no command layout carries it.
     */
    protected Command(Integer requestId)
    {
    }

    /**
     * @return true or false if the command runs only in (or only outside) admin mode, null if in
     * either.
     */
    public Boolean getRequiresAdminMode()
    {
        return null;
    }

    /**
     * @return Whether the lock may answer with AsyncResponseData, to be polled with
     * GetAsyncResponseCommand.
     */
    public boolean isAllowAsyncResponse()
    {
        return false;
    }
}
