package net.dalsalix.mc.manager;

import com.zallevo.mobile.model.CommandResult;

import net.dalsalix.mc.model.InternalUser;
import net.dalsalix.mc.tlcp.model.Command;

/**
 * A command could not be run to its end for a user; carries the result codes to report.
 */
public class CommandExecutionException extends Exception
{
    private final InternalUser user;
    private final CommandResult.CommandResultCode commandResultCode;
    private final CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCode;
    private final Command command;

    /**
     * @param user              the user whose key was used, or null
     * @param commandResultCode the overall code, or null to derive it from the user's code
     */
    public CommandExecutionException(
            InternalUser user,
            CommandResult.CommandResultCode commandResultCode,
            CommandResult.UserCommandResult.UserCommandResultCode userCommandResultCode,
            Command command)
    {
        super("Command execution failed: " + (commandResultCode != null ? commandResultCode : userCommandResultCode));
        this.user = user;
        this.commandResultCode = commandResultCode;
        this.userCommandResultCode = userCommandResultCode;
        this.command = command;
    }

    public InternalUser getUser()
    {
        return user;
    }

    public CommandResult.CommandResultCode getCommandResultCode()
    {
        return commandResultCode;
    }

    public CommandResult.UserCommandResult.UserCommandResultCode getUserCommandResultCode()
    {
        return userCommandResultCode;
    }

    public Command getCommand()
    {
        return command;
    }
}
