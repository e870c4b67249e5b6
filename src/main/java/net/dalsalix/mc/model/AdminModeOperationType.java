package net.dalsalix.mc.model;

/**
 * Operation of a ChangeAdminModeCommand. On the wire, Activate is sent as 1.
 */
public enum AdminModeOperationType
{
    Activate(1);

    private final int tlcpOperationType;

    AdminModeOperationType(int tlcpOperationType)
    {
        this.tlcpOperationType = tlcpOperationType;
    }

    public int getTlcpOperationType()
    {
        return tlcpOperationType;
    }
}
