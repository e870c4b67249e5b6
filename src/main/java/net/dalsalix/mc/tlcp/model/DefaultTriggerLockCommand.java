package net.dalsalix.mc.tlcp.model;

/**
 * The trigger the SDK sends by default (built by DefaultTriggerLockCommandBuilder); on the wire it
 * is a TriggerLockCommand.
 */
public class DefaultTriggerLockCommand extends TriggerLockCommand
{
    public DefaultTriggerLockCommand(Integer requestId, byte[] customData)
    {
        super(requestId, customData);
    }
}
