package net.dalsalix.mc.tlcp.model;

/**
 * Activates the firmware uploaded for the given file descriptor.
 */
public class ActivateFirmwareCommand extends Command
{
    private final byte[] fileDescriptor;

    public ActivateFirmwareCommand(Integer requestId, byte[] fileDescriptor)
    {
        super(requestId);
        this.fileDescriptor = fileDescriptor;
    }

    public byte[] getFileDescriptor()
    {
        return fileDescriptor;
    }
}
