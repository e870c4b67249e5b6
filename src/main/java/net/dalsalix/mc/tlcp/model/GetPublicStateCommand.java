package net.dalsalix.mc.tlcp.model;

/**
 * Asks for the lock's public state; the lock answers with a Response whose extra data is a
 * PublicState.
 */
public class GetPublicStateCommand extends Command
{
    public GetPublicStateCommand(Integer requestId)
    {
        super(requestId);
    }
}
