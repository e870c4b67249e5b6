package net.dalsalix.mc.model;

/**
 * The mode a lock runs in, with its TLCP value as the lock reports it in its public state
 * (1 = admin/owner mode, in which commands go unsigned).
 */
public enum TkLockMode
{
    Normal(0),
    Admin(1);

    private final int tlcpLockMode;

    TkLockMode(int tlcpLockMode)
    {
        this.tlcpLockMode = tlcpLockMode;
    }

    public int getTlcpLockMode()
    {
        return tlcpLockMode;
    }
}
