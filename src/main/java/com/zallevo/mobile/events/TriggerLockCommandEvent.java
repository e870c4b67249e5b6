/*
 * CommandExecutionEvent subtype for TriggerLockCommand results, so listeners can select them by
 * type.
 */
package com.zallevo.mobile.events;

import com.zallevo.mobile.model.CommandResult;

public class TriggerLockCommandEvent extends CommandExecutionEvent {
    public TriggerLockCommandEvent(String physicalLockId, CommandResult commandResult) {
        super(physicalLockId, commandResult);
    }
}
