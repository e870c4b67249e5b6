/*
 * Command carrying a single TkDateTime value, held unchanged for the encoder to read.
 */
package net.dalsalix.mc.tlcp.model;

public class SetTimeCommand extends Command
{
    private final TkDateTime time;

    public SetTimeCommand(Integer requestId, TkDateTime time)
    {
        super(requestId);
        this.time = time;
    }

    public TkDateTime getTime()
    {
        return time;
    }
}
