/*
 * Immutable holder for one user's part of a lock command result: a Status code, the raw response
 * data, and a user id and name. _CommandResultConverter.convertUserResult fills it from the SDK's
 * per-user result.
 */
package com.briritra.tapkeywrapperlib;

public class UserCommandResult {

    private final int userCommandResultCode;
    private final Object responseData;
    private final String userId;
    private final String userName;


    public UserCommandResult(
        int userCommandResultCode,
        Object responseData,
        String userId,
        String userName) {

        this.userCommandResultCode = userCommandResultCode;
        this.responseData = responseData;
        this.userId = userId;
        this.userName = userName;
    }

    public int getUserCommandResultCode() {
        return userCommandResultCode;
    }

    public Object getResponseData() {
        return responseData;
    }

    public String getUserId() {
        return userId;
    }

    public String getUserName() {
        return userName;
    }
}
