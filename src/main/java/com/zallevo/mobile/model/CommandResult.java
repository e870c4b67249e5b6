/*
 * Carries the result of one lock interaction: every field is final and set only in the
 * constructor, and the class offers getters only. CommandResultCode is the overall code, and the
 * list of UserCommandResult entries records which user's attempt ended how. Each entry pairs its
 * own UserCommandResultCode with its own response data and command.
 */
package com.zallevo.mobile.model;

import java.util.Date;
import java.util.List;

import net.dalsalix.mc.model.ServerClockTime;
import net.dalsalix.mc.tlcp.model.Command;
import net.dalsalix.mc.tlcp.model.PublicState;

/**
 * Outcome of one interaction with a lock: the overall result code, the response data of the
 * command and, where users' keys were tried, each user's own result.
 */
public class CommandResult {

    /**
     * Overall result codes. Declared from best to worst: when several users' results are merged,
     * the code with the lowest ordinal wins, so Ok must stay first.
     */
    public enum CommandResultCode {
        /**
         * Ok has ordinal 0, so in a lowest-ordinal merge one successful user outranks any failure.
         * For example, Ok (0) merged with Unauthorized (7) yields Ok.
         */
        Ok,
        NothingToDo,
        Jammed,
        LockNotFullyAssembled,
        LockDateTimeInvalid,
        TemporarilyUnauthorized,
        Unauthorized_NotYetValid,
        Unauthorized,
        NotLicensed,
        WrongLockMode,
        LockVersionTooOld,
        LockVersionTooYoung,
        ServerCommunicationError,
        LockCommunicationError,
        UnknownTagType,
        UserSpecificError,
        /**
         * TechnicalError is declared last, so under the lowest-ordinal merge it is the overall
         * code only when every merged result maps to it.
         */
        TechnicalError
    }

    /**
     * Result of the command for one user (null user id: the device's or given artifacts).
     */
    public static class UserCommandResult {

        /**
         * Per-user codes. BindingError, AsyncResponse and ReauthenticationRequired have no value
         * of the same name in CommandResultCode.
         */
        public enum UserCommandResultCode {
            Ok,
            NothingToDo,
            LockCommunicationError,
            ServerCommunicationError,
            Unauthorized,
            UnauthorizedAtThisTime,
            TemporarilyUnauthorized,
            LockDateTimeInvalid,
            LockNotFullyAssembled,
            Jammed,
            TechnicalError,
            NotLicensed,
            BindingError,
            AsyncResponse,
            ReauthenticationRequired
        }

        private final String userId;
        private final UserCommandResultCode userCommandResultCode;
        /**
         * Typed as Object because its concrete type depends on the command; the shown code fixes
         * no type for it.
         */
        private final Object responseData;
        private final Command command;

        /**
         * Stores the arguments as given, without checks, so any of them may be null.
         */
        public UserCommandResult(String userId, UserCommandResultCode userCommandResultCode, Object responseData, Command command) {
            this.userId = userId;
            this.userCommandResultCode = userCommandResultCode;
            this.responseData = responseData;
            this.command = command;
        }

        public String getUserId() {
            return userId;
        }

        public UserCommandResultCode getUserCommandResultCode() {
            return userCommandResultCode;
        }

        public Object getResponseData() {
            return responseData;
        }

        public Command getCommand() {
            return command;
        }
    }

    private final Date lockNow;
    private final ServerClockTime initiatedTime;
    private final CommandResultCode commandResultCode;
    private final Object responseData;
    /**
     * Stored by reference, not copied: a later change to the list passed to the constructor shows
     * through getUserCommandResults.
     */
    private final List<UserCommandResult> userCommandResults;
    private final PublicState publicState;
    private final Command command;

    /**
     * All seven values are positional, and responseData is an untyped Object, so a swapped
     * argument of a matching type compiles unnoticed.
     */
    public CommandResult(Date lockNow, ServerClockTime initiatedTime, CommandResultCode commandResultCode, Object responseData,
                         List<UserCommandResult> userCommandResults, PublicState publicState, Command command) {
        this.lockNow = lockNow;
        this.initiatedTime = initiatedTime;
        this.commandResultCode = commandResultCode;
        this.responseData = responseData;
        this.userCommandResults = userCommandResults;
        this.publicState = publicState;
        this.command = command;
    }

    public CommandResultCode getCommandResultCode() {
        return commandResultCode;
    }

    /**
     * Returns the stored list itself, so changes made by a caller alter this result.
     */
    public List<UserCommandResult> getUserCommandResults() {
        return userCommandResults;
    }

    public Object getResponseData() {
        return responseData;
    }

    public Command getCommand() {
        return command;
    }
}
