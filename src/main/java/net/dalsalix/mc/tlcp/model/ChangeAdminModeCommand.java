package net.dalsalix.mc.tlcp.model;

public class ChangeAdminModeCommand extends Command
{
    private final int operationType;
    private final int lockMode;

    /**
     * @param operationType AdminModeOperationType.getTlcpOperationType().
     * @param lockMode      TkLockMode.getTlcpLockMode(), the mode to move the lock to.
     */
    public ChangeAdminModeCommand(Integer requestId, int operationType, int lockMode)
    {
        super(requestId);
        this.operationType = operationType;
        this.lockMode = lockMode;
    }

    public int getOperationType()
    {
        return operationType;
    }

    public int getLockMode()
    {
        return lockMode;
    }
}
