package net.dalsalix.mc.tlcp.model;

/**
 * A custom command of the lock's manufacturer, sent signed.
 */
public class ExecuteCustomSignedCommandCommand extends CustomCommand
{
    public ExecuteCustomSignedCommandCommand(Integer requestId, int groupId, int commandId, byte[] data)
    {
        super(requestId, groupId, commandId, data);
    }
}
