/*
 * A Command with no payload beyond the request id passed to its base.
 */
package net.dalsalix.mc.tlcp.model;

public class UnbindCommand extends Command
{
    public UnbindCommand(Integer requestId)
    {
        super(requestId);
    }
}
