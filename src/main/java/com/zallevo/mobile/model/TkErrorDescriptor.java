package com.zallevo.mobile.model;

/**
 * Error code, message and optional details of an SDK or backend error; read from the backend's
 * JSON with Gson.
 */
public class TkErrorDescriptor {

    private String errorCode;
    private String errorMessage;
    /**
     * Free-form JSON value the backend may add; no caller reads it.
     */
    private Object details;

    public TkErrorDescriptor(String errorCode, String errorMessage, Object details) {
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
        this.details = details;
    }

    public String getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
