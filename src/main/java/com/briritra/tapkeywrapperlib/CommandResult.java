/*
 * Holds one command's outcome, fixed at construction: an int result code, untyped response data
 * and per-user results.
 */
package com.briritra.tapkeywrapperlib;

public class CommandResult {
    private final int _commandResultCode;
    private final Object _responseData;
    private final UserCommandResult[] _userCommandResults;

    public CommandResult(int commandResultCode, Object responseData, UserCommandResult[] userCommandResults) {
        _commandResultCode = commandResultCode;
        _responseData = responseData;
        // The array is stored and later returned by reference, so changes to its elements show
        // through every holder.
        _userCommandResults = userCommandResults;
    }

    public int getCommandResultCode() {
        return _commandResultCode;
    }

    public Object getResponseData() {
        return _responseData;
    }

    public UserCommandResult[] getUserCommandResults() {
        return _userCommandResults;
    }
}
