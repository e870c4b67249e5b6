package com.zallevo.mobile.utils;

/**
 * Sink for all SDK log output, installed with {@link Logs#setLogger(Logger)}.
 */
public interface Logger {
    /**
     * @param priority As {@code android.util.Log}: 2 verbose, 3 debug, 4 info, 5 warn, 6 error.
     * @param tag      The class or base tag.
     * @param msg      The message.
     * @param tr       An exception to log, or null.
     */
    void println(int priority, String tag, String msg, Throwable tr);
}
