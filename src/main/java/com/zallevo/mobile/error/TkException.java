package com.zallevo.mobile.error;

import com.zallevo.mobile.model.TkErrorDescriptor;

/**
 * All information lives in the descriptor. No message or cause is passed to RuntimeException, so
 * the no-arg form yields null for both getMessage and getErrorCode.
 */
public class TkException extends RuntimeException {

    /**
     * Error code and message describing the error.
     */
    private TkErrorDescriptor tkErrorDescriptor;

    /**
     * Constructs with the given tkErrorDescriptor value.
     *
     * @param tkErrorDescriptor - the error code with additional info
     */
    public TkException(TkErrorDescriptor tkErrorDescriptor) {
        this.tkErrorDescriptor = tkErrorDescriptor;
    }

    /**
     * Constructs with tkErrorDescriptor.errorMessage value
     *
     * @param errorMessage - the error message
     */
    public TkException(String errorMessage) {
        // Only the message is set; the other two descriptor arguments are passed as null.
        this(new TkErrorDescriptor(null, errorMessage, null));
    }

    public TkException() {
    }

    public TkErrorDescriptor getTkErrorDescriptor() {
        return tkErrorDescriptor;
    }

    public String getErrorCode() {
        return tkErrorDescriptor != null ? tkErrorDescriptor.getErrorCode() : null;
    }

    /**
     * @return the error message of the error descriptor, or null if no descriptor is set
     */
    @Override
    public String getMessage() {
        if (tkErrorDescriptor == null) {
            // empty exception instance
            return null;
        }
        return tkErrorDescriptor.getErrorMessage();
    }

}
