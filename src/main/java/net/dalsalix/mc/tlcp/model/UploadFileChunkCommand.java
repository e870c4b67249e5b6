package net.dalsalix.mc.tlcp.model;

/**
 * The next chunk of the file announced by PrepareFileUploadCommand.
 */
public class UploadFileChunkCommand extends Command
{
    private final byte[] chunk;

    public UploadFileChunkCommand(Integer requestId, byte[] chunk)
    {
        super(requestId);
        this.chunk = chunk;
    }

    public byte[] getChunk()
    {
        return chunk;
    }
}
