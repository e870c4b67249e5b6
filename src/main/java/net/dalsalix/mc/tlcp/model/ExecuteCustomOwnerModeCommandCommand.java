package net.dalsalix.mc.tlcp.model;

/**
 * A custom command of the lock's manufacturer, for owner (admin) mode. The lock may answer
 * asynchronously.
 */
public class ExecuteCustomOwnerModeCommandCommand extends Command
{
    private final int groupId;
    private final int commandId;
    private final byte[] data;

    public ExecuteCustomOwnerModeCommandCommand(Integer requestId, int groupId, int commandId, byte[] data)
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
