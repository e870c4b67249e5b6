package com.zallevo.mobile.tlcp.commands;

import net.dalsalix.mc.tlcp.model.DefaultTriggerLockCommand;

/**
 * Builds the command that triggers a lock the default way, optionally with custom data for the lock.
 */
public class DefaultTriggerLockCommandBuilder {

    private byte[] customCommandData;

    public DefaultTriggerLockCommandBuilder setCustomCommandData(byte[] customCommandData) {
        this.customCommandData = customCommandData;
        return this;
    }

    public DefaultTriggerLockCommand build() {
        return new DefaultTriggerLockCommand(null, customCommandData);
    }
}
