package com.briritra.tapkeywrapperlib;

import java.util.List;

/**
 * Maps SDK command results to wrapper codes: 0 for Ok, 600 to 609 for known failures, 400 for
 * anything else.
 */
final class _CommandResultConverter {

    private _CommandResultConverter() {}

    static CommandResult convert(com.zallevo.mobile.model.CommandResult commandResult) {
        if (commandResult == null) {
            return null;
        }

        int commandResultCode;
        // Two pairs of SDK codes share a wrapper code (601 and 605), so callers cannot tell those
        // causes apart.
        switch (commandResult.getCommandResultCode()) {
            case Ok:
                commandResultCode = 0;
                break;
            case WrongLockMode:
                commandResultCode = 600;
                break;
            case LockVersionTooOld:
            case LockVersionTooYoung:
                commandResultCode = 601;
                break;
            case LockNotFullyAssembled:
                commandResultCode = 602;
                break;
            case ServerCommunicationError:
                commandResultCode = 603;
                break;
            case LockDateTimeInvalid:
                commandResultCode = 604;
                break;
            case Unauthorized_NotYetValid:
            case Unauthorized:
                commandResultCode = 605;
                break;
            case LockCommunicationError:
                commandResultCode = 606;
                break;
            case UnknownTagType:
                commandResultCode = 607;
                break;
            case UserSpecificError:
                commandResultCode = 608;
                break;
            case TechnicalError:
                commandResultCode = 609;
                break;
            default:
                // Any SDK code without its own case, including ones not listed above, becomes 400.
                commandResultCode = 400;
        }

        // Never null: stays an empty array when the SDK list is null or empty.
        UserCommandResult[] userCommandResults = new UserCommandResult[0];
        List<com.zallevo.mobile.model.CommandResult.UserCommandResult> tapkeyUserCommandResults = commandResult.getUserCommandResults();
        if (tapkeyUserCommandResults != null && !tapkeyUserCommandResults.isEmpty()) {
            int numberOfUserCommandResults = tapkeyUserCommandResults.size();
            userCommandResults = new UserCommandResult[numberOfUserCommandResults];
            for (int i = 0; i < numberOfUserCommandResults; i++) {
                // Keeps the SDK order, and a null entry in the list stays null.
                userCommandResults[i] = convertUserResult(tapkeyUserCommandResults.get(i));
            }
        }

        Object responseData = commandResult.getResponseData();

        return new CommandResult(commandResultCode, responseData, userCommandResults);
    }

    /**
     * Per-user codes use the 700 range. Nothing here produces 702, and any unlisted code maps to
     * 706.
     */
    static UserCommandResult convertUserResult(com.zallevo.mobile.model.CommandResult.UserCommandResult userCommandResult) {
        if (userCommandResult == null) {
            return null;
        }

        String userId = userCommandResult.getUserId();
        String userName = userCommandResult.getUserId();
        Object responseData = userCommandResult.getResponseData();

        int userCommandResultCode;
        switch (userCommandResult.getUserCommandResultCode()) {
            case Ok:
                userCommandResultCode = 0;
                break;
            case Unauthorized:
                userCommandResultCode = 700;
                break;
            case ServerCommunicationError:
                userCommandResultCode = 701;
                break;
            case BindingError:
                userCommandResultCode = 703;
                break;
            case UnauthorizedAtThisTime:
                userCommandResultCode = 704;
                break;
            case LockNotFullyAssembled:
                userCommandResultCode = 705;
                break;
            case ReauthenticationRequired:
                userCommandResultCode = 707;
                break;
            case LockDateTimeInvalid:
                userCommandResultCode = 708;
                break;
            default:
                userCommandResultCode = 706;
        }

        return new UserCommandResult(userCommandResultCode, responseData, userId, userName);
    }
}
