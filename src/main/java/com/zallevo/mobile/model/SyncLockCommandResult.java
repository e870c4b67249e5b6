package com.zallevo.mobile.model;

import net.dalsalix.mc.model.ValidityError;

/**
 * Outcome of an online bind, sync or unbind through the backend relay.
 */
public class SyncLockCommandResult {

    private final ValidityError status;

    public SyncLockCommandResult(ValidityError status) {
        this.status = status;
    }

    public ValidityError getStatus() {
        return status;
    }
}
