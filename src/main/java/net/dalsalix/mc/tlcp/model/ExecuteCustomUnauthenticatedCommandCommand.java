package net.dalsalix.mc.tlcp.model;

/**
 * A custom command of the lock's manufacturer that needs no authentication.
 */
public class ExecuteCustomUnauthenticatedCommandCommand extends CustomCommand
{
    public ExecuteCustomUnauthenticatedCommandCommand(Integer requestId, int groupId, int commandId, byte[] data)
    {
        super(requestId, groupId, commandId, data);
    }
}
