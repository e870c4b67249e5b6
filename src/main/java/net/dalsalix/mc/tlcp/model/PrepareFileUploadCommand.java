package net.dalsalix.mc.tlcp.model;

/**
 * Announces a file upload (e.g. firmware); the chunks follow as UploadFileChunkCommands.
 */
public class PrepareFileUploadCommand extends Command
{
    private final byte[] fileDescriptor;

    public PrepareFileUploadCommand(Integer requestId, byte[] fileDescriptor)
    {
        super(requestId);
        this.fileDescriptor = fileDescriptor;
    }

    public byte[] getFileDescriptor()
    {
        return fileDescriptor;
    }
}
