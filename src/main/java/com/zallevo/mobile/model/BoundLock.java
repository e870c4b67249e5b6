package com.zallevo.mobile.model;

/**
 * A lock as bound to an owner account: its id there, its physical lock id (Base64), its title
 * and its lock type.
 */
public class BoundLock {

    private String boundLockId;
    private String physicalLockId;
    private String title;
    private LockType lockType;

    public String getBoundLockId() {
        return boundLockId;
    }

    public String getPhysicalLockId() {
        return physicalLockId;
    }

    public String getTitle() {
        return title;
    }

    public LockType getLockType() {
        return lockType;
    }
}
