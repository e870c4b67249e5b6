package com.zallevo.mobile.events;

import com.zallevo.mobile.model.CommandResult;

import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.TriggerLockCommand;

/**
 * Indicates that the command execution is finished. Contains the result of the command.
 */
public class CommandExecutionEvent extends MobileLibEvent {
    private final String physicalLockId;
    private final CommandResult commandResult;

    protected CommandExecutionEvent(String physicalLockId, CommandResult commandResult) {
        this.physicalLockId = physicalLockId;
        this.commandResult = commandResult;
    }

    /**
     * Chooses the event subclass: TriggerLockCommand results produce a TriggerLockCommandEvent so
     * listeners can filter with is or as. A null result (failed execution) or a null command
     * yields the base type.
     */
    public static CommandExecutionEvent create(String physicalLockId, CommandResult commandResult) {

        Command command = commandResult == null ? null : commandResult.getCommand();
        if (command != null && command instanceof TriggerLockCommand)
            return new TriggerLockCommandEvent(physicalLockId, commandResult);

        return new CommandExecutionEvent(physicalLockId, commandResult);
    }


    /**
     * Result of the command execution.
     */
    public CommandResult getCommandResult() {
        return this.commandResult;
    }

    /**
     * The physical ID of the lock on which the command was executed.
     */
    public String getPhysicalLockId() {
        return this.physicalLockId;
    }

    public boolean success() {
        // Only Ok counts as success; every other result code, or no result, is reported as false.
        return this.commandResult != null && this.commandResult.getCommandResultCode() == CommandResult.CommandResultCode.Ok;
    }
}
