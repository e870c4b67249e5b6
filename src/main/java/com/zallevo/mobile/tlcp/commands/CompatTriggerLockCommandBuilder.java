package com.zallevo.mobile.tlcp.commands;

import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;

/**
 * Builds the plain trigger command every lock understands: a trigger without custom data.
 */
public class CompatTriggerLockCommandBuilder {

    public Command build() {
        return new TriggerLockCommand(null, null);
    }
}
