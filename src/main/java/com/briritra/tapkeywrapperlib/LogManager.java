package com.briritra.tapkeywrapperlib;

import android.util.Log;

import com.zallevo.mobile.utils.Logs;

/**
 * Static logging facade. Messages are dropped silently while no logger has been set.
 */
public final class LogManager {
    private static Logger logger;

    private LogManager() {
    }

    /**
     * Replaces the previous logger both here and in the Tapkey SDK. From then on, SDK output
     * reaches the same Logger through the adapter.
     */
    public static void setLogger(Logger logger) {
        LogManager.logger = logger;
        Logs.setLogger(logger != null ? new TapkeyLoggerAdapter(logger) : null);
    }

    /**
     * Report the provided message at verbose level, if possible with contextual information
     * covering the current invocation context like the method which reported the message.
     *
     * @param context
     *            A context name, usually the simple className.
     * @param message
     *            The log message.
     */
    public static void v(String context, String message) {
        // The static field is read once into a local. Without this, a concurrent setLogger(null)
        // between the null check and the call could throw a NullPointerException.
        Logger logger = LogManager.logger;
        if (logger != null) {
            logger.verbose(context, message);
        }
    }

    /**
     * Report the provided message at debug level, if possible with contextual information
     * covering the current invocation context like the method which reported the message.
     *
     * @param context
     *            A context name, usually the simple className.
     * @param message
     *            The log message.
     */
    public static void d(String context, String message) {
        Logger logger = LogManager.logger;
        if (logger != null) {
            logger.debug(context, message);
        }
    }

    /**
     * Report the provided message at information level, if possible with contextual information
     * covering the current invocation context like the method which reported the message.
     *
     * @param context
     *            A context name, usually the simple className.
     * @param message
     *            The log message.
     */
    public static void i(String context, String message) {
        Logger logger = LogManager.logger;
        if (logger != null) {
            logger.info(context, message);
        }
    }

    /**
     * Report the provided message at warning level, if possible with contextual information
     * covering the current invocation context like the method which reported the message.
     *
     * @param context
     *            A context name, usually the simple className.
     * @param message
     *            The log message.
     */
    public static void w(String context, String message) {
        Logger logger = LogManager.logger;
        if (logger != null) {
            logger.warning(context, message);
        }
    }

    /**
     * Report the provided message at error level, if possible with contextual information covering
     * the current invocation context like the method which reported the message.
     *
     * @param context
     *            A context name, usually the simple className.
     * @param message
     *            The log message.
     */
    public static void e(String context, String message) {
        Logger logger = LogManager.logger;
        if (logger != null) {
            logger.error(context, message);
        }
    }

    /**
     * Report the provided message and throwable at error level, if possible with contextual
     * information covering the current invocation context like the method which reported the
     * message.
     *
     * @param context
     *            A context name, usually the simple className.
     * @param message
     *            The log message.
     * @param throwable
     *            A throwable.
     */
    public static void e(String context, String message, Throwable throwable) {
        Logger logger = LogManager.logger;
        if (logger != null) {
            logger.error(context, message, throwable);
        }
    }

    /**
     * Maps the Tapkey SDK's integer log priorities onto the levels of this library's Logger.
     */
    private static class TapkeyLoggerAdapter implements com.zallevo.mobile.utils.Logger {
        private final Logger wrapperLogger;

        TapkeyLoggerAdapter(Logger logger) {
            this.wrapperLogger = logger;
        }

        @Override
        public void println(int priority, String tag, String msg, Throwable tr) {
            // Values are typically the priority constants from android.util.Log.
            if (tag == null) {
                tag = "unknown";
            }

            if (msg == null) {
                msg = "";
            }

            // Bands: 2 and below go to verbose, 3 to debug, 4 to info and 5 to warning. Anything
            // above 5, such as 6 or 7, goes to error.
            if (priority <= Log.VERBOSE) {
                wrapperLogger.verbose(tag, msg);
            } else if (priority <= Log.DEBUG) {
                wrapperLogger.debug(tag, msg);
            } else if (priority <= Log.INFO) {
                wrapperLogger.info(tag, msg);
            } else if (priority <= Log.WARN) {
                wrapperLogger.warning(tag, msg);
            } else if (tr != null) {    // More than the last, and including a throwable? Use error with a throwable
                wrapperLogger.error(tag, msg, tr);
            } else {                    // More than the last, but no throwable? Use error w/o throwable
                wrapperLogger.error(tag, msg);
            }
        }
    }
}
