package net.dalsalix.mc.tlcp.model;

/**
 * A custom command of the lock's manufacturer that needs no authentication. The lock may answer
 * asynchronously.
 */
public class ExecuteCustomUnauthenticatedCommandCommand extends Command
{
    private final int groupId;
    private final int commandId;
    private final byte[] data;

    public ExecuteCustomUnauthenticatedCommandCommand(Integer requestId, int groupId, int commandId, byte[] data)
    {
        super(requestId);
        this.groupId = groupId;
        this.commandId = commandId;
        this.data = data;
    }

    public int getGroupId()
    {
        return groupId;
    }

    public int getCommandId()
    {
        return commandId;
    }

    public byte[] getData()
    {
        return data;
    }

    @Override
    public boolean isAllowAsyncResponse()
    {
        return true;
    }
}
