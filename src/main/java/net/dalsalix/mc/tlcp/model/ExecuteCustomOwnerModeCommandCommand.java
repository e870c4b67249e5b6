package net.dalsalix.mc.tlcp.model;

/**
 * A custom command of the lock's manufacturer, for owner (admin) mode.
 */
public class ExecuteCustomOwnerModeCommandCommand extends CustomCommand
{
    public ExecuteCustomOwnerModeCommandCommand(Integer requestId, int groupId, int commandId, byte[] data)
    {
        super(requestId, groupId, commandId, data);
    }
}
