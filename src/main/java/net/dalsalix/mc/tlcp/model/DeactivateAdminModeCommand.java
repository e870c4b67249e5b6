/*
 * A command with no fields of its own: only its class identifies the request.
 */
package net.dalsalix.mc.tlcp.model;

public class DeactivateAdminModeCommand extends Command
{
    public DeactivateAdminModeCommand(Integer requestId)
    {
        super(requestId);
    }
}
