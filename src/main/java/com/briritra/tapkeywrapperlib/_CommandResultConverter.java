/*
 * Translates the SDK's command result into the wrapper's CommandResult. The SDK result-code enum
 * is mapped onto Status ints, each per-user result is mapped the same way into a
 * UserCommandResult, and the response data is passed through. convert calls convertUserResult for
 * every element, in order, and null input gives null at either level. Codes without a case fall to
 * a catch-all error code, so every non-null input still yields a result.
 */
package com.briritra.tapkeywrapperlib;

import java.util.List;

final class _CommandResultConverter {

    /**
     * Private constructor: the class only offers static helpers.
     */
    private _CommandResultConverter() {}

    static CommandResult convert(com.zallevo.mobile.model.CommandResult commandResult) {
        // Null in, null out. triggerLock then hands null to onFinish and resolves to false.
        if (commandResult == null) {
            return null;
        }

        int commandResultCode;
        // Several SDK codes share one Status. LockVersionTooOld and LockVersionTooYoung both
        // become LOCK_VERSION_TOO_OLD_OR_YOUNG, and Unauthorized_NotYetValid joins Unauthorized.
        // Any code without a case, such as a newer SDK value, becomes TRIGGER_LOCK_ERROR.
        switch (commandResult.getCommandResultCode()) {
            case Ok:
                commandResultCode = Status.SUCCESS;
                break;
            case WrongLockMode:
                commandResultCode = Status.LOCK_COMMANDRESULT_WRONG_LOCK_MODE;
                break;
            case LockVersionTooOld:
            case LockVersionTooYoung:
                commandResultCode = Status.LOCK_COMMANDRESULT_LOCK_VERSION_TOO_OLD_OR_YOUNG;
                break;
            case LockNotFullyAssembled:
                commandResultCode = Status.LOCK_COMMANDRESULT_LOCK_NOT_WORKING;
                break;
            case ServerCommunicationError:
                commandResultCode = Status.LOCK_COMMANDRESULT_SERVER_COMMUNICATION_ERROR;
                break;
            case LockDateTimeInvalid:
                commandResultCode = Status.LOCK_COMMANDRESULT_LOCK_DATETIME_INVALID;
                break;
            case Unauthorized_NotYetValid:
            case Unauthorized:
                commandResultCode = Status.LOCK_COMMANDRESULT_UNAUTHORIZED;
                break;
            case LockCommunicationError:
                commandResultCode = Status.LOCK_COMMANDRESULT_LOCK_COMMUNICATION_ERROR;
                break;
            case UnknownTagType:
                commandResultCode = Status.LOCK_COMMANDRESULT_UNKNOWN_TAG_TYPE;
                break;
            case UserSpecificError:
                commandResultCode = Status.LOCK_COMMANDRESULT_USER_SPECIFIC_ERROR;
                break;
            case TechnicalError:
                commandResultCode = Status.LOCK_COMMANDRESULT_TECHNICAL_ERROR;
                break;
            default:
                commandResultCode = Status.TRIGGER_LOCK_ERROR;
        }

        // Starts as an empty array, so a null or empty SDK list gives a zero-length array rather
        // than null.
        UserCommandResult[] userCommandResults = new UserCommandResult[0];
        List<com.zallevo.mobile.model.CommandResult.UserCommandResult> tapkeyUserCommandResults = commandResult.getUserCommandResults();
        if (tapkeyUserCommandResults != null && !tapkeyUserCommandResults.isEmpty()) {
            int numberOfUserCommandResults = tapkeyUserCommandResults.size();
            userCommandResults = new UserCommandResult[numberOfUserCommandResults];
            // The copy runs index by index, so the SDK's order is kept; a null element stays null
            // through convertUserResult.
            for (int i = 0; i < numberOfUserCommandResults; i++) {
                userCommandResults[i] = convertUserResult(tapkeyUserCommandResults.get(i));
            }
        }

        // Response data is passed through unchanged to the wrapper result.
        Object responseData = commandResult.getResponseData();

        return new CommandResult(commandResultCode, responseData, userCommandResults);
    }

    static UserCommandResult convertUserResult(com.zallevo.mobile.model.CommandResult.UserCommandResult userCommandResult) {
        if (userCommandResult == null) {
            return null;
        }

        String userId = userCommandResult.getUserId();
        String userName = userCommandResult.getUserId();
        Object responseData = userCommandResult.getResponseData();

        int userCommandResultCode;
        // Codes without a case fall back to USER_COMMANDRESULT_TECHNICAL_ERROR, unlike the
        // command-level default of TRIGGER_LOCK_ERROR.
        switch (userCommandResult.getUserCommandResultCode()) {
            case Ok:
                userCommandResultCode = Status.SUCCESS;
                break;
            case Unauthorized:
                userCommandResultCode = Status.USER_COMMANDRESULT_UNAUTHORIZED;
                break;
            case ServerCommunicationError:
                userCommandResultCode = Status.USER_COMMANDRESULT_SERVER_COMMUNICATION_ERROR;
                break;
            case BindingError:
                userCommandResultCode = Status.USER_COMMANDRESULT_BINDING_ERROR;
                break;
            case UnauthorizedAtThisTime:
                userCommandResultCode = Status.USER_COMMANDRESULT_UNAUTHORIZED_AT_THIS_TIME;
                break;
            case LockNotFullyAssembled:
                userCommandResultCode = Status.USER_COMMANDRESULT_LOCK_NOT_FULLY_ASSEMBLED;
                break;
            case ReauthenticationRequired:
                userCommandResultCode = Status.USER_COMMANDRESULT_REAUTHENTICATION_REQUIRED;
                break;
            case LockDateTimeInvalid:
                userCommandResultCode = Status.USER_COMMANDRESULT_LOCK_DATETIME_INVALID;
                break;
            default:
                userCommandResultCode = Status.USER_COMMANDRESULT_TECHNICAL_ERROR;
        }

        return new UserCommandResult(userCommandResultCode, responseData, userId, userName);
    }
}
