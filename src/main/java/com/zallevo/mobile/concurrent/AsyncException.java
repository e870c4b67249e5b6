package com.zallevo.mobile.concurrent;

import java.io.PrintStream;
import java.io.PrintWriter;

import net.dalsalix.mc.concurrent.AsyncStackTrace;

/**
 * The failure of an asynchronous operation: wraps the original ("sync source") exception together
 * with the async stack trace captured where the failure was turned into a result.
 */
public class AsyncException extends Exception {

    private final Exception syncSrcException;

    /**
     * Null unless async stack traces are enabled.
     */
    private final AsyncStackTrace asyncStackTrace;

    AsyncException(Exception syncSrcException, AsyncStackTrace asyncStackTrace) {
        super(syncSrcException != null ? syncSrcException.getMessage() : null, syncSrcException);
        this.syncSrcException = syncSrcException;
        this.asyncStackTrace = asyncStackTrace;
    }

    /**
     * Returns the exception the operation failed with.
     */
    public Exception getSyncSrcException() {
        return syncSrcException;
    }

    @Override
    public void printStackTrace(PrintWriter s) {
        super.printStackTrace(s);
        if (asyncStackTrace != null) {
            s.println("Async stack trace:");
            asyncStackTrace.printStackTrace(s);
        }
    }

    @Override
    public void printStackTrace(PrintStream s) {
        PrintWriter w = new PrintWriter(s);
        printStackTrace(w);
        w.flush();
    }
}
