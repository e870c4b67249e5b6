package net.dalsalix.mc.tlcp.model;

/**
 * A custom command of the lock's manufacturer: a command of a group, with its data. The
 * subclasses say how it is sent. The lock may answer asynchronously.
 */
public abstract class CustomCommand extends Command
{
    private final int groupId;
    private final int commandId;
    private final byte[] data;

    protected CustomCommand(Integer requestId, int groupId, int commandId, byte[] data)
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
