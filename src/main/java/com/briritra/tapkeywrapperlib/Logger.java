package com.briritra.tapkeywrapperlib;

/**
 * Log sink installed through LogManager.setLogger. It receives output from both this library and
 * the Tapkey SDK. SDK messages always arrive with non-null context and message. LogManager's own
 * methods pass their arguments unchanged, so those calls may deliver null.
 */
public interface Logger {

    /**
     * Log verbose information.
     * @param context Data including info, for example it might be class name
     * @param message Log message
     */
    void verbose(String context, String message);

    /**
     * Log debugging information.
     * @param context Data including info, for example it might be class name
     * @param message Log message
     */
    void debug(String context, String message);

    /**
     * Log information.
     * @param context Data including info, for example it might be class name
     * @param message Log message
     */
    void info(String context, String message);

    /**
     * Log warning information.
     * @param context Data including info, for example it might be class name
     * @param message Log message
     */
    void warning(String context, String message);

    /**
     * Log error information.
     * @param context Data including info, for example it might be class name
     * @param message Log message
     */
    void error(String context, String message);

    /**
     * Log error information with associated exception.
     * @param context Data including info, for example it might be class name
     * @param message Log message
     * @param throwable Exception
     */
    void error(String context, String message, Throwable throwable);
}
